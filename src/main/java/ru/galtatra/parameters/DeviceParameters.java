/*
 * Holds the settings for a link to a terminal or pinpad device: connection kind, COM port, IP
 * address, Bluetooth name, timeouts and protocol switches. Each setting is a field tagged with
 * AnnoParameters, which ties it to a string key and a value type. fill reads a key-to-string map
 * and, by reflection over the fields declared in this class, converts each matching value by its
 * annotated type and writes it into the field. toString and getInteger walk the same annotated
 * fields. The constructors set defaults first, so any key missing from the map keeps its default.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * class containing all device's parameters of EPS
 * 
 */
public class DeviceParameters implements IParameters {
	
	/**
	 * various type of Device<br>
	 */
	public static enum Type {
		TERMINAL, PINPAD
	}

	/**
	 * ON and OFF switch type
	 */
	public static enum OnOff {
		ON, OFF
	}

	/**
	 * various connections type of Device
	 */
	public static enum Connection {
		COM, IP, BT
	}
	
	/**
	 * These strings are the keys fill looks up in its input map, through the name given in each
	 * field's annotation.
	 */
	public static final String PARAM_RECONNECTION_DELAY = "RECONNECTION_DELAY";
	public static final String PARAM_BAUDRATE = "CONNECTION_BAUDRATE";
	public static final String PARAM_TYPEDEVICE = "DEVICES_TYPE";
	public static final String PARAM_CONNECTION = "CONNECTION_TYPE";
	public static final String PARAM_COMPORT = "CONNECTION_PORT";
	public static final String PARAM_WAITACK = "WAITACK";
	public static final String PARAM_WAITPACKET = "WAITPACKET";
	public static final String PARAM_TRIPLEACK = "TRIPLEACK";
	public static final String PARAM_IPADDRESS = "IPADDRESS";
	public static final String PARAM_READTIMEOUT = "READTIMEOUT";
	public static final String PARAM_TIMEOUT = "EXCHANGE_TIMEOUT";
	public static final String PARAM_HEX_FORMAT = "HEX_STRING_FORMAT";
	public static final String PARAM_CONFIRM_OPERATION = "CONFIRM_OPERATION";
	public static final String PARAM_CONTROL_SEND_DATA = "CONTROL_SEND_DATA";
	public static final String PARAM_CONTROL_SEND_DATA_TIMEOUT = "CONTROL_SEND_DATA_TIMEOUT";
	public static final String PARAM_CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
	public static final String PARAM_FLAG_FUNCTIONALITY = "FLAG_FUNCTIONALITY";
	public static final String PARAM_AUTO_SEARCH = "AUTO_SEARCH";
	public static final String PARAM_RESPONSE_HEX_FIELDS = "RESPONSE_HEX_FIELDS";
	/**
	 * The map key for modeCDC is the string "ANY_DEVICE", so a configuration must use that key to
	 * set it.
	 */
	public static final String PARAM_IS_MODE_CDC = "ANY_DEVICE";
	public static final String PARAM_CONNECT_TIMEOUT_GUI = "CONNECT_TIMEOUT_GUI";
	
	/** Parameter value types used in the annotations. */
	public static final String TYPE_PARAM_ON_OFF = "OnOff";
	public static final String TYPE_PARAM_YES_NO = "YesNo";
	public static final String TYPE_PARAM_ENUM = "Enum";
	public static final String TYPE_PARAM_STRING = "String";
	public static final String TYPE_PARAM_ADDRESS = "Address";
	/**
	 * These two are map keys like the PARAM_ group above, not value types.
	 */
	public static final String PARAM_IPADDRESSGUI = "IPADDRESSGUI";
	public static final String PARAM_BT_NAME ="BLUETOOTH_NAME";

	
	/**
	 * Shared logger; fill, toString and getInteger report conversion and reflection failures here
	 * instead of throwing.
	 */
	private static Log logger = Log.getInstance();
	
