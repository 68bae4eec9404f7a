/*
 * Parses a compiled binary Android XML resource from the InputSource's byte stream and replays
 * part of it as SAX events to the XmlContentHandler superclass, then returns that superclass's
 * getResults(). PathMatcher limits the replay: start tags, end tags and text are forwarded only
 * while the parser is inside the element path given to setPaths, and the elements on that path are
 * not forwarded themselves. Alongside the replay, the attributes of the first element named by
 * setTargetTag are captured into a map keyed with shortened namespace prefixes, which
 * getAttributes returns after parse. Matcher depth and the captured map are instance state that
 * each parse resets, so one instance handles documents one after another.
 */
package net.calteno;

import android.util.TypedValue;

import brut.androlib.res.decoder.AXmlResourceParser;
import brut.androlib.res.decoder.ResAttrDecoder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.LocatorImpl;
import org.xmlpull.v1.XmlPullParser;

public class AndroidXmlParser extends XmlContentHandler {
    /**
     * Null turns attribute capture off entirely.
     */
    private String targetTag = null;

    /**
     * Null until an element with targetTag is seen; once it is non-null, later elements with the
     * same tag are not captured.
     */
    private Map<String, String> attributes = null;

    /**
     * Reused holder for getTextCharacters, which writes the text's start offset into [0] and its
     * length into [1].
     */
    private int[] textBuffer = new int[2];

    /**
     * The default matcher has an empty path, so without setPaths every start tag, end tag and text
     * event is forwarded.
     */
    private PathMatcher  pathMatcher = new PathMatcher();

    private void handleStartDocument(XmlPullParser parser) {
        super.startDocument();
        super.setDocumentLocator(new LocatorImpl());
    }

