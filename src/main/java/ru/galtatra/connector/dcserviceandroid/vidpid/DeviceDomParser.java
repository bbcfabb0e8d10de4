/*
 * Reads a device list from an XML file with a DOM parser: each TerminalModel element becomes a
 * Device built from the text of its Vid, Pid, Model, Mode and Description tags, and entries
 * lacking Vid or Pid are dropped.
 */
package ru.galtatra.connector.dcserviceandroid.vidpid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.galtatra.connector.dcserviceandroid.vidpid.model.Device;

public class DeviceDomParser {

        public List<Device> parseDevicesFromFile(File xmlFile) throws Exception {
            List<Device> devices = new ArrayList<>();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External entities and external DTD loading are switched off before the builder is
            // created, so the parser does not fetch content referenced from the file.
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(xmlFile);
            // normalize merges adjacent text nodes so each tag's text content reads as one piece.
            document.getDocumentElement().normalize();

            NodeList terminalNodes = document.getElementsByTagName("TerminalModel");

            for (int i = 0; i < terminalNodes.getLength(); i++) {
                Element terminalElement = (Element) terminalNodes.item(i);

                String vid = getTagValue("Vid", terminalElement);
                String pid = getTagValue("Pid", terminalElement);
                String model = getTagValue("Model", terminalElement);
                String mode = getTagValue("Mode", terminalElement);
                String description = getTagValue("Description", terminalElement);

                // Model, Mode and Description may be null here when their tags are absent; only
                // Vid and Pid are required.
                if (vid != null && pid != null) {
                    devices.add(new Device(vid, pid, model, mode, description));
                }
            }

            return devices;
        }

        /**
         * A parser that does not recognise a feature throws ParserConfigurationException; it is
         * swallowed so parsing still proceeds with that feature at its default.
         */
        private static void disableFeature(DocumentBuilderFactory factory, String feature) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser implementation
            }
        }

        /**
         * getElementsByTagName searches all descendants, not only direct children, so the first
         * matching element at any depth wins; its text is trimmed, and null means the tag is
         * absent.
         */
        private String getTagValue(String tagName, Element element) {
            NodeList nodeList = element.getElementsByTagName(tagName);
            if (nodeList.getLength() > 0) {
                return nodeList.item(0).getTextContent().trim();
            }
            return null;
        }
}
