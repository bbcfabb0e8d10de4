/*
 * Checks that an XML file carries a valid embedded signature and throws when it does not.
 * verifyXmlSignature parses the file and reads the Base64 key, digest and signature from the first
 * Signature element. It rebuilds an RSA public key and recomputes a SHA-512 digest over a
 * normalized copy of the document with every Signature element removed. It compares that digest
 * with the stored one, then checks the RSA signature over the stored digest. The first failing
 * check ends the run with an exception, so a call either returns true or throws.
 */
package ru.galtatra.connector.dcserviceandroid.vidpid;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.galtatra.util.logging.Log;

public class XmlSignatureVerifier {
    private static final String TAG = XmlSignatureVerifier.class.getSimpleName();
    private static Log logger = Log.getInstance();
    private static final String EXPECTED_KEY_ID = "VID_PID_SIG_KEY_2024";
    /**
     * Must equal the text of the Algorithm element exactly, and is also the algorithm used to
     * check the signature.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";
    /**
     * Output is 64 bytes, so a DigestValue that decodes to any other length fails the comparison
     * below.
     */
    private static final String DIGEST_ALGORITHM = "SHA-512";

    /**
     * The file is parsed once, and that Document feeds both the extraction and the digest;
     * exceptions from parsing or Base64 decoding propagate as they are.
     */
    public boolean verifyXmlSignature(File xmlFile) throws Exception {
        logger.i("XmlSignatureVerifier start verifyXmlSignature");
        android.util.Log.d(TAG, "Starting verification process for: " + xmlFile.getName());
        Document doc = parseXmlFile(xmlFile);

        SignatureData signatureData = extractSignatureData(doc);
        if (signatureData == null) {
            logger.i("XmlSignatureVerifier verifyXmlSignature Signature not found in XML");
            android.util.Log.e(TAG, " verifyXmlSignature Signature not found in XML");
            throw new Exception("Signature not found in XML");
        }
        if (!EXPECTED_KEY_ID.equals(signatureData.getKeyId())) {
            logger.i("XmlSignatureVerifier Invalid Key ID");
            android.util.Log.e(TAG, " Invalid Key ID");
            throw new Exception("Invalid Key ID ");
        }

        PublicKey publicKey = reconstructPublicKey(signatureData.getPublicKeyBytes());

        // The digest covers the document without its Signature element, since the signature block
        // cannot hold a digest of itself.
        String xmlContent = getXmlContentWithoutSignature(doc);
        byte[] calculatedHash = generateHash(xmlContent);

        // MessageDigest.isEqual takes the same time wherever the arrays differ, and returns false
        // for arrays of different length.
        if (!MessageDigest.isEqual(calculatedHash, signatureData.getHash())) {
            logger.i("XmlSignatureVerifier Hash verification failed - content was modified");
            android.util.Log.e(TAG, " Hash verification failed - content was modified");
            throw new Exception("Hash verification failed - content was modified");
        }

        // The signature is checked over the stored digest bytes, not over the XML text; because
        // those bytes just matched the recomputed digest, a pass ties the signature to the current
        // content, and SHA512withRSA hashes the 64 bytes once more before the RSA check.
        if (!verifySignature(signatureData.getHash(), signatureData.getSignature(), publicKey)) {
            logger.i("XmlSignatureVerifier Signature verification failed");
            android.util.Log.e(TAG, " Signature verification failed");
            throw new Exception("Signature verification failed");
        }

        android.util.Log.d(TAG, " Verification successful!");
        logger.i("XmlSignatureVerifier Verification successful!");
        return true;
    }