    private void captureAttributes(XmlPullParser parser) {
        // If we didn't see a tag yet and our current tag is the target tag,
        // we capture the attributes
        if (targetTag != null && attributes == null && parser.getName().equals(targetTag)) {
            Map<String, String> atts = new HashMap<String, String>();

            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String ns = parser.getAttributeNamespace(i), prefix;
                if (ns.length() > 0) {
                    // The namespace URI is cut to its last path segment, so a URI ending in
                    // /android gives keys such as android:name. A URI ending in a slash is kept
                    // whole, and an empty namespace gives no prefix.
                    int p = ns.lastIndexOf("/");
                    if (p > -1 && p + 1 < ns.length())
                        ns = ns.substring(p + 1);
                    prefix = ns + ":";
                } else
                    prefix = "";
                // A second attribute with the same prefixed name overwrites the earlier value.
                atts.put(prefix + parser.getAttributeName(i), parser.getAttributeValue(i));
            }

            this.attributes = atts;
        }
    }

    private void handleStartElement(XmlPullParser parser) {
        String tag = parser.getName();
        // matchStart also advances the path depth, so it must run exactly once per start tag. The
        // element that completes the path returns false and is not forwarded.
        if (pathMatcher.matchStart(tag)) {
            AttributesImpl attributesImpl = new AttributesImpl();
            // Copy the attributes
            for (int i = 0; i < parser.getAttributeCount(); i++)
                attributesImpl.addAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i), parser.getAttributeName(i),
                        parser.getAttributeType(i), parser.getAttributeValue(i));
            // The tag is passed as both the local and the qualified name, and attribute qualified
            // names carry no prefix either.
            super.startElement(parser.getNamespace(), tag, tag, attributesImpl);
        }

        // Runs for every start tag, whether or not it lies inside the forwarded region.
        captureAttributes(parser);
    }

    private void handleEndElement(XmlPullParser parser) {
        String tag = parser.getName();

        // Example with paths manifest, application: a closing activity tag inside is forwarded
        // because depth equals the path length. The closing application tag lowers depth to 1 and
        // is dropped.
        if (pathMatcher.matchEnd(tag))
            super.endElement(parser.getNamespace(), tag, tag);
    }

    private void handleText(XmlPullParser parser) {
        // Text is forwarded only at full depth, which includes text placed directly inside the
        // path's last element.
        if (pathMatcher.isComplete())
            super.characters(parser.getTextCharacters(textBuffer), textBuffer[0], textBuffer[1]);
    }

    @Override
    @SneakyThrows
    public List<ParsedElement> parse(InputSource source) {
        // Only the byte stream is used, so a source that gives just a character stream or a system
        // id is rejected.
        InputStream stream = source.getByteStream();
        if (stream == null) {
            throw new IllegalArgumentException("Input source must specify an input stream");
        }

        int event;

        try {
            AXmlResourceParser xmlParser = new AXmlResourceParser(stream);
            // Without a decoder the library gives null for string values. This one returns their
            // text, which the library hands over escaped for XML, and typed values as before.
            xmlParser.setAttrDecoder(new ResAttrDecoder() {
                @Override
                public String decode(int type, int data, String raw, int attrResId) {
                    // &lt; is replaced before &amp;, so an escaped literal survives. For example,
                    // &amp;lt; is untouched by the first replace and becomes &lt; in the second,
                    // not <.
                    return type == TypedValue.TYPE_STRING ? raw.replace("&lt;", "<").replace("&amp;", "&")
                            : TypedValue.coerceToString(type, data);
                }
            });

            // Cleared on each parse so the target tag can be captured again from the new document.
            attributes = null;

            // The loop ends through END_DOCUMENT's break or an exception; a negative event code
            // would also end it.
            while ((event = xmlParser.next()) > -1) {
                if (XmlPullParser.START_DOCUMENT == event) {
                    // Depth is reset at both document ends, so a path left half-matched by an
                    // earlier parse can't carry over.
                    pathMatcher.reset();
                    handleStartDocument(xmlParser);
                } else if (XmlPullParser.END_DOCUMENT == event) {
                    pathMatcher.reset();
                    super.endDocument();
                    break;
                } else if (XmlPullParser.START_TAG == event) {
                    handleStartElement(xmlParser);
                } else if (XmlPullParser.END_TAG == event) {
                    handleEndElement(xmlParser);
                } else if (XmlPullParser.TEXT == event) {
                    handleText(xmlParser);
                }
            }

            return getResults();
        } catch (Exception e) {
            logError(e.getMessage(), e);
            // Any failure inside the try, including errors from the superclass handlers, is logged
            // and then rethrown wrapped with its cause.
            throw new XmlParseException("Can't parse Android XML resource", e);
        }
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public void setTargetTag(String targetTag) {
        this.targetTag = targetTag;
    }

    /**
     * Replaces the matcher with a fresh one at depth zero. A null argument gives an empty path,
     * which matches everything.
     */
    public void setPaths(String... target) {
        pathMatcher = new PathMatcher(target);
    }

    /**
     * Counts how many leading entries of path have been entered as nested start tags. A depth
     * equal to the path length means the parser is inside the target region.
     */
    static class PathMatcher {
        private final String[] path;

        private int depth = 0;

        public PathMatcher(String... target) {
            path = target == null ? new String[]{} : target;
        }

        public void reset() {
            this.depth = 0;
        }

        /**
         * Outside the region, a tag that doesn't match the next path entry neither advances depth
         * nor gets forwarded.
         */
        public boolean matchStart(String tag) {
            if (depth == path.length)
                return true;
            if (tag.equals(path[depth]))
                depth++;
            return false;
        }

        public boolean isComplete() {
            return depth == path.length;
        }

        /**
         * A closing tag equal to the deepest matched entry steps depth back out, and this is
         * checked before the forwarding check.
         */
        public boolean matchEnd(String tag) {
            if (depth > 0 && tag.equals(path[depth - 1]))
                depth--;
            else if (depth == path.length)
                return true;

            return false;
        }

    }
}