	/**
	 * type of connection, exchange between Point Of Sale and ECR is performed.	 */
	@AnnoParameters(name = PARAM_CONNECTION,
			type = TYPE_PARAM_ENUM,
			order = AnnoParameters.PARAM_ORDER.HIGHEST)
	protected Connection connection = Connection.COM;

	/** type of device */ 
	@AnnoParameters(name = PARAM_TYPEDEVICE,
			type = TYPE_PARAM_ENUM,
			show = false)
	protected Type typeDevice = Type.TERMINAL;

	/** number of Com-port */
	@AnnoParameters(name = PARAM_COMPORT,
			type = TYPE_PARAM_STRING,
			show = false,
			order=AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT)
	protected String comPort = "COM1";

	/** speed COM-port */
	@AnnoParameters(name = PARAM_BAUDRATE,
			show = false)
	protected Integer baudrate = 115200;

	/** limiting time for waiting ACK */
	@AnnoParameters(name = PARAM_WAITACK)
	protected Integer waitACK = 5;

	/** limiting time exchange packet */
	@AnnoParameters(name = PARAM_WAITPACKET)
	protected Integer waitPacket = 45;

	/**
	 * time after which will occur abort by absence of messages
	 */
	@AnnoParameters(name = PARAM_READTIMEOUT,
			show = false)
	protected Integer readTimeout = 60;

	/**
	 * by exchange packet is used triple ack
	 */
	@AnnoParameters(name = PARAM_TRIPLEACK,
			type = TYPE_PARAM_ON_OFF)
	protected boolean tripleACK;

	/** ip address */
	@AnnoParameters(name = PARAM_IPADDRESS,
			type = TYPE_PARAM_ADDRESS,
			order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT)
	protected SocketAddress ipAddress;

	/**
	 * Hidden setting with no default address (null until set); fill reads it from the IPADDRESSGUI
	 * key in host:port form.
	 */
	@AnnoParameters(name = PARAM_IPADDRESSGUI,
			type = TYPE_PARAM_ADDRESS,
			show = false)
	private SocketAddress ipAddressGUI;

	/**Bluetooth name host*/
	@AnnoParameters(name=PARAM_BT_NAME,
			order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT,
			type=TYPE_PARAM_STRING)
	protected String bluetoothName;

	/** timeout of exchange request-response */
	@AnnoParameters(name = PARAM_TIMEOUT,
			show = false)
	protected Integer timeout;

	/** time interval of reconnection */
	@AnnoParameters(name = PARAM_RECONNECTION_DELAY,
			show = false)
	protected Integer reconnectionDelay;

	/** whether the formats fields are sent or received value in hex strings. **/
	@AnnoParameters(name = PARAM_HEX_FORMAT,
			type = TYPE_PARAM_ON_OFF)
	protected boolean hexFormat;

	/** Whether The confirmation of the preceding operation before proceeding. **/
	@AnnoParameters(name = PARAM_CONFIRM_OPERATION,
			type = TYPE_PARAM_ON_OFF)
	protected boolean confirm;

	/** Whether handle messages when sending. */
	@AnnoParameters(name = PARAM_CONTROL_SEND_DATA,
			type = TYPE_PARAM_ON_OFF)
	protected boolean controlSendData;

	/** SessionID. */
	private String sessionID;

	/** timeout for controlling sent data. */
	@AnnoParameters(name = PARAM_CONTROL_SEND_DATA_TIMEOUT,
			show = false)
	protected Integer controlSendDataTimeout;

	/**
	 * connect timeout.
	 */
	@AnnoParameters(name = PARAM_CONNECT_TIMEOUT)
	protected Integer connectTimeOut;

	/** Processing of flags functionality. */
	@AnnoParameters(name = PARAM_FLAG_FUNCTIONALITY,
			type = TYPE_PARAM_ON_OFF)
	protected boolean flagFunc;

	/**
	 * Defaults to true in the no-argument constructor, unlike the other switches.
	 */
	@AnnoParameters(name = PARAM_AUTO_SEARCH,
			type = TYPE_PARAM_ON_OFF)
	private boolean autoSearch;

