/*
 * Converts between an SAParam dictionary of protocol fields and XML documents whose root element
 * name is fixed per instance. getXML resets the shared output buffer, and SAToXML writes one field
 * element for each non-empty SAParam.ID, as plain text or as hex, followed by any stored
 * connection settings. XMLToSA goes the other way. It parses a stream under the same root name,
 * passes each field element to parseSAField, which stores it into saParam, and passes other
 * single-child elements to parseSettingsField, which fills the port, baud rate, timeout, address
 * and session fields. It also derives a numeric result code. Both directions share saParam, the
 * settings fields and the output buffer, so values parsed by one call remain visible to a later
 * SAToXML. deserializeXml and serializeToXml are static JAXB helpers that use none of this state.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
 * Данный класс содержит общие методы для классов прием/передача данных
 * Класс обеспечивает работу с XML документами, содержащими данные пакета в формате de-protocol, поля и значения параметров настройки
 */
public class XMLCommon
{
	//xml константы
    /**
     * Наименование тега содержащего описание поля пакета в формате xml
     */
    public static final String FIELD_NAME   = "field";

    /**
     * Наименование параметра содержащего код поля пакета в формате de-protocol
     */
    public static final String ATTRIBUTE_ID = "id";

    /**
     * Наименование параметра содержащего признак передачи в шестнадцатиричном формате
     */
    public static final String ATTRIBUTE_HEX = "hex";

    /**
     * Наименование тега содержащего строку описания возникшей ошибки
     */
    public static final String ERROR_DESCRIPTION = "errordescription";

    /**
     * Наименование тега содержащего код ошибки
     */
    public static final String ERROR_CODE = "errorcode";

    /**
     * Наименование параметра содержащего имя порта RS
     */
    public static final String PARAM_COM = "ncom";

    /**
     * Наименование параметра содержащий в себе скорость обмена данными на COM порту
     */
    public static final String PARAM_COMB = "baudrate";
    
    /**
     * Наименование параметра содержащего IP адрес и номер TCP порта
     */
    public static final String PARAM_IP = "ipaddr";
    
    /**
     * Наименование параметра содержащего время ожидания ответа на запрос к устройству
     */
    public static final String PARAM_TIMEOUT = "timeout";

    /**
     * Наименование подтега содержащего идентификатор сессии
     */
    public static final String PARAM_SESSION_ID = "sessionID";


    /**
     * A single logger shared by every instance and subclass, including the static parse helpers.
     */
    protected static Log logger = Log.getInstance();
    /**
     * Filled by XMLToSA and read by SAToXML. The constructor replaces the initial null with an
     * empty dictionary, and setSaParam ignores null, so it stays non-null unless a subclass
     * assigns it.
     */
    protected SAParam saParam = null;

    
    /**
     * The connection settings are kept as raw strings. They are set either by parseSettingsField
     * from incoming XML or by the setters, and setAdditionalParameters writes them back out.
     */
    private String port     = null;
    private String baudrate = null;
    private String ipAddr   = null;
    private String timeout  = null;
    /**
     * Used only when a value fails the plain-text check in SAToXML. If true, the bytes are written
     * as hex with a hex attribute; if false, normalize(getString) is written as text.
     */
    private boolean hexFields = true;
    /**
     * Holds the field ids that are always written as hex, whatever their content. The check takes
     * priority over both the plain-text test and hexFields. The list is kept by reference, so the
     * caller's later edits to it take effect.
     */
    private List<Integer> hexFieldsList = null;
    
    /**
     * Only ever read from incoming XML; SAToXML does not write it back out.
     */
    private String sessionID = null;
    
    /**
     * Applies only when writing XML in SAToXML. Parsing in XMLToSA uses Utils.defaultCharset for
     * its fallback reader.
     */
    private Charset charset = Utils.defaultCharset();
    
    /**
     * Used both as the name of the root element that is written and as the name required on input.
     * A document with any other root yields no fields, and XMLToSA returns 13.
     */
    private String rootName;
    
    /**
     * Reused across calls. getXML and Response.getData reset it, so each result holds only the
     * newest document or text.
     */
    protected ByteArrayOutputStream output;
    
    /**
     * Selects the output of Response.getData: XML gives field elements, and TEXT, which is also
     * the default, gives "[ID] = 'value'" lines.
     */
    public enum Format{
    	TEXT,
    	XML
    }
    
