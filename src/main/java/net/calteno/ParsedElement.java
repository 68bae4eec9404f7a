/*
 * Holds what XmlContentHandler builds for one XML element. The mutators are package-private, so
 * only code in this package fills it, while the getters hand out the live map and list rather than
 * copies.
 */
package net.calteno;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element that a parser passed on: its name, attributes, text and child elements.
 */
public class ParsedElement {
    private final String name;
    /**
     * Keeps attributes in document order; a repeated name overwrites the earlier value.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final StringBuilder text = new StringBuilder();
    private final List<ParsedElement> children = new ArrayList<ParsedElement>();

    ParsedElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getText() {
        return text.toString();
    }

    public List<ParsedElement> getChildren() {
        return children;
    }

    /**
     * Appends rather than replaces, because SAX may deliver one element's text in several chunks.
     */
    void appendText(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    void addChild(ParsedElement child) {
        children.add(child);
    }

    void putAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