    private Document parseXmlFile(File xmlFile) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Reject DTDs to keep external entities out, where the parser supports it
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(xmlFile);
    }

    private SignatureData extractSignatureData(Document doc) {
        // Matches the literal tag name Signature anywhere in the document.
        NodeList signatureNodes = doc.getElementsByTagName("Signature");
        if (signatureNodes.getLength() == 0) {
            return null;
        }

        // Only the first Signature in document order is read, and the child lookups below search
        // all of its descendants, not only its direct children.
        Element signatureNode = (Element) signatureNodes.item(0);

        String publicKeyValue = getElementText(signatureNode, "PublicKey");
        String hashValue = getElementText(signatureNode, "DigestValue");
        String signatureValue = getElementText(signatureNode, "SignatureValue");
        String timestamp = getElementText(signatureNode, "Timestamp");
        String algo = getElementText(signatureNode, "Algorithm");

        // Timestamp is optional and may stay null; the other four must be present, though an empty
        // element passes this check and decodes to an empty byte array.
        if (publicKeyValue == null || hashValue == null || signatureValue == null || algo == null) {
            android.util.Log.e(TAG, " Incomplete signature data in XML");
            throw new RuntimeException("Incomplete signature data in XML");
        }
        if (!SIGNATURE_ALGORITHM.equals(algo)) {
            android.util.Log.e(TAG, " Unsupported algorithm");
            throw new RuntimeException("Unsupported algorithm ");
        }
        // The basic Base64 decoder rejects spaces or line breaks inside the text with
        // IllegalArgumentException, so the values must be single unbroken strings.
        byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyValue);
        byte[] hash = Base64.getDecoder().decode(hashValue);
        byte[] signature = Base64.getDecoder().decode(signatureValue);

        return new SignatureData(EXPECTED_KEY_ID, publicKeyBytes, hash, signature, timestamp, algo);
    }

    private String getElementText(Element parent, String tagName) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        // Returns the combined text of the first descendant with this name at any depth, or null
        // when there is none.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    private PublicKey reconstructPublicKey(byte[] publicKeyBytes) throws Exception {
        try {
            // Expects DER-encoded X.509 SubjectPublicKeyInfo bytes; any failure, including a key
            // that is not RSA, is rethrown as a checked Exception with the cause kept.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            android.util.Log.e(TAG, " Failed to reconstruct public key: " + e.getMessage());
            throw new Exception("Failed to reconstruct public key: " + e.getMessage(), e);
        }
    }

    private String getXmlContentWithoutSignature(Document doc) throws Exception {
        // Serializing and parsing again yields an independent copy, so removing Signature elements
        // leaves the caller's Document unchanged.
        String originalXml = documentToString(doc);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document docCopy = builder.parse(new InputSource(new StringReader(originalXml)));

        removeSignatureElements(docCopy);

        return documentToString(docCopy);
    }

    private void removeSignatureElements(Document doc) {
        // Matches by local name in any namespace, so prefixed and unprefixed Signature elements at
        // any depth are all removed.
        NodeList signatureNodes = doc.getElementsByTagNameNS("*", "Signature");
        List<Element> toRemove = new ArrayList<>();

        // The NodeList is live, and removing nodes while walking it would shift the indexes and
        // skip matches, so the elements are collected first.
        for (int i = 0; i < signatureNodes.getLength(); i++) {
            toRemove.add((Element) signatureNodes.item(i));
        }

        for (Element element : toRemove) {
            if (element.getParentNode() != null) {
                element.getParentNode().removeChild(element);
            }
        }
    }

    private String documentToString(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));

        // Removes whitespace-only runs between tags, e.g. "<a>\n  <b>x</b>\n</a>" becomes
        // "<a><b>x</b></a>", while spaces inside text such as "<b> x </b>" stay; the signer must
        // normalize the same way or the digests will differ.
        return writer.toString()
                .replaceAll(">\\s+<", "><")
                .trim();
    }

    private byte[] generateHash(String content) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
        // Hashes the UTF-8 bytes of the normalized string, giving 64 bytes.
        return md.digest(content.getBytes(StandardCharsets.UTF_8));
    }

    private boolean verifySignature(byte[] hash, byte[] signature, PublicKey publicKey) {
        try {
            // A well-formed but non-matching signature returns false, while any provider, key or
            // signature-format error is rethrown unchecked.
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(hash);
            return sig.verify(signature);
        } catch (Exception e) {
            throw new RuntimeException("Signature verification failed: " + e.getMessage(), e);
        }
    }

    /**
     * Immutable holder for the decoded Signature contents; the byte arrays are stored and returned
     * as given, without copies.
     */
    private static class SignatureData {
        private final String keyId;
        private final byte[] publicKeyBytes;
        private final byte[] hash;
        private final byte[] signature;
        private final String timestamp;
        private final String algorithm;

        public SignatureData(String keyId, byte[] publicKeyBytes, byte[] hash, byte[] signature, String timestamp, String algorithm) {
            this.keyId = keyId;
            this.publicKeyBytes = publicKeyBytes;
            this.hash = hash;
            this.signature = signature;
            this.timestamp = timestamp;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public byte[] getHash() {
            return hash;
        }

        public String getKeyId() {
            return keyId;
        }

        public byte[] getPublicKeyBytes() {
            return publicKeyBytes;
        }

        public byte[] getSignature() {
            return signature;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }
}
