/*
 * Serializes a DOM document into a byte stream through a default JAXP Transformer, with no
 * indentation and with the given charset used both as the declared encoding and as the byte
 * encoding. A TransformerException is logged as an error and not rethrown, so the method returns
 * normally even when nothing, or only part of the document, was written.
 */
package ru.galtatra.util;

import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.galtatra.util.logging.Log;

/**
 * Запись XML документов
 */
public final class Xml {

    private Xml() {
    }

    /**
     * Пишет документ в поток в заданной кодировке
     */
    public static void writeDocument(Document doc, OutputStream out, Charset charset) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            Log.getInstance().e("Error write xml document", e);
        }
    }
}