	/**
	 * Kept as the raw text from the map; getResponseHexFields turns it into numbers each time it
	 * is called.
	 */
	@AnnoParameters(name = PARAM_RESPONSE_HEX_FIELDS,
			type = TYPE_PARAM_STRING)
	private String responseHexFields;

	/**
	 * No type is given, so fill converts it by the annotation's default type.
	 */
	@AnnoParameters(name = PARAM_CONNECT_TIMEOUT_GUI)
	protected Integer connectTimeOutGui;

	/**
	 * Defaults to false; in the map it is set under the key ANY_DEVICE.
	 */
	@AnnoParameters(name = PARAM_IS_MODE_CDC,
			type = TYPE_PARAM_ON_OFF)
	protected boolean modeCDC;

	/**
	 * The field initializers have already set connection COM, typeDevice TERMINAL, comPort COM1,
	 * baudrate 115200, waitACK 5, waitPacket 45 and readTimeout 60; this body gives every other
	 * field a non-null starting value.
	 */
	public DeviceParameters() {
		ipAddress = new InetSocketAddress("10.35.1.96", 47657);
		ipAddressGUI = null;
		bluetoothName = "";
		responseHexFields = "";
		autoSearch = true;
		hexFormat = true;
		timeout = reconnectionDelay = controlSendDataTimeout
				= connectTimeOut = connectTimeOutGui = 0;
		tripleACK = flagFunc = modeCDC = confirm = controlSendData = false;
		sessionID = "";
	}

	/**
	 * Runs this() for defaults, then copies each field from the source, sessionID included; object
	 * fields such as ipAddress are copied by reference, so both instances point to the same
	 * address object.
	 */
	public DeviceParameters(DeviceParameters deviceParameters) {
		this();
		this.baudrate = deviceParameters.baudrate;
		this.comPort = deviceParameters.comPort;
		this.connection = deviceParameters.connection;
		this.ipAddress = deviceParameters.ipAddress;
		this.readTimeout = deviceParameters.readTimeout;
		this.tripleACK = deviceParameters.tripleACK;
		this.typeDevice = deviceParameters.typeDevice;
		this.waitACK = deviceParameters.waitACK;
		this.waitPacket = deviceParameters.waitPacket;
		this.ipAddressGUI = deviceParameters.ipAddressGUI;
		this.bluetoothName = deviceParameters.bluetoothName;
		this.timeout = deviceParameters.timeout;
		this.reconnectionDelay = deviceParameters.reconnectionDelay;
		this.hexFormat = deviceParameters.hexFormat;
		this.confirm = deviceParameters.confirm;
		this.controlSendData = deviceParameters.controlSendData;
		this.controlSendDataTimeout = deviceParameters.controlSendDataTimeout;
		this.flagFunc = deviceParameters.flagFunc;
		this.responseHexFields = deviceParameters.responseHexFields;
		this.modeCDC = deviceParameters.modeCDC;
		this.connectTimeOut = deviceParameters.connectTimeOut;
		this.autoSearch = deviceParameters.autoSearch;
		this.connectTimeOutGui = deviceParameters.connectTimeOutGui;
		this.sessionID = deviceParameters.sessionID;
	}

