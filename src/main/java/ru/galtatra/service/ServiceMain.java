package ru.galtatra.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.threads.FileWatcher;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

/**
 * Класс главного объекта сервиса. Содержит методы запуска, остановки и
 * управления сервисом
 * 
 *
 */
public class ServiceMain {
	public static final String Version = "2.0.15.4";

	public static final String DRIVER_VERSION = "DriverVersion";
	public static final String FRIENDLY_NAME = "FriendlyName";
	public static final String MANUFACTURER = "Manufacturer";

	private static File configFile = new File("connector.xml");
	/**
	 * Программные настройки сервера, полученные из файла настроечных
	 * данных(конфигурационного).
	 * 
	 * @see connector.xml
	 */
	private static ServiceParameters parameters = null;
	private static Log logger = Log.getInstance();
	private static AtomicBoolean restart = new AtomicBoolean(false);

	/**
	 * Runs stop on JVM exit; any exception from it only reaches stderr.
	 */
	private static Thread hookThread = new Thread() {
		@Override
		public void run() {
			Thread.currentThread().setName("shutdown-" + Thread.currentThread().getId());
			try {
				ServiceMain.stop(null);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	};

	private static FileWatcher fileWatcher;

	private static Scheduler scheduler;

	private static Map<Integer, String> driversInfo = new ConcurrentHashMap<>();
	/**
	 * WMIC query template for all COM-port drivers. Element 4 is the WHERE filter that
	 * getCOMPortDriverInfo replaces per port, so its position must not change.
	 */
	final static List<String> allCOMPorts = Arrays.asList("WMIC", "path", "Win32_PnPSignedDriver", "where",
			"\"FriendlyName like '%(COM%'\"", "get", "DriverVersion,Manufacturer,FriendlyName", "/value");

	/**
	 * Точка входа в сервис
	 * 
	 * @param args параметры запуска сервиса: '--version' - версия сервиса
	 */
	public static void main(String[] args) {

		// --version prints the version and returns before any config, hook or server is set up.
		for (String arg : args) {
			if (arg.equalsIgnoreCase("--version")) {
				version();
				logger.close();
				return;
			}
		}

		String sourcePath = Utils.getConfigFolder();
		System.out.println("Search " + ServiceMain.configFile + " in " + Utils.getConfigFolder());
		if (sourcePath != null) {
			File sourceFolder = new File(sourcePath);
			try {
				// listFiles returns null for a missing or non-directory path, caught below. Names
				// match case-insensitively and the last match wins; with no match the relative
				// "connector.xml" is kept.
				for (File file : sourceFolder.listFiles()) {
					if (file.getName().equalsIgnoreCase(ServiceMain.configFile.getName())) {
						ServiceMain.configFile = file;
						System.out.println(ServiceMain.configFile + " exists!");
					}
				}
			} catch (NullPointerException e) {
				System.out.println(sourceFolder + " doesn't exist!");
			}
		}

		// Registered before start, so a JVM exit at any later point still runs stop.
		Runtime.getRuntime().addShutdownHook(hookThread);
		scheduler = Scheduler.startScheduler();
		start(args);
		ServiceHttpNanoServer server = ServiceHttpNanoServer.getInstance();
		if (server != null && server.isCancelled()) {
			stop(null);
		}
		// Keeps the main thread alive, polling once a second, while the server runs or a restart
		// is in progress.
		while (!server.isStopped() || restart.get()){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println(e.getMessage());
				stop(null);
			}
		}
	}

	/**
	 * Чтение программных настроек из файла конфигурации
	 * 
	 * @param params сюда возвращаются считанные настройки
	 * @see IParameters
	 */
	private static void readConfig(final IParameters params) {
		readConfig(params, ServiceMain.configFile);
	}

	private static void readConfig(final IParameters params, final File file) {
		// A missing or unreadable file is only logged, and params keep their defaults.
		try (FileInputStream fis = new FileInputStream(file)) {
			params.fill(new Config(fis).getParams());
		} catch (IOException e) {
			logger.e("Default config" + System.lineSeparator() + e.getMessage());
		}
	}

	/**
	 * Получение программных настроек
	 * 
	 * @return программные настройки
	 * @see ServiceParameters
	 */
	public static ServiceParameters getParameters() {
		// Callers get a new ServiceParameters built from the current settings, not the shared
		// instance.
		return new ServiceParameters(parameters);
	}
	
	/**
	 * Чтение программных настроек из файла конфигурации для конкретной платежной системы
	 * 
	 * @param params сюда возвращаются считанные настройки
	 * @see IParameters
	 * @return true, если файл конфигурации найден и прочитан
	 */
	public static boolean readConfig(final IParameters params, String systemType) {
		if (!Utils.isNullOrEmpty(systemType)) {
			// Strips control characters and spaces, e.g. "VISA\r\n" becomes "VISA"; the file
			// looked up is <config folder>/VISA/connector.xml.
			systemType = systemType.replaceAll("\\p{C}", "").trim();
			File newConfigFile = new File(ServiceMain.configFile.getParentFile(), systemType + File.separator + ServiceMain.configFile.getName());
			if (newConfigFile.exists()) {
				readConfig(params, newConfigFile);
				return true;
			}
		}
		return false;
	}

	/**
	 * Запуск сервиса
	 * 
	 * @param args параметры запуска сервиса
	 * @throws Exception возможные исключения при запуске сервиса
	 */
	public static void serviceStartServer(final String[] args) throws Exception {
		main(args);
	}

	/**
	 * Остановка обработки
	 * 
	 * @param args не используются
	 * @throws Exception failure details, if occured
	 * @see #serviceStartServer
	 */
	public static void serviceStopServer(final String[] args) throws Exception {
		logger.e("serviceStopServer");
		stop(args);
	}

	/**
	 * Остановка обработки
	 */
	private static void stop(String[] args) {
		// Removes the hook so a later JVM exit does not run stop a second time; the hook itself
		// cannot be removed while the JVM shuts down.
		if (Thread.currentThread() != hookThread) {
			Runtime.getRuntime().removeShutdownHook(hookThread);
		}
		ServiceHttpNanoServer.getInstance();
		if (fileWatcher != null) {
			fileWatcher.stopThread();
			fileWatcher = null;
		}
		logger.e("ServiceHttpServer.stop");
		ServiceHttpNanoServer.stop();
		System.out.println("stop");
		logger.close();
	}

	/**
	 * Запуск обработки
	 */
	public static void start(String[] args) {
		if (args != null) {
			for (String arg : args) {
				System.out.println(arg + " ");
			}
			if (args.length > 0) {
				System.out.println();
			}
			System.out.println(ServiceMain.class.getName());
		}
		try {
			// Fresh parameters on every start, so a restart rereads the config file.
			parameters = new ServiceParameters();
			readConfig(parameters);
			// Logger settings come from the config before any further log lines are written.
			logger.setLogLevel(parameters.getLogType());
			logger.setLogPath(parameters.getLogPath());
			logger.setLogClearTime(parameters.getLogClearTime());
			logger.i("JVM version: " + System.getProperty("java.version"));

			ServiceHttpNanoServer.getInstance();
			if (ServiceHttpNanoServer.setConfig(parameters)) {
				ServiceHttpNanoServer.start(parameters);
			}
			if (parameters.getConfigWatcher()) {
				fileWatcher = new FileWatcher(configFile);
				fileWatcher.start();
				logger.v("Config file watcher");
			}
			// A null port starts background collection for all ports and does not wait for it.
			getCOMPortDriverInfo(null);
		} catch (IllegalArgumentException e) {
			logger.e("logger exception", e);
		}
	}

	/**
	 * Перезапуск сервиса
	 * 
	 * @param args аргументы для сервиса
	 */
	public static void restart(String[] args) {
		// Set before stop so the main loop does not exit while the server is down.
		ServiceMain.restart.set(true);
		stop(args);
		Log.restart();
		// stop removed the hook; a JVM exit after the restart must still run stop.
		Runtime.getRuntime().addShutdownHook(hookThread);
		start(args);
		ServiceMain.restart.set(false);
	}

	/**
	 * версия сервиса для запуска "--version"
	 */
	public static void version() {
		System.out.println("Service version " + Version);
	}

	/**
	 * Перезапуск планировщика
	 */
	public static void updateScheduler() {
		if (scheduler != null) {
			scheduler.cancel();
		}
		scheduler = Scheduler.startScheduler();
	}

	/**
	 * Асинхронно запускает процесс и передает в consumer найденные сведения о
	 * драйверах COM-портов (номер порта - производитель и версия драйвера)
	 */
	private static CompletableFuture<Void> runProcessAsync(ProcessBuilder processBuilder,
			Consumer<Map<Integer, String>> consumer) {
		// A null consumer returns null and starts no process.
		if (consumer != null) {
			return CompletableFuture.runAsync(() -> {
				Process process = null;
				try {
					process = processBuilder.start();
					process.getOutputStream().close();
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(process.getInputStream(), Charset.forName("866")))) {
						Map<String, String> infoMap = new HashMap<String, String>();
						String line;
						while ((line = reader.readLine()) != null) {
							if (line.contains("=")) {
								String[] parts = line.split("=", 2);
								if (parts.length == 2)
									infoMap.put(parts[0].trim(), parts[1].trim());
							}
							// With /value, WMIC prints key=value lines per device. Once all three
							// keys are seen, one record is complete; e.g. FriendlyName "USB Serial
							// Port (COM12)" gives port 12.
							if (infoMap.get(MANUFACTURER) != null && infoMap.get(DRIVER_VERSION) != null
									&& infoMap.get(FRIENDLY_NAME) != null) {
								String friendlyName = infoMap.get(FRIENDLY_NAME);
								int startIndex = friendlyName.indexOf("(COM") + "(COM".length();
								int endIndex = startIndex;
								while (endIndex < friendlyName.length()
										&& Character.isDigit(friendlyName.charAt(endIndex))) {
									endIndex++;
								}
								// A name with no digits after "(COM" is skipped, but its keys are
								// still cleared.
								if (endIndex > startIndex) {
									int number = Integer.parseInt(friendlyName.substring(startIndex, endIndex));
									Map<Integer, String> map = new HashMap<Integer, String>();
									map.put(number, infoMap.get(MANUFACTURER) + " " + infoMap.get(DRIVER_VERSION));
									logger.v("Found COM" + number + " - " + infoMap.get(MANUFACTURER) + " "
											+ infoMap.get(DRIVER_VERSION));
									consumer.accept(map);
								}
								infoMap.clear();
							}
						}
						process.waitFor();
					}
				} catch (Exception e) {
					logger.e("Process for get COM port driver info " + e.getMessage());
					// On failure the consumer receives null.
					consumer.accept(null);
				} finally {
					if (process != null) {
						process.destroy();
					}
				}
			});
		} else {
			return null;
		}
	}

	/**
	 * Получение сведений о драйвере COM-порта. При portName == null запускается
	 * асинхронный сбор сведений обо всех COM-портах.
	 */
	public static String getCOMPortDriverInfo(String portName) {

		String result = "";

		// Outside Windows the result is always "".
		if (Utils.getOSType() == Utils.OSType.WINDOWS) {
			try {
				List<String> listCommand = ServiceMain.allCOMPorts;
				if (portName != null) {
					// Only names like "COM3" (any case) are accepted; others return "" without
					// starting a process.
					if (!portName.matches("(?i)COM\\d+")) {
						return "";
					}
					String driver = driversInfo.get(Integer.parseInt(portName.substring("COM".length())));
					if (driver != null) {
						return driver;
					} else {
						listCommand = new ArrayList<String>(ServiceMain.allCOMPorts);
						// Narrows the filter to this port, e.g. "%(COM3)".
						listCommand.set(4, "\"FriendlyName like '%(" + portName + ")'\"");
					}
				}
				ProcessBuilder processBuilder = new ProcessBuilder(listCommand).redirectErrorStream(true);
				CompletableFuture<Void> future = runProcessAsync(processBuilder,
						map -> driversInfo.putAll(map));
				if (future != null && portName != null) {
					// A single-port query blocks until the process is done; the all-ports call
					// returns "" at once.
					future.get();
					String driver = driversInfo.get(Integer.parseInt(portName.substring("COM".length())));
					if (driver != null) {
						result = driver;
					}
				}
			} catch (Exception e) {
				logger.e("Get COM port driver info " + e.getMessage());
			}
		}

		return result;
	}
}
