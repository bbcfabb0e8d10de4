/*
 * Holds connector settings as an ordered map from element name to trimmed text, read from an XML
 * document whose root's direct child elements are the parameters, and written back as the same
 * flat structure under a root named connector. The no-argument constructor loads the app's saved
 * file on Android and starts empty on other systems or when that file cannot be read; the stream
 * constructor reads any given input. setParams replaces the whole map, and writeStream serializes
 * it into the caller's stream and closes it.
 */
package ru.galtatra.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import android.content.Context;

import ru.galtatra.connector.dcserviceandroid.R;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
 * Файл настроек connector.xml: в корневом элементе по элементу на параметр,
 * например &lt;SERVERPORT&gt;9015&lt;/SERVERPORT&gt;
 */
public class Config {

    private static final String ROOT_NAME = "connector";

    /**
     * LinkedHashMap keeps document order on read and insertion order on write; a repeated element
     * name keeps its first position but takes the last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * Текущие настройки: на Android - из файла настроек приложения (если он есть), иначе пустые
     */
    public Config() {
        if (Utils.getOSType() == Utils.OSType.ANDROID) {
            Context context = AndroidContextProvider.getInstance().getContext();
            // Any IOException, including a missing file or a format error rethrown by read, is
            // logged at INFO and leaves the map empty.
            try (InputStream input = context.openFileInput(context.getString(R.string.config_file_name))) {
                read(input);
            } catch (IOException e) {
                Log.getInstance().i("No saved config: " + e.getMessage());
            }
        }
    }

    public Config(InputStream input) throws IOException {
        read(input);
    }

    private void read(InputStream input) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, any document carrying a DTD fails with a
            // SAXException, so no entities are declared or expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(input);
            // Only direct children of the root become parameters; text inside nested elements
            // still ends up in a parameter's value, because getTextContent concatenates all
            // descendant text.
            NodeList children = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    params.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
        } catch (SAXException | ParserConfigurationException e) {
            // Parser errors are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException("Config format error: " + e.getMessage(), e);
        }
    }

    public Map<String, String> getParams() {
        // The live map is returned, so changes made by the caller change what writeStream writes.
        return params;
    }

    public void setParams(Map<String, String> params) {
        // Clearing first makes this a replacement, not a merge.
        this.params.clear();
        this.params.putAll(params);
    }

    public void writeStream(OutputStream output) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElement(ROOT_NAME);
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A key that is not a valid XML name makes createElement throw a DOMException,
                // which is a runtime exception and passes through the catch below.
                Element element = doc.createElement(param.getKey());
                element.setTextContent(param.getValue());
                root.appendChild(element);
            }
            doc.appendChild(root);
            Xml.writeDocument(doc, output, Utils.defaultCharset());
            // The stream is closed here even though the caller supplied it, so nothing can be
            // written to it afterwards.
            output.close();
        } catch (ParserConfigurationException | IOException e) {
            Log.getInstance().e("Config write error", e);
        }
    }
}