	/**
     * Инициализация класса XMLCommon
     * @param rootNodeName - название корневого элемента, если null - используется "root"
     */
    public XMLCommon(final String rootNodeName)
    {
    	rootName = rootNodeName == null ? "root" : rootNodeName;
    	
    	output = new ByteArrayOutputStream();
        saParam = new SAParam();
    }
    
    /**
     *
     * @param sa - словарь содержащий поля полученные из xml документа
     * @param field - текущий тега содержащий поле xml документа
     * @throws NumberFormatException
     * @throws DOMException
     */
    protected static void parseSAField(SAParam sa, Node field) throws NumberFormatException, DOMException
    {
        // Attributes are scanned first and then text children. The mere presence of a hex
        // attribute sets isHex, whatever its value, so hex="false" is still decoded as hex.
        byte[] data = null;
        String text = null;
       
        SAParam.ID id = null;
        
        boolean isHex = false;
        
        for (int a = 0; a < field.getAttributes().getLength(); a++)
        {
            Node attribute = field.getAttributes().item(a);
            if (attribute.getNodeName().equals(ATTRIBUTE_ID))
            {
                // A non-numeric id attribute throws NumberFormatException. It is not caught here
                // or in XMLToSA, so it escapes to the caller even when throwErrors is false.
                id = SAParam.ID.valueOf(Integer.parseInt(attribute.getTextContent()));
            }

            if (attribute.getNodeName().equals(ATTRIBUTE_HEX))
            {
                isHex = true;
            }
        }

        // Every non-empty text child overwrites data or text, so if a field has several text
        // children the last one wins.
        for (int c = 0; c < field.getChildNodes().getLength(); c++)
        {
            Node child = field.getChildNodes().item(c);

            // Element, comment and other non-text children are ignored, as is empty text, so
            // <field id="5"/> produces neither data nor text.
            if (child.getNodeType() != Node.TEXT_NODE || child.getTextContent().isEmpty()){
            	continue;
            }
                    
            if (isHex){
            	data = Utils.HexToBin(child.getTextContent().trim());
            }
            else{
            	text = child.getTextContent();
            }
        }

        // A field without an id attribute is dropped silently. A field with an id but no usable
        // text is only logged.
        if (null != id)
        {
            if (isHex && (null != data)){
            	sa.putBytes(id, data);
            }
            else if (text != null)
            {
                sa.putString(id, text);
            }
            else
            {
            	logger.e("Error. Parse SA field " + id.getValue()); 
            }
        }
    }

    /**
     * Возвращает строку после замены по шаблону
     * @param srcString - исходная строка
     * @return Обработанная строка
     */
    public static String normalize(String srcString)
    {
        return srcString.replaceAll("", "");
    }

    /**
     * Возвращает xml представление полей пакета.
     * @return - поток с требуемым содержимым
     */
    public ByteArrayOutputStream getXML()
    {
    	// Resetting discards earlier content but keeps the buffer, so the returned stream holds
    	// only this document.
    	if (null != output){
    		output.reset();
    	}
        else{
        	output = new ByteArrayOutputStream();
        }

        SAToXML();

        return output;
    }
    