	@Override
	public void fill(Map<String, String> map) {
		// A null or empty map leaves every value as it was.
		if (map == null || map.isEmpty()) return;

		// Only fields declared in DeviceParameters are scanned, so a subclass must convert its own
		// fields in its own fill.
		Field[]	fields = DeviceParameters.class.getDeclaredFields();

		for (Field field : fields) {
			// Fields without the annotation, such as sessionID and logger, are never filled from
			// the map.
			if (!field.isAnnotationPresent(AnnoParameters.class)) continue;
			AnnoParameters annoParameters = field.getAnnotation(AnnoParameters.class);
			if (annoParameters == null) continue;

			String value = map.get(annoParameters.name());
			// A missing or empty value keeps the field's current value.
			if (value == null || value.isEmpty()) continue;

			try {
				switch (annoParameters.type()) {
					// For example "30" becomes 30; text like "3s" throws NumberFormatException,
					// which is an IllegalArgumentException, so it is logged below and the field is
					// unchanged.
					case "Integer":
						field.set(this, Integer.valueOf(value));
						break;

					case TYPE_PARAM_STRING:
						field.set(this, value);
						break;

					case TYPE_PARAM_ADDRESS:
						String[] address = value.split(":");
						if (address.length != 2) throw new IllegalArgumentException("Incorrect address format");
						field.set(this, new InetSocketAddress(address[0], Integer.valueOf(address[1]).intValue()));
						break;

					case TYPE_PARAM_ENUM:
						// valueOf matches the exact constant name, so "IP" sets Connection.IP but
						// "ip" fails and is logged.
						if (!field.getType().isEnum()) throw new IllegalArgumentException("Field isn't Enum");
						if (field.getType().equals(Type.class))
							field.set(this, Type.valueOf(value));
						else if (field.getType().equals(Connection.class))
							field.set(this, Connection.valueOf(value));
						else throw new IllegalArgumentException("Unknown Enum type");
						break;

					case TYPE_PARAM_YES_NO:
						field.setBoolean(this, value.equalsIgnoreCase("Yes"));
					// Only "ON" in any letter case gives true; any other non-empty text, such as
					// "OFF" or "1", gives false.
					case TYPE_PARAM_ON_OFF:
						field.setBoolean(this, value.equalsIgnoreCase("ON"));
				}
			} catch (IllegalArgumentException e) {
				// Errors are logged per field and the loop continues, so one bad value does not
				// stop the fields after it.
				logger.e("Parse error. " + annoParameters.name() + " is '" + value + "'.", e);
			} catch (IllegalAccessException e) {
				logger.e(annoParameters.name() + " parse error. ", e);
			}
		}
	}

