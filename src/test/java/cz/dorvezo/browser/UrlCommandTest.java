package cz.dorvezo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService.ExternalLinkHandlingResult;
import cz.dorvezo.browser.UrlCommandService.URLCommand;
import cz.dorvezo.deeplink.DeeplinkActivity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.testing.TestApp;

import java.util.List;
import java.util.Map;

/** URL commands. */
public class UrlCommandTest extends ScreenTest {

    private static URLCommand parse(String uri) {
        return URLCommand.fromUri(Uri.parse(uri));
    }

    @Test
    public void parsesAppLinksAndWrappedCommands() {
        assertEquals(new URLCommand("settings", List.of("addons"), Map.of(), null), parse("app://settings/addons"));
        assertEquals(new URLCommand("history", List.of(), Map.of("x", "1"), "top"), parse("app://history?x=1&x=2#top"));
        assertEquals(new URLCommand("settings", List.of("prefs"), Map.of(), null), parse("app:settings/prefs"));
        assertEquals(new URLCommand("history", List.of(), Map.of("q", "a b"), null),
                parse("dorvezo:?_cmd=" + Uri.encode("app:///history?q=a b")));
        assertNull(parse("app://host:8080/settings"));
        assertNull(parse("mailto:user@example.test"));
        assertNull(parse("https://example.test/page"));
    }

    @Test
    public void runsCommandsInTheApp() {
        TestApp.start();
        started();
        UrlCommandService service = Application.getService(UrlCommandService.class);
        String[][] settings = {{"app://settings", "settings", "Settings"}, {"app://settings/prefs", "preferences", "Preferences"},
                {"app://settings/addons", "addons", "Add-ons"}};
        for (String[] page : settings) {
            assertEquals(ExternalLinkHandlingResult.Handled, service.tryHandleExternalLink(Uri.parse(page[0])));
            Intent prefs = only(started(), PreferencesActivity.class);
            assertEquals(page[1], prefs.getStringExtra("FORM_NAME"));
            assertEquals(page[2], prefs.getStringExtra("LABEL"));
        }

        assertEquals(ExternalLinkHandlingResult.Handled, service.tryHandleExternalLink(Uri.parse("app://messages?open=1")));
        Intent tab = only(started(), HomeActivity.class);
        assertEquals(HomeActivity.ACTION_SHOW_TAB, tab.getAction());
        assertEquals("messages", tab.getStringExtra(HomeActivity.TAB_ID));
        assertEquals(Map.of("open", "1"), URLCommand.fromUri(tab.getParcelableExtra(HomeActivity.TAB_QUERY_PARAMS)).getQuery());

        // ours but unknown: settings sub-pages and actions the context does not know
        assertEquals(ExternalLinkHandlingResult.NotHandledIsForUs, service.tryHandleExternalLink(Uri.parse("app://settings/other")));
        assertEquals(ExternalLinkHandlingResult.NotHandledIsForUs, service.tryHandleExternalLink(Uri.parse("app://no-such-action")));
        assertTrue(started().isEmpty());
        // not a command
        assertEquals(ExternalLinkHandlingResult.NotHandledIsExternal, service.tryHandleExternalLink(Uri.parse("https://example.test/page")));

        URLCommand command = parse("app://browser/sub?q=1");
        Intent intent = service.createIntentForCommand(command);
        assertEquals(DeeplinkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dorvezo", intent.getData().getScheme());
        assertEquals(command, URLCommand.fromUri(intent.getData()));
    }
}
