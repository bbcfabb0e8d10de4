/*
 * Adds logging, server port and config-watcher settings to the device settings. fill first runs
 * the base fill for the inherited fields, then applies the same reflective conversion to the
 * fields declared here, with LogLevel added to the enum cases. toString appends this class's
 * annotated fields after the base text. Defaults come from the base constructor, then from this
 * class's constructor.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

import ru.galtatra.util.logging.Log;

/**
 * class containing all parameters of EPS
 * 
 */
public class ServiceParameters extends DeviceParameters
{
	/**
	 * Map keys read by fill through the annotation names on the fields below.
	 */
	public static final String PARAM_LOG_TYPE = "LOG_TYPE";
	public static final String PARAM_LOG_PATH = "LOG_PATH";
	public static final String PARAM_LOG_CLEARTIME = "LOG_CLEARTIME";
	public static final String PARAM_SERVERPORT = "SERVERPORT";
	public static final String PARAM_CONFIG_WATCHER = "CONFIG_WATCHER";

	private static Log logger = Log.getInstance();
	private static final String LOG_TAG = "ServiceParameters";

	/**
	 * No initializer, so it starts false; being private and without a setter, it changes only
	 * through fill or the copy constructor.
	 */
	@AnnoParameters(name = PARAM_CONFIG_WATCHER,
			type = TYPE_PARAM_ON_OFF)
	private boolean configWatcher;
	
	/** log level */
	@AnnoParameters(name = PARAM_LOG_TYPE,
			type = TYPE_PARAM_ENUM)
	private Log.LogLevel logType;

	/** Path the to logs. */
	@AnnoParameters(name = PARAM_LOG_PATH,
			show = false,
			type = TYPE_PARAM_STRING)
	private String logPath;

	/** Interval between deleting logs. */
	@AnnoParameters(name = PARAM_LOG_CLEARTIME)
	private Integer logClearTime;
	/** Port for connection of new client*/
	@AnnoParameters(name = PARAM_SERVERPORT)
	private Integer serverPort;

	/**
	 * Defaults: DEBUG log level, empty log path, clear time 30 and server port 9015; the base
	 * constructor has already set all device defaults.
	 */
	public ServiceParameters(){
		super();
		logType = Log.LogLevel.DEBUG;
		logPath = "";
		logClearTime = 30;
		serverPort = 9015;
	}

	public ServiceParameters(ServiceParameters serviceParameters) {
		// The base copy constructor copies all device fields; this constructor then copies the
		// service fields.
		super(serviceParameters);
		this.logClearTime = serviceParameters.logClearTime;
		this.logType = serviceParameters.logType;
		this.logPath = serviceParameters.logPath;
		this.logClearTime = serviceParameters.logClearTime;
		this.serverPort = serviceParameters.serverPort;
		this.configWatcher = serviceParameters.configWatcher;
	}

	@Override
	public void fill(Map<String, String> map) {
		// The early return comes before super.fill, so a null or empty map changes nothing in
		// either class.
		if (map == null || map.isEmpty()) return;

		// The base fill reflects only on DeviceParameters fields, so this call covers the
		// inherited settings and the loop below covers this class's own fields.
		super.fill(map);
		Field[]	fields = ServiceParameters.class.getDeclaredFields();

		for (Field field : fields) {
			if (!field.isAnnotationPresent(AnnoParameters.class)) continue;
			AnnoParameters annoParameters = field.getAnnotation(AnnoParameters.class);
			if (annoParameters == null) continue;

			String value = map.get(annoParameters.name());
			if (value == null || value.isEmpty()) continue;

			try {
				switch (annoParameters.type()) {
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

					// The log level must match a constant name exactly, for example "DEBUG".
					case TYPE_PARAM_ENUM:
						if (!field.getType().isEnum()) throw new IllegalArgumentException("Field isn't Enum");
						if (field.getType().equals(Type.class))
							field.set(this, Type.valueOf(value));
						else if (field.getType().equals(Connection.class))
							field.set(this, Connection.valueOf(value));
						else if (field.getType().equals(Log.LogLevel.class))
							field.set(this, Log.LogLevel.valueOf(value));
						else throw new IllegalArgumentException("Unknown Enum type");
						break;

					case TYPE_PARAM_YES_NO:
						field.setBoolean(this, value.equals("Yes"));
					case TYPE_PARAM_ON_OFF:
						// "ON" in any letter case gives true; any other non-empty text gives
						// false.
						field.setBoolean(this, value.equalsIgnoreCase("ON"));
				}
			} catch (IllegalArgumentException e) {
				logger.e("Parse error. " + annoParameters.name() + " is '" + value + "'.", e);
			} catch (IllegalAccessException e) {
				logger.e(annoParameters.name() + " parse error. ", e);
			}
		}
	}

	@Override
	public String toString() {
		// Starts from the base text, so the output lists device fields first and then service
		// fields.
		StringBuilder sb = new StringBuilder(super.toString());
		Field[]	fields = ServiceParameters.class.getDeclaredFields();
		for (Field field : fields) {

			try {
				if (field.getAnnotation(AnnoParameters.class) != null) {
					sb.append(field.getName() + "=" + field.get(this) + "; ");
				}
			} catch (IllegalArgumentException e) {
				logger.e(this.getClass().getName(), e);
			} catch (IllegalAccessException e) {
				logger.e(this.getClass().getName(), e);
			}
		}

		return sb.toString();
	}

	/**
	 * Reports the CONFIG_WATCHER switch as filled from the map or copied; false unless set.
	 */
	public boolean getConfigWatcher() {
		return configWatcher;
	}
	
	public Integer getLogClearTime() {
		return logClearTime;
	}
	
	public String getLogPath() {
		return logPath;
	}
	
	public Log.LogLevel getLogType() {
		return logType;
	}
	
	public Integer getServerPort() {
		return serverPort;
	}
	
	public void setLogClearTime(Integer logClearTime) {
		this.logClearTime = logClearTime;
	}
	
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	public void setLogType(Log.LogLevel logType) {
		this.logType = logType;
	}
	
	public void setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
	}
	
}
