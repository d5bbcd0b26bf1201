/*
 * Reads the initial-screen settings from an already parsed XML element. The two URLs are trimmed
 * child text, troubleshooting comes from the attributes of one child, and the optional named
 * strings are kept in document order. Missing elements give empty strings or disabled
 * troubleshooting rather than null.
 */
package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.util.TroubleshootingSetting;
import cz.dorvezo.util.Types;

import java.util.LinkedHashMap;
import java.util.Map;

/** The initial-screen configuration (asset initialScreen.xml; optional {@code <strings><name>text</name>…</strings>}). */
public class InitialScreen {

    public final String webRegistrationUrl;
    public final String provisioningUrl;
    public final Troubleshooting troubleshooting;
    public final Map<String, String> strings = new LinkedHashMap<>();

    public InitialScreen(Xml xml) {
        webRegistrationUrl = text(xml.getChildValue("webRegistrationUrl"));
        provisioningUrl = text(xml.getChildValue("provisioningUrl"));
        troubleshooting = new Troubleshooting(xml.getChild("troubleshooting"));
        Xml texts = xml.getChild("strings");
        if (texts != null) {
            // A repeated name keeps the later text, at the position where the name first appeared.
            for (Xml text : texts.getChildren()) strings.put(text.getName(), text.getValue());
        }
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /** The {@code <troubleshooting enabled="1" url="…"/>} element. */
    public static class Troubleshooting extends TroubleshootingSetting {
        Troubleshooting(Xml xml) {
            // Without the element, troubleshooting is disabled and its URL is empty.
            super(xml != null && Types.toBool(xml.getAttribute("enabled"), false), xml == null ? "" : text(xml.getAttribute("url")));
        }

        public TroubleshootingSetting toTroubleshootingSetting() {
            return this;
        }
    }
}
