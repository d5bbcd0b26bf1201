/*
 * Builds JSON messages for a page shown in a WebView and delivers them by running JavaScript that
 * calls postMessage on a message-channel port, reached through the window property named by the
 * window handle. Replies copy the incoming message's id into replyTo and reuse its type, while new
 * messages get only a fresh random id. Each message starts from buildBaseMessage, so it carries
 * the same target, protocolVersion and host fields and expectReply false, and the caller's builder
 * can then add to or overwrite those fields before the message is serialized.
 */
package cz.dorvezo.browser;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.widget.WebView;

import java.security.SecureRandom;
import java.util.function.Consumer;

public class IPCMessageCommunicator {

    private static final Log LOG = new Log(IPCMessageCommunicator.class);

    /**
     * Message ids are 8 characters drawn from these 62 letters and digits.
     */
    private static final String ID_ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int ID_LENGTH = 8;

    public static final String PROTOCOL_VERSION = "0.1";

    private WebView mWebView;
    private String mWindowHandle;

    public IPCMessageCommunicator(WebView webView, String windowHandle) {
        mWebView = webView;
        mWindowHandle = windowHandle;
    }

    /**
     * Starts from a new base message and sets replyTo to the incoming id; when getRequestId
     * returns null the error is logged and a fresh random id is used, so replyTo is never left
     * null.
     */
    protected Json.Dict buildBaseReply(Json.Dict incomingMessage) {
        Json.Dict dict = buildBaseMessage();
        String replyTo = getRequestId(incomingMessage);
        if (replyTo == null) {
            LOG.error("Unable to find the id attribute from Incoming Message: %s", incomingMessage.toString(false));
        }
        dict.put("replyTo", replyTo == null ? generateMessageId() : replyTo);
        return dict;
    }

    protected Json.Dict buildBaseMessage() {
        Json.Dict dict = new Json.Dict();
        dict.put("target", "client");
        // Placeholder value; buildBaseReply overwrites it for replies.
        dict.put("replyTo", new Json());
        dict.put("expectReply", false);
        dict.put("protocolVersion", PROTOCOL_VERSION);
        dict.put("host", "android");
        dict.put("id", generateMessageId());
        return dict;
    }

    /**
     * A new SecureRandom is created on each call, and each character is picked by a uniform index
     * in 0..61 into the allowed set.
     */
    private String generateMessageId() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(ID_LENGTH);
        for (int i = 0; i < ID_LENGTH; i++) {
            sb.append(ID_ALLOWED_CHARACTERS.charAt(random.nextInt(ID_ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }

    private String getRequestId(Json.Dict request) {
        if (request.containsKey("id")) {
            return request.get("id").asString();
        }
        LOG.error("Request without an id?");
        return null;
    }

    /**
     * A hello response is just a base reply echoing the incoming type; a missing "type" key is not
     * handled here.
     */
    protected Json.Dict buildHelloResponse(Json.Dict incomingMessage) {
        Json.Dict dict = buildBaseReply(incomingMessage);
        dict.put("type", incomingMessage.get("type").asString());
        return dict;
    }

    protected void sendMessage(String message) {
        // Escape for embedding into a single-quoted JavaScript string literal
        String escaped = message.replace("\\", "\\\\").replace("'", "\\'");
        // The first argument fills in the window handle and the second the escaped JSON, which
        // JSON.parse turns back into an object on the page side.
        String js = String.format("window.%1$s.messageChannel.port1.postMessage(JSON.parse('%2$s'));;", mWindowHandle, escaped);
        mWebView.evaluateJavascript(js, null);
    }

    public void sendMessage(Json.Dict forIncomingMessage, Consumer<Json.Dict> messageBodyBuilder) {
        Json.Dict message = buildBaseReply(forIncomingMessage);
        message.put("type", forIncomingMessage.get("type").asString());
        // The builder runs after the defaults and type are set, so it may override any of them.
        messageBodyBuilder.accept(message);
        sendMessage(message.toString(false));
    }

    public void sendNewMessage(String type, Consumer<Json.Dict> messageBodyBuilder) {
        Json.Dict jsonBody = buildBaseMessage();
        jsonBody.put("type", type);
        messageBodyBuilder.accept(jsonBody);
        sendMessage(jsonBody.toString(false));
    }

    public void sendHelloResponse(Json.Dict incomingMessage) {
        sendMessage(buildHelloResponse(incomingMessage).toString(false));
    }
}
