/*
 * Parses XML into a small tree of elements and writes that tree back as text. Each element holds
 * its attributes in order, its joined non-whitespace text and its child elements. parse drives a
 * pull parser and keeps a stack of open elements, so each start tag is attached to the element
 * that encloses it. toXml builds a one-level tree from a map. Lookups by child name scan the
 * children in order, and parse failures are logged and returned as null rather than thrown.
 */
package cz.dorvezo.ali;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A parsed XML element with its attributes, text and child elements. */
public class Xml {

    private static final Log LOG = new Log(Xml.class);

    private final String mName;
    /**
     * The insertion order kept here is the order in which the attributes were read, and write
     * reproduces it.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final List<Xml> mChildren = new ArrayList<>();
    /**
     * Gathers all non-whitespace text events of this element in order, so text before and after a
     * child ends up joined.
     */
    private final StringBuilder mValue = new StringBuilder();

    private Xml(String name) {
        mName = name;
    }

    /** Reads a document and closes the stream. @return the root element, or null when the input is not well-formed XML */
    public static Xml parse(InputStream in) {
        try (InputStream stream = in) {
            XmlPullParser parser = android.util.Xml.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the document itself.
            parser.setInput(stream, null);
            // Stack of open elements; the last one is the innermost, which receives new children
            // and text.
            List<Xml> open = new ArrayList<>();
            Xml root = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Xml element = new Xml(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (open.isEmpty()) root = element;
                    else open.get(open.size() - 1).mChildren.add(element);
                    open.add(element);
                } else if (event == XmlPullParser.END_TAG) {
                    // Closing a tag pops the innermost element, so later text and children go to
                    // its parent.
                    open.remove(open.size() - 1);
                } else if (event == XmlPullParser.TEXT && !open.isEmpty() && !parser.isWhitespace()) {
                    open.get(open.size() - 1).mValue.append(parser.getText());
                }
            }
            return root;
        } catch (Exception e) {
            LOG.warning("Cannot parse XML: %s", e);
            return null;
        }
    }

    /** @return the root element, or null when the text is not well-formed XML */
    public static Xml parse(String text) {
        // The text is encoded as UTF-8 bytes so that it can be fed to the stream parser.
        return parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** @return an element named {@code root} with one child per entry, named by its key */
    public static Xml toXml(String root, Map<String, String> values) {
        Xml xml = new Xml(root);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Xml child = new Xml(entry.getKey());
            // A null value leaves the child empty, so it is written self-closing; e.g. root r with
            // {a=null} gives <r><a/></r>.
            if (entry.getValue() != null) child.mValue.append(entry.getValue());
            xml.mChildren.add(child);
        }
        return xml;
    }

    public String getName() {
        return mName;
    }

    /** @return the element's own text */
    public String getValue() {
        return mValue.toString();
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    /** @return the first child of that name, or null */
    public Xml getChild(String name) {
        for (Xml child : mChildren) {
            if (child.mName.equals(name)) return child;
        }
        return null;
    }

    /** @return the text of the first child of that name, or null when there is none */
    public String getChildValue(String name) {
        Xml child = getChild(name);
        return child == null ? null : child.getValue();
    }

    public List<Xml> getChildren() {
        // The live list is returned, so changes made through it alter this element.
        return mChildren;
    }

    public List<Xml> getChildren(String name) {
        List<Xml> result = new ArrayList<>();
        for (Xml child : mChildren) {
            if (child.mName.equals(name)) result.add(child);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    private void write(StringBuilder out) {
        out.append('<').append(mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"");
            escape(out, attribute.getValue());
            out.append('"');
        }
        // An element with neither text nor children is written as a self-closing tag.
        if (mValue.length() == 0 && mChildren.isEmpty()) {
            out.append("/>");
            return;
        }
        out.append('>');
        // The element's text is written before all its children, wherever it stood in the source;
        // e.g. <a>x<b/>y</a> is written back as <a>xy<b/></a>.
        escape(out, mValue);
        for (Xml child : mChildren) child.write(out);
        out.append("</").append(mName).append('>');
    }

    private static void escape(StringBuilder out, CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Escapes the characters that would end a tag, an attribute or an entity; single
            // quotes pass through because attributes are written in double quotes.
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
    }
}
