package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonXmlTest {

    @Test
    public void jsonRoundTripsAnIpcMessage() {
        String text = "{\"type\":\"REQUEST CONTACT\",\"id\":\"a\\\"b\\n\u00e9\",\"numbers\":[\"+420 1\",2],"
                + "\"unreadCount\":7,\"replyTo\":null,\"expectReply\":false,\"nested\":{\"a\":[]}}";
        Json.Dict dict = Json.parse(" " + text + "\n").asDict();
        assertEquals("REQUEST CONTACT", dict.get("type").asString());
        assertEquals("a\"b\n\u00e9", dict.get("id").asString());
        List<String> numbers = new ArrayList<>();
        for (Json item : dict.get("numbers").asArray()) numbers.add(item.asString());
        assertEquals(List.of("+420 1", "2"), numbers);
        assertEquals(Optional.of(7), dict.getInt("unreadCount"));
        assertEquals(Optional.empty(), dict.getInt("type"));
        assertEquals(Optional.empty(), dict.getInt("missing"));
        assertNull(dict.get("missing"));
        assertEquals("\u00e9\u2028", Json.parse("\"\\u00e9\\u2028\"").asString());
        assertNull(dict.get("replyTo").asString());
        assertTrue(dict.containsKey("replyTo"));
        assertEquals(text, dict.toString(false));
        assertEquals(text, Json.parse(dict.toString(true)).toString(false));

        Json.Dict built = new Json.Dict();
        built.put("replyTo", new Json());
        built.put("ok", true);
        Json.Array contacts = new Json.Array();
        Json.Dict contact = new Json.Dict();
        contact.put("name", "O'Neil \\ x");
        contacts.add(contact);
        built.put("contacts", contacts);
        assertEquals("{\"replyTo\":null,\"ok\":true,\"contacts\":[{\"name\":\"O'Neil \\\\ x\"}]}", built.toString(false));
    }

    @Test
    public void jsonRejectsMalformedText() {
        for (String bad : new String[]{"", "[1 2]", "\"open", "{} x"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Json.parse(bad));
        }
    }

    @Test
    public void xmlReadsProvisioningAndRoundTrips() {
        String text = "<?xml version=\"1.0\"?>\n<provisioning>\n <settings><provCode>acme</provCode></settings>\n"
                + " <accounts><account kind=\"sip\"><id>acc1</id><title>A &amp; B</title><empty/></account>"
                + "<account><id>acc2</id></account></accounts>\n</provisioning>";
        Xml xml = Xml.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals("provisioning", xml.getName());
        assertEquals("acme", xml.getChild("settings").getChildValue("provCode"));
        List<Xml> accounts = xml.getChild("accounts").getChildren("account");
        assertEquals(2, accounts.size());
        Xml first = accounts.get(0);
        assertEquals("sip", first.getAttribute("kind"));
        assertNull(first.getAttribute("other"));
        assertEquals("A & B", first.getChildValue("title"));
        assertEquals("", first.getChildValue("empty"));
        assertNull(first.getChildValue("cloud_password"));
        assertNull(xml.getChild("nothing"));
        assertEquals(3, first.getChildren().size());

        String serialised = xml.toString();
        assertEquals(serialised, Xml.parse(serialised).toString());
        assertTrue(serialised.contains("<account kind=\"sip\"><id>acc1</id><title>A &amp; B</title><empty/></account>"));
    }

    @Test
    public void xmlFromMapAndBadInput() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("alert", "Call <missed> & \"gone\"");
        data.put("selector", null);
        Xml push = Xml.toXml("pushData", data);
        Xml back = Xml.parse(push.toString());
        assertEquals("pushData", back.getName());
        assertEquals("Call <missed> & \"gone\"", back.getChildValue("alert"));
        assertEquals("", back.getChildValue("selector"));

        assertNull(Xml.parse("<a><b></a>"));
        assertNull(Xml.parse(""));
        boolean[] closed = {false};
        ByteArrayInputStream in = new ByteArrayInputStream("not xml".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertNull(Xml.parse(in));
        assertTrue(closed[0]);
    }
}