    /**
     * Формирует представление данных полей de-protocol
     * в xml формате с элементами field
     */
    protected void SAToXML()
    {
        // With an empty dictionary nothing is written, not even the connection settings, so getXML
        // then returns an empty stream.
        if ((null == saParam) || saParam.isEmpty()){
        	return;
        }

        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document  doc = docBuilder.newDocument();
            
            Node root = doc.createElement(rootName);
          
            // Fields are emitted in SAParam.ID declaration order, not in the order they were put
            // into the dictionary.
            for (SAParam.ID field : SAParam.ID.values())
            {
                if (!saParam.isEmpty(field))
                {
                    Element elem = doc.createElement(FIELD_NAME);
                    elem.setAttribute(ATTRIBUTE_ID, Integer.toString(field.getValue()));
                    
                	// The text branch is chosen only if checkXMLText accepts the string and the
                	// byte count equals the decoded character count. For example, 3 bytes decoding
                	// to 3 characters pass, but 2 bytes decoding to one character fail and fall
                	// through to the hexFields choice.
                	if (null != hexFieldsList && !hexFieldsList.isEmpty() && hexFieldsList.contains(field.getValue())) {
                		elem.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
                		elem.setTextContent(Utils.binToHex(saParam.getBytes(field), null, -1, null));
                	}
                	else if (Utils.checkXMLText(saParam.getString(field)) && saParam.getBytes(field).length == new String(saParam.getBytes(field),  Utils.defaultCharset()).length())
                    {
                    	elem.setTextContent(saParam.getString(field));
                    }
                    else if (hexFields){
                    	elem.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
                    	elem.setTextContent(Utils.binToHex(saParam.getBytes(field), null, -1, null));
                    }else{
                    	elem.setTextContent(normalize(saParam.getString(field)));
                    }
                    
                    root.appendChild(elem);
                }
            }
           
            // Settings are appended after all field elements, so they always follow the fields
            // inside the root.
            setAdditionalParameters(doc, root);
           
            doc.appendChild(root);
            

            Xml.writeDocument(doc, output, charset);

        } catch (ParserConfigurationException e) {
            logger.e("Error create xml document: " + e.getMessage());
        }
    }

    /**
     * Разбирает входной поток и помещает в словарь найденные поля
     * @param input - поток текста в формате XML
     * @param throwErrors - true - выбрасывает исключение в случае ошибки
     * @return - возвращает код ошибки
     * @throws Exception
     */
    public int XMLToSA(InputStream input, boolean throwErrors) throws Exception
    {
        // 13 (0xD) is the default result. Response.getState maps it to DEVICE_ERROR, and it is
        // returned when no field element and no valid errorcode is found.
        int res = 13;

        // A null input skips parsing entirely and returns 13.
        if (null != input && null != saParam)
        {
            try
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // внешние сущности не загружаются, если парсер поддерживает такую настройку
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // настройка не поддерживается парсером
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc;
				
				try {
					// The fallback path needs a stream that supports reset, for example a
					// ByteArrayInputStream, which rewinds to its start. Otherwise reset throws
					// IOException, which leaves the method.
					doc = db.parse(input);
				} catch (SAXException | IOException e) {
					input.reset();
		    		doc = db.newDocument();
		    		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		    		try {
		    			transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		    		} catch (IllegalArgumentException ignored) {
		    			// настройка не поддерживается
		    		}
		    		// The identity transform re-reads the same bytes as characters in
		    		// Utils.defaultCharset into the empty document. A TransformerException thrown
		    		// here propagates no matter what throwErrors is.
		    		Transformer transformer = transformerFactory.newTransformer();
		    		transformer.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
		    		DOMResult result = new DOMResult(doc);
		    		InputStreamReader xmlStreamReader = new InputStreamReader(input, Utils.defaultCharset());
		    		transformer.transform(new StreamSource(xmlStreamReader), result);
				}

                Node response = doc.getDocumentElement();
                
                // Only direct children of the root are examined; nested elements deeper down are
                // reached only through parseSAField or parseSettingsField.
                if (response.getNodeName().equals(rootName))
                {
                    NodeList children = response.getChildNodes();

                    for (int i = 0; i < children.getLength(); i++)
                    {
                        Node currentField = children.item(i);
                        if (currentField.getNodeName().equals(FIELD_NAME) && currentField.getNodeType() != Node.TEXT_NODE)
                        {
                            parseSAField(saParam, currentField);
                            // The result depends on document order. For <errorcode>4</errorcode>
                            // followed by a field, the field resets the result to 0. For a field
                            // followed by <errorcode>4</errorcode>, the result is 4.
                            res = 0;
                        }
                        else if (currentField.getNodeName().equals(ERROR_CODE) && currentField.getNodeType() != Node.TEXT_NODE)
                        {
                            for (int c = 0; c < currentField.getChildNodes().getLength(); c++)
                            {
                                Node child = currentField.getChildNodes().item(c);

                                if (child.getNodeType() != Node.TEXT_NODE || child.getTextContent().trim().isEmpty()){
                                	continue;
                                }

                                // A negative parse result is mapped back to 13. If the element has
                                // several text children, the last one decides.
                                res = Utils.tryParseInt(child.getTextContent().trim());
                                if (res < 0){
                                	res = 13;
                                }
                            }
                        }
                        else if(currentField.getNodeName().equals(ERROR_DESCRIPTION) && currentField.getNodeType() != Node.TEXT_NODE){
                        	// The description is only logged; it is not stored or returned.
                        	for (int c = 0; c < currentField.getChildNodes().getLength(); c++){
                        		Node child = currentField.getChildNodes().item(c);
                        		
                        		if(child.getNodeType() == Node.TEXT_NODE && !child.getTextContent().trim().isEmpty()){
                        			logger.i("errordescription: " +
                        					child.getTextContent().trim());
                        		}
                        	}
                        }
                        else if (!currentField.getNodeName().equals(FIELD_NAME) && currentField.getNodeType() != Node.TEXT_NODE
                        		&& currentField.getChildNodes().getLength() == 1)// условие наличия ровно 1 дочернего поля
                        {
                        	// May throw IllegalArgumentException or NumberFormatException for a
                        	// malformed ipaddr. Neither is caught here, so the exception escapes
                        	// regardless of throwErrors.
                        	parseSettingsField(currentField);
                        }
                        else if (currentField.getTextContent() != null)    //не распознанное поле
                        {
                        	// Whitespace text between elements reaches this branch but is skipped
                        	// by this check, so only element-like nodes are logged.
                        	if (currentField.getNodeType() != Node.TEXT_NODE){
                        		StringBuilder logInfo = currentField.getChildNodes().getLength() != 0 
                        			? new StringBuilder("Unknown field " + currentField.getNodeName()+ " ")
                        					: new StringBuilder("Empty field " + currentField.getNodeName() + " ");

								if(!currentField.getTextContent().trim().isEmpty()){
                        			logInfo.append(currentField.getTextContent().trim()  + " ");
								}
								
								if (0 < currentField.getAttributes().getLength()) {
									logInfo.append(currentField.getAttributes().item(0) + " ");
								}
								logger.i("Parser error: " + logInfo.toString());
                        	}
                        }
                    }
                }
            }
            catch(ParserConfigurationException e){
                // Only ParserConfigurationException is caught. When throwErrors is true it is
                // rethrown wrapped in a plain Exception; otherwise the method returns the current
                // result.
                logger.e("XML Parser error: ", e);
                if(throwErrors){
                	throw new Exception(e.getMessage(), e);
                }
            }
        }

        // This only logs the state of the dictionary and does not change the returned code.
        if (saParam.isEmpty()){
        	logger.e("XML error: SA data is empty ");
        }
		else{
			logger.d(saParam.toString());
		}

        return res;
    }


	/**
	 * A baudrate or timeout that does not parse to a non-negative number, or an address rejected
	 * by Utils.isInetAddress with ":" as separator, is still appended as an empty element.
	 */
	private void setAdditionalParameters(final Document doc, final Node root) {
        if (null != getPort()){
            Element comName = doc.createElement(PARAM_COM);
            comName.setTextContent(getPort());
            root.appendChild(comName);
        }
       
        if (null != getBaudrate()){
            Element comBoud = doc.createElement(PARAM_COMB);
            int tmpNum = Utils.tryParseInt(getBaudrate());
            if (tmpNum >= 0){
            	comBoud.setTextContent(Integer.toString(tmpNum));
            }
            root.appendChild(comBoud);
        }
        
        if (null != getTimeout()){
            Element timeout = doc.createElement(PARAM_TIMEOUT);
            int tmpNum = Utils.tryParseInt(getTimeout());
            if (tmpNum >= 0){
            	timeout.setTextContent(Integer.toString(tmpNum));
            }
            root.appendChild(timeout);
        }       
        
        if (null != getIpAddr()){
            Element ipAddr = doc.createElement(PARAM_IP);
            if(Utils.isInetAddress(getIpAddr(), ":")){
            	ipAddr.setTextContent(getIpAddr());
            }
            root.appendChild(ipAddr);
        }
	}

	/**
	 * The setting's value is the trimmed first child when that child is non-blank text; otherwise
	 * it is null. The port and sessionID are stored even when null, unlike the setters, which
	 * ignore null.
	 */
	protected void parseSettingsField(Node currentField) {
		if (null == currentField){
			return;
		}

		String fieldValue = null;
		Node  fieldContent = currentField.getChildNodes().item(0);

		if (fieldContent.getNodeType() == Node.TEXT_NODE && !fieldContent.getTextContent().trim().isEmpty()){
			fieldValue = fieldContent.getTextContent().trim();
		}

		if(currentField.getNodeName().equals(PARAM_COM)) {
		  port = fieldValue;
		}
		else if(currentField.getNodeName().equals(PARAM_COMB)) {
			// A baud rate must parse above zero and a timeout at or above zero. Otherwise the
			// previously stored value is kept unchanged.
			if(Utils.tryParseInt(fieldValue) > 0){
			  baudrate = fieldValue;
			}
		}
		else if(currentField.getNodeName().equals(PARAM_TIMEOUT)) {
			if(Utils.tryParseInt(fieldValue) >= 0){
				timeout = fieldValue;
			}
		}
		else if(currentField.getNodeName().equals(PARAM_IP)) {
			// The value must split into exactly two parts around ":", in the form host:port. A
			// null value becomes the string "null", which has one part and so throws. A
			// non-numeric port throws NumberFormatException.
			String[] ipPort = String.valueOf(fieldValue).split(":");
			if(ipPort.length != 2){
				throw new IllegalArgumentException("Incorrect address format");
			}
			// Constructing the socket address rejects ports outside 0–65535 by throwing
			// IllegalArgumentException. It is built only as a check, and ipAddr is stored only if
			// it succeeds.
			new InetSocketAddress(ipPort[0], Integer.valueOf(ipPort[1]));
			ipAddr = fieldValue;
		}
		else if(currentField.getNodeName().equals(PARAM_SESSION_ID)){
			sessionID = fieldValue;
		}
		else{
			StringBuilder logInfo = new StringBuilder("Unknown field " + currentField.getNodeName() + " ");
			if (0 < currentField.getAttributes().getLength())
			{
				logInfo.append(currentField.getAttributes().item(0) + " ");
			}
			if (null != fieldValue)
			{
				logInfo.append(fieldValue);
			}
			logger.e(logInfo.toString());
		}
	}

	/**
	 * The stream is closed on return. External entities and external DTD loading are disabled on
	 * the SAX reader, and a failure to configure them is rethrown as JAXBException.
	 */
	public static <T> T deserializeXml(InputStream inputStream, Class<T> clazz) throws JAXBException, IOException {
		try (InputStream xmlInputStream = inputStream) {
			T result = null;
			JAXBContext context = JAXBContext.newInstance(clazz);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			InputSource inputSource = new InputSource(xmlInputStream);

			// разбор без загрузки внешних сущностей и DTD
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XMLReader xmlReader;
			try {
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				xmlReader = parserFactory.newSAXParser().getXMLReader();
			} catch (ParserConfigurationException | SAXException e) {
				throw new JAXBException(e);
			}
			Object obj = unmarshaller.unmarshal(new SAXSource(xmlReader, inputSource));

			if (clazz.isInstance(obj)){
				result = clazz.cast(obj);
			}
			else{
				// A document whose root maps to a different type than clazz is rejected with
				// ClassCastException rather than returned as null.
				throw new ClassCastException("Unable to cast result to " + clazz.getName());
			}
			return result;
		}
	}

	/**
	 * The target file is created or overwritten and written as formatted windows-1251 XML. An
	 * IOException from opening or closing the file is rethrown wrapped in JAXBException.
	 */
	public static <T> void serializeToXml(T object, String path, Class<T> clazz) throws JAXBException {
		try (FileOutputStream xmlOutputStream = new FileOutputStream(path)) {
			JAXBContext context = JAXBContext.newInstance(clazz);
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
			marshaller.marshal(object, xmlOutputStream);
			logger.i("XML файл успешно создан по пути: " + path);
		} catch (JAXBException | IOException e) {
			throw new JAXBException(e);
		}
	}

	public String getBaudrate() {
		return baudrate;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public String getPort() {
		return port;
	}

	public SAParam getSaParam() {
		return saParam;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getTimeout() {
		return timeout;
	}

	public boolean isHexFields() {
		return hexFields;
	}

	/**
	 * This and the other setters ignore null, so a stored setting cannot be cleared through them.
	 * Only parseSettingsField can reset the port or sessionID to null.
	 */
	public void setBaudrate(String baudrate) {
		if(null != baudrate){
			this.baudrate = baudrate;
		}
	}

	public void setCharset(Charset charset) {
		if(null != charset){
			this.charset = charset;
		}
	}

	/**
	 * Changes only how SAToXML writes values that fail the plain-text check; parsing is not
	 * affected.
	 */
	public void setHexFields(boolean hexFields) {
		this.hexFields = hexFields;
	}

	public void setHexFieldsList(List<Integer> hexFieldsList) {
		this.hexFieldsList = hexFieldsList;
	}

	public void setIpAddr(String ipAddr) {
		if(null != ipAddr){
			this.ipAddr = ipAddr;
		}
	}

	public void setPort(String port) {
		if(null != port){
			this.port = port;
		}
	}
	
	public void setSaParam(SAParam saParam) {
		if(null != saParam){
			this.saParam = saParam;
		}
	}

	public void setSessionID(String sessionID) {
		if(null != sessionID){
			this.sessionID = sessionID;
		}
	}

	public void setTimeout(String timeout) {
		if(null != timeout){
			this.timeout = timeout;
		}
	}	
}