	@Override
	public String toString() {
		// Builds text such as "connection=COM; comPort=COM1; " from every annotated field in
		// reflection order, which is not guaranteed to match source order.
		StringBuilder sb = new StringBuilder();
		Field[]	fields = DeviceParameters.class.getDeclaredFields();
		for (Field field : fields) {

			try {
				if (field.getAnnotation(AnnoParameters.class) != null) {
					sb.append(field.getName()).append("=").append(field.get(this)).append("; ");
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.e(this.getClass().getName(), e);
			}
		}

		return sb.toString();
	}

	/**
	 * Looks up a field by its map key and returns its value only if the annotation's type is
	 * exactly "Integer". It returns 0 when no such field exists, when the value is null, or when
	 * reflection fails. Only this class's fields are searched, so keys of subclass fields give 0.
	 */
	int getInteger(String name) {
		Field[] fields = DeviceParameters.class.getDeclaredFields();

		for (Field field : fields) {
			try {
				AnnoParameters annoParameters = field.getAnnotation(AnnoParameters.class);
				if (annoParameters == null) continue;
				if (annoParameters.name().equals(name) && annoParameters.type().equals("Integer")) {
					return field.get(this) != null ? (Integer) field.get(this) : 0;
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.e(this.getClass().getName(), e);
			}
		}

		return 0;
	}

	/**
	 * For example n = 3 gives "COM3", because an enum's toString returns its constant name.
	 */
	public void setComPortNumber(int n) {
		comPort = Connection.COM.toString() + String.valueOf(n);
	}

	/**
	 * Hex fields in response message
	 * @return fields as integer
	 */
	public List<Integer> getResponseHexFields() {
		// Returns a new list on each call. For example "1;5;;12" gives [1, 5, 12]: empty parts
		// become -1 and are skipped, as are negative numbers. A non-numeric part such as "a"
		// throws; the error is logged and the list holds only the numbers parsed before it.
		List<Integer> fields = new ArrayList<>();

		try {
			if (!Utils.isNullOrEmpty(responseHexFields)) {
				String[] strArray = responseHexFields.split(";");
				for (String string: strArray) {
					int nField = Utils.isNullOrEmpty(string) ? -1 : Integer.parseInt(string);
					if (nField < 0) continue;
					fields.add(Integer.valueOf(nField));
				}
			}
		} catch (Exception e) {
			logger.e("Error: " + e.getMessage() + ". Field " + PARAM_RESPONSE_HEX_FIELDS + " = " + responseHexFields);
		}

		return fields;
	}
	
	public Integer getBaudrate() {
		return baudrate;
	}
	
	public String getBluetoothName() {
		return bluetoothName;
	}
	
	public String getComPort() {
		return comPort;
	}
	
	public Integer getConnectTimeOut() {
		return connectTimeOut;
	}
	
	public Integer getConnectTimeOutGui() {
		return connectTimeOutGui;
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	public Integer getControlSendDataTimeout() {
		return controlSendDataTimeout;
	}
	
	/**
	 * Never null after construction, because the constructor sets a default address; it can become
	 * null only through setIpAddress.
	 */
	public SocketAddress getIpAddress() {
		return ipAddress;
	}
	
	public SocketAddress getIpAddressGUI() {
		return ipAddressGUI;
	}
	
	public Integer getReadTimeout() {
		return readTimeout;
	}
	
	public Integer getReconnectionDelay() {
		return reconnectionDelay;
	}
	
	/**
	 * sessionID has no annotation, so only this setter and the copy constructor change it.
	 */
	public String getSessionID() {
		return sessionID;
	}
	
	public Integer getTimeout() {
		return timeout;
	}
	
	public Type getTypeDevice() {
		return typeDevice;
	}
	
	public Integer getWaitACK() {
		return waitACK;
	}
	
	public Integer getWaitPacket() {
		return waitPacket;
	}
	
	public boolean isAutoSearch() {
		return autoSearch;
	}
	
	public boolean isConfirm() {
		return confirm;
	}
	
	public boolean isControlSendData() {
		return controlSendData;
	}
	
	public boolean isFlagFunc() {
		return flagFunc;
	}
	
	public boolean isHexFormat() {
		return hexFormat;
	}
	
	public boolean isModeCDC() {
		return modeCDC;
	}
	
	public boolean isTripleACK() {
		return tripleACK;
	}
	
	public void setAutoSearch(boolean autoSearch) {
		this.autoSearch = autoSearch;
	}
	
	public void setBaudrate(Integer baudrate) {
		this.baudrate = baudrate;
	}
	
	public void setBluetoothName(String bluetoothName) {
		this.bluetoothName = bluetoothName;
	}
	
	public void setComPort(String comPort) {
		this.comPort = comPort;
	}
	
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}
	
	public void setConnectTimeOut(Integer connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}
	
	public void setConnectTimeOutGui(Integer connectTimeOutGui) {
		this.connectTimeOutGui = connectTimeOutGui;
	}
	
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	public void setControlSendData(boolean controlSendData) {
		this.controlSendData = controlSendData;
	}
	
	public void setControlSendDataTimeout(Integer controlSendDataTimeout) {
		this.controlSendDataTimeout = controlSendDataTimeout;
	}
	
	public void setFlagFunc(boolean flagFunc) {
		this.flagFunc = flagFunc;
	}
	
	public void setHexFormat(boolean hexFormat) {
		this.hexFormat = hexFormat;
	}
	
	public void setIpAddress(SocketAddress ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public void setIpAddressGUI(SocketAddress ipAddressGUI) {
		this.ipAddressGUI = ipAddressGUI;
	}
	
	/**
	 * The Integer setters accept null. The getters then return null, while getInteger turns the
	 * same null into 0.
	 */
	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	public void setReconnectionDelay(Integer reconnectionDelay) {
		this.reconnectionDelay = reconnectionDelay;
	}
	
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	
	public void setTripleACK(boolean tripleACK) {
		this.tripleACK = tripleACK;
	}
	
	public void setTypeDevice(Type typeDevice) {
		this.typeDevice = typeDevice;
	}
	
	public void setWaitACK(Integer waitACK) {
		this.waitACK = waitACK;
	}
	
	public void setWaitPacket(Integer waitPacket) {
		this.waitPacket = waitPacket;
	}
	
}
