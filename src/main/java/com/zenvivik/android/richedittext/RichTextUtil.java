package com.zenvivik.android.richedittext;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Html.fromHtml with a tag handler that sees every tag, img included, with its attributes, before
 * Html does.
 */
public class RichTextUtil {

    public interface RichTagHandler {
        /** attributes is null for a closing tag. Returns true when Html should skip the tag. */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    public static Spanned fromHtml(String html, Html.ImageGetter imageGetter, RichTagHandler handler) {
        // The leading unknown tag hands the parser to Injector, which then stands in front of
        // Html's own content handler.
        return Html.fromHtml("<inject/>" + html, imageGetter, new Injector(handler));
    }

    public static String getAttribute(Attributes attributes, String name) {
        return attributes == null ? null : attributes.getValue(name);
    }

    private static class Injector implements Html.TagHandler, ContentHandler {
        private final RichTagHandler handler;
        private ContentHandler html;
        private Editable output;

        Injector(RichTagHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader reader) {
            if (html == null) {
                this.output = output;
                html = reader.getContentHandler();
                reader.setContentHandler(this);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (!handler.handleTag(true, localName, output, atts))
                html.startElement(uri, localName, qName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (!handler.handleTag(false, localName, output, null))
                html.endElement(uri, localName, qName);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            html.setDocumentLocator(locator);
        }

        @Override
        public void startDocument() throws SAXException {
            html.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            html.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            html.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            html.endPrefixMapping(prefix);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            html.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int whitespace, int length) throws SAXException {
            html.ignorableWhitespace(ch, whitespace, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            html.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            html.skippedEntity(name);
        }
    }
}
