package net.calteno;

/**
 * An XML stream that could not be read.
 */
public class XmlParseException extends Exception {
    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
