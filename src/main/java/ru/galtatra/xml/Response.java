package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.xml.models.Field;
import ru.galtatra.xml.models.ResponseModel;

/**
 * Класс контейнер для передачи результата выполнения запроса de-protocol
 * 
 */
public class Response extends XMLCommon
{
	private final static String ROOT_NODE_NAME = "response"; 
			
	public Response()
	{
		super(ROOT_NODE_NAME);
	}

	/**
	 * Инициализация буфера значением переданного результата выполнения запроса
	 * 
	 * @param state - результат выполнения запроса,
	 * @param details - строка с описанием ошибки, если результат не OK
	 * @param charset - Кодировка текста в ответе
	 */
	public Response(final DecodeStates state, final StringBuilder details, final Charset charset)
	{
		super(ROOT_NODE_NAME);

		stateToData(state, details, charset);
	}

	/**
	 * @return - поток содержащий ответ на запрос
	 */
	public ByteArrayOutputStream getResponse()
	{
		return super.output;
	}
	

	/**
	 * Возвращает поток байтов, подготовленный в соответствии с параметром format
	 * 
	 * @param format - указывает формат подготовленных данных
	 *            XML - содержимое пакета соответствует стандарту XML
	 *            иначе        - список строк вида [ID] = 'значение'
	 * @return поток байтов в соответствии с выбранным форматом
	 */
	public ByteArrayOutputStream getData(final Format format)
	{
		if (null != super.output){
			super.output.reset();
		}
		else{
			super.output = new ByteArrayOutputStream();
		}

		switch (format)
        {
		case XML:
			SAToXML();
			break;

		case TEXT:
		default:
			saToText();
			break;
		}

		return super.output;
	}

	/**
	 *  Инициализация ответа в формате XML
	 *
	 * @param state - результат выполнения запроса
	 * @param details - строка с описанием ошибки, если результат не OK
	 * @param charset - Кодировка текста в ответе
	 */
	private void stateToData(final DecodeStates state, final StringBuilder details, final Charset charset)
	{
		try {

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document  doc = docBuilder.newDocument();
		    
		    Node response = doc.createElement(ROOT_NODE_NAME);
		    
		    // устанавливаем код ошибки
            Element errorCode = doc.createElement(ERROR_CODE);
            errorCode.setTextContent(Integer.toString(Response.getResult(state)));
            response.appendChild(errorCode);
		    
            // устанавливаем строку с описанием ошибки, если она задана
            if (null != details && details.length() > 0){

                Element errDescription = doc.createElement(ERROR_DESCRIPTION);
                errDescription.setTextContent(details.toString());
                response.appendChild(errDescription);
            }
            
		    doc.appendChild(response);

		    Xml.writeDocument(doc, super.output, charset);

		} catch (ParserConfigurationException e) {
		    logger.e(Response.class.getName(), e);
		}
	}

	/**
	 * Возвращает код ошибки, соответствующий вернувшемуся результату DecodeStates
	 * @param state - описание результата выполнения операции
	 * @return - номер ошибки
	 */
	public static int getResult(final DecodeStates state)
	{
	    int errorcode = 0;

	    switch (state)
	    {
	    case  OK:
	        errorcode = 0;
	        break;
	    case ERR_EOT:
	    case EXCHANGE_END_WITH_TERMINAL:
	        errorcode = 0x11;
	        break;
	    case EXCHANGE_TIMEOUT:
	        errorcode = 0x1;
	        break;
	    case  FIELD_ERROR:
	        errorcode = 0x4;
	        break;
	    case DEVICE_BUSY:
	        errorcode = 0x10;
	        break;
	    case  ACK_ERROR         :
	    case  CRC_ERROR         :
	    case  TIMEOUT           :
	    case  DATA_LEN_ERROR    :
	    case  PACKET_ERROR      :
	    case  NAK_ERROR         :
	    case  DEVICE_ERROR      :
	        errorcode = 0xD;
	        break;
	    case  CANCEL            :
	        errorcode = 0xF;
	        break;
	    default                 :
	        errorcode = 3;
	        break;
	    }

	    return errorcode;
	}


	/**
	 * Находит в списке параметров элемент, соответствующий коду ошибки и устанавливает его в качестве состояния декодера.
	 * @param errCode - код ошибки преобразованный в простой числовой вид
	 * @return - описание результата в виде значения перечисления
	 */
	public static DecodeStates getState(final int errCode)
	{
	    DecodeStates state = DecodeStates.ERROR;

	    switch (errCode)
	    {
	    case 0xF:
	        state = DecodeStates.CANCEL;
	        break;
	    case 0x10:
	        state = DecodeStates.DEVICE_BUSY;
	        break;
	    case 0x04:
	        state = DecodeStates.FIELD_ERROR;
	        break;
	    case  0x0:
	        state = DecodeStates.OK;
	        break;
	    case  0xD:
	        state = DecodeStates.DEVICE_ERROR;
	        break;
	    case  0x11:
	        state = DecodeStates.EXCHANGE_END_WITH_TERMINAL;
	        break;
	    case  0x1:
	        state = DecodeStates.EXCHANGE_TIMEOUT;
	        break;
	    default:
	        state = DecodeStates.ERROR;
	        break;
	    }
	    
	    return state;
	}
	
