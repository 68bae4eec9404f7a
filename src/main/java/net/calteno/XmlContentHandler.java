/*
 * Builds element trees as a SAX parser calls it. open is a stack of elements not yet closed.
 * startElement attaches the new element to the top of that stack, or to results when the stack is
 * empty, then pushes it; endElement pops, and characters writes to the top element. startDocument
 * starts a new results list, so a reused handler returns only the last parse.
 */
package net.calteno;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A SAX handler that gathers the elements passed to it into ParsedElement trees. Elements opened
 * at the top level are the results; those opened inside them become their children.
 */
public abstract class XmlContentHandler extends DefaultHandler {
    private List<ParsedElement> results = new ArrayList<ParsedElement>();
    private final Deque<ParsedElement> open = new ArrayDeque<ParsedElement>();

    public abstract List<ParsedElement> parse(InputSource source);

    public List<ParsedElement> getResults() {
        return results;
    }

    @Override
    public void startDocument() {
        results = new ArrayList<ParsedElement>();
        open.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // localName is empty when the parser is not namespace aware, so qName supplies the name in
        // that case.
        ParsedElement element = new ParsedElement(localName.isEmpty() ? qName : localName);
        for (int i = 0; i < attributes.getLength(); i++) {
            element.putAttribute(attributes.getQName(i), attributes.getValue(i));
        }
        if (open.isEmpty()) {
            results.add(element);
        } else {
            open.peek().addChild(element);
        }
        open.push(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Pops without matching the name, relying on the parser's balanced start and end calls.
        if (!open.isEmpty()) {
            open.pop();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text outside any element is dropped, and whitespace between child elements also lands in
        // the parent's text.
        if (!open.isEmpty()) {
            open.peek().appendText(ch, start, length);
        }
    }

    @Override
    public void endDocument() {
        open.clear();
    }

    public void logError(String message, Throwable error) {
        // String.valueOf logs a null message as the text "null".
        Log.e("XmlContentHandler", String.valueOf(message), error);
    }
}