	/**
	 * Возвращает поток байтов ответа de-protocol на запрос, представленный в виде списка строк "[ID] = 'значение'".
	 * @param sa - поля и значения, полученные от de-protocol
	 * @return поток байтов с текстовым представлением полей
	 */
	public ByteArrayOutputStream getText(final SAParam sa)
    {
        if (null != super.output){
            super.output.reset();
        }
        else{
            super.output = new ByteArrayOutputStream();
        }

        if (sa != null){
            this.saParam = sa;
        }

        saToText();

        return super.output;
	}

	/**
	 * Пишет аккумулированный в переданном буфере содержимое в файл.
	 * При записи лог старая версия удаляется
	 * @param logFileName - имя лог файла куда производится записть
	 * @param charset - кодировка символов
	 * @return признак успешной или нет записи данных
	 */
	public boolean saveToFile(final String logFileName, final Charset charset)
	{
		boolean result = false;

		if (super.output.size() > 0){

		    try (OutputStream ostream = new FileOutputStream (logFileName)){

		    	// перекодировка содержимого в заданную кодировку
		    	if(null != charset && charset.canEncode()){
		        	byte[] outByteStrings = super.output.toString(Utils.defaultCharset().name()).getBytes(charset);
		        	ostream.write(outByteStrings);
		    	}
        		else{
        			super.output.writeTo(ostream);
        		}
		    	
		        result = true;
		    }
			catch (IOException ie)
			{
				logger.e("Error write to file: " + ie.getMessage());
			}
		}

		return result;
	}

	/**
	 * Формирует представление данных о полях de-field в виде списка строк "[ID] = 'значение'"
	 */
	private void saToText()
	{
		if ((saParam != null) && (!saParam.isEmpty()) && (super.output != null))
		{
			super.output.reset();

			final String end = System.lineSeparator();

			for (SAParam.ID field : SAParam.ID.values())
			{
				if (!saParam.isEmpty(field))
				{
					final String dataLine = "[" + field.getValue() + "] = '" + saParam.getString(field) + "'" + end;
					
					try
					{
						super.output.write(dataLine.getBytes(Utils.defaultCharset()));
					}
					catch (IOException ne){
						logger.e("Error write to stream", ne);
					}
				}
			}
		}
	}


	/**
	 * Функция производит разбор ответа в формате xml и помещает найденные значения полей в словарь.
	 * @param input - содержит XML документ
	 * @param throwErrors - true - выбрасывает исключение в случае ошибки
	 * @throws Exception - в случае ошибки разбора, если throwErrors равен true
	 * @return - возвращает код ошибки
	 */
	@Override
	public int XMLToSA(final InputStream input, final boolean throwErrors) throws Exception
	{
	    int error = 0;
	    
	    if (Utils.getOSType() == Utils.OSType.ANDROID) {
	    	error = super.XMLToSA(input, throwErrors);
	    }
	    else {
	    	error = 0xD;
	    	try (InputStream responseStream = input) {
	    		final ResponseModel responseModel = deserializeXml(responseStream, ResponseModel.class);
	    		parseSAField(super.saParam, responseModel);
	    		if (responseModel.getErrorCode() != null)
	    		{
	    			error = Integer.parseInt(responseModel.getErrorCode());
	    		}
	    		else
	    		{
	    			if (responseModel.getFields() != null && !responseModel.getFields().isEmpty())
	    			{
	    				error = 0;
	    			}
	    		}
	    	} catch (JAXBException | IOException e) {
	    		logger.e("Ошибка десериализации ответа", e);
	    		if(throwErrors){
	    			throw e;
	    		}
	    	}
	    }	    
		return error;
	}

	protected static void parseSAField(SAParam saParam, ResponseModel responseModel) {
		List<Field> fields = responseModel.getFields();

		if (fields != null && !fields.isEmpty())
		{
			for (Field field: fields)
			{
				boolean isHex = field.isHex();
				SAParam.ID id = SAParam.ID.valueOf(field.getId());
				String text = null;
				byte[] data = null;
				if (field.getValue() != null && !field.getValue().isEmpty())
				{
					if (isHex)
					{
						data = Utils.HexToBin(field.getValue().trim());
					}
					else
					{
						text = field.getValue();
					}
				}
				if (id != null)
				{
					if (isHex && data != null)
					{
						saParam.putBytes(id, data);
					}
					else if (text != null)
					{
						saParam.putString(id, text);
					}
					else
					{
						System.err.println("Error. Parse SA field " + id.getValue());
					}
				}
			}
		}
	}
}
