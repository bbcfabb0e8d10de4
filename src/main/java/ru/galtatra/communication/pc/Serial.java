/*
 * Drives a serial-port device through the jssc library behind the IDevice interface. init confirms
 * that the configured port exists and creates its SerialPort, open opens it at fixed line
 * settings, read and write move bytes, and close drains pending output and resets the state. Every
 * call records its outcome in error, with optional text in addErrDescription that
 * getErrorDescription hands out once. Static helpers look for a port whose USB vendor and product
 * ids appear in the tables below, through the Linux sysfs tree or a WMIC query on Windows, and
 * store it in ServiceParameters.
 */
package ru.galtatra.communication.pc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Serial implements IDevice {

    /**
     * Upper bound on one readBytes request, whatever the caller's buffer size or the pending byte
     * count.
     */
    public static final int MAX_INPUT_BUFFER_SIZE = 2048;
    
    private static Log logger = Log.getInstance();
    /**
     * Starts as NO_INIT, so getError reports that state until init runs.
     */
    private ErrorNetwork error = ErrorNetwork.NO_INIT;
    private boolean isInit = false;
    private boolean isOpen = false;
    private SerialPort serial = null;
    private String name = null;
    /**
     * Extra failure text set next to error; getErrorDescription returns it once and then clears
     * it.
     */
    private String addErrDescription;
    /**
     * Regex built from the configured port name in init; checkPort also matches /dev entry names
     * against it.
     */
    private Pattern pattern;

    @Override
    public boolean init(final IParameters parameters) {

        // The first successful call looks the port up; later calls reuse the existing SerialPort
        // and only drain input.
        if (!isInit) {
            if (parameters instanceof DeviceParameters) {
                final String comPort = ((DeviceParameters) parameters).getComPort();

                pattern = Pattern.compile(Utils.createRegexByPortName(comPort));
                final String[] ports = SerialPortList.getPortNames(pattern);

                // The port counts as found only when the first listed name that matches the regex
                // equals the configured name exactly.
                if(ports.length > 0 && ports[0].equals(comPort)) {
                    this.name = comPort;
                    serial = new SerialPort(name);

                    isInit = true;
                    error = ErrorNetwork.OK;
                } else {
                    isInit = false;
                    addErrDescription = "Serial port " + pattern + " not found";
                    error = ErrorNetwork.ERR_INIT_PARAMS;
                }
            } else {
                error = ErrorNetwork.ERR_INIT_PARAMS;
            }
        } else {
            // Repeat calls, except on threads whose names start with local, read and log whatever
            // bytes are pending, discarding them; a failure there sets ERR_OPEN but leaves isInit
            // true.
            if (!Thread.currentThread().getName().startsWith("local")) {
                try {
                    byte[] read = serial.readBytes();
                    if (read != null) {
                        logger.d("!!!! open read " + new String(read));
                    }
                } catch (SerialPortException e) {
                    error = ErrorNetwork.ERR_OPEN;
                    addErrDescription = e.getMessage();
                }
            }
        }
        
        // Both a missing port and parameters of the wrong type give ERR_INIT_PARAMS; only the
        // missing port also sets a description.
        return isInit;
    }

    @Override
    public boolean open() {
        if (!isInit) {
            error = ErrorNetwork.NO_INIT;
        } else if (isOpen) {
            if (serial.isOpened()) {
                error = ErrorNetwork.OK;
            } else {
                isOpen = false;
                error = ErrorNetwork.NO_OPEN;
            }
        } else {
            try {
                if (!serial.isOpened()) {
                    isOpen = serial.openPort();
                    if (isOpen) {
                        logger.d(getClass().getSimpleName() + " method: open");
                        // Line settings are fixed here: 115200 baud, 8 data bits, 1 stop bit, no
                        // parity.
                        serial.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        error = ErrorNetwork.OK;
                        // Reads and logs whatever is already waiting, so stale bytes are not
                        // handed to the first read call.
                        byte[] read = serial.readBytes();
                        if (read != null)
                            logger.d("!!!! open read " + new String(read));
                    } else {
                        error = ErrorNetwork.ERR_OPEN;
                    }
                }
            } catch (SerialPortException e) {
                error = ErrorNetwork.ERR_OPEN;
                addErrDescription = e.getMessage();
            }
        }
    
        return isOpen;
    }

    @Override
    public int read(byte[] data) {
        int bytesRead = -1;
        if (data != null && data.length > 0) {
            byte[] bytes = null;
            if (isOpen()) {
                // Assumes failure until a read returns at least one byte.
                error = ErrorNetwork.ERR_READ;
                try {
                    int read = serial.getInputBufferBytesCount();
                    // Asks for the pending byte count when something is waiting, else for the
                    // whole buffer, never more than data.length, then caps at
                    // MAX_INPUT_BUFFER_SIZE. Example: 10 pending with a 64-byte buffer gives 10;
                    // nothing pending with a 4096-byte buffer gives 4096, capped to 2048.
                    int size = Math.min(data.length, read > 0 ? read : data.length);
                    if (size > MAX_INPUT_BUFFER_SIZE)
                        size = MAX_INPUT_BUFFER_SIZE;
                    // Waits at most 100 ms for size bytes; if they do not all arrive, jssc throws
                    // its timeout exception and nothing is copied.
                    bytes = serial.readBytes(size, 100);
                    error = bytes != null && bytes.length > 0 ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
                    if (error == ErrorNetwork.OK) {
                        // Fills from the start of the caller's buffer; the return value tells how
                        // many bytes are valid.
                        System.arraycopy(bytes, 0,data, 0, bytes.length);
                        bytesRead = bytes.length;
                    }
                } catch (SerialPortTimeoutException e) {
                    error = ErrorNetwork.TIMEOUT;
                } catch (Exception e) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = e.getMessage();
                }
            } else {
                error = ErrorNetwork.NO_OPEN;
            }
            
            if (error == ErrorNetwork.OK && bytes !=null) {
                logger.d(name + " : read", bytes);
            }
        } else {
            // A null or empty buffer returns -1 with ERR_READ without touching the port.
            error = ErrorNetwork.ERR_READ;
        }

        return bytesRead;
    }

    @Override
    public int write(byte[] data) {
        int bytesWritten = -1;
        // A null buffer or a closed port returns -1 and leaves error unchanged.
        if (data != null && isOpen()) {
            try {
                if (serial.writeBytes(data)) {
                    error = ErrorNetwork.OK;
                    bytesWritten = data.length;
                    logger.d(name + " : written", data);
                } else {
                    error = ErrorNetwork.ERR_WRITE;
                }
            } catch (Exception e) {
                error = ErrorNetwork.ERR_WRITE;
                addErrDescription = e.getMessage();
            }
        }
        
        return bytesWritten;
    }

    @Override
    public boolean close() {
        if (serial != null) {
            try {
                if (serial.isOpened()) {
                    // Waits in 100 ms steps until the output buffer is empty, so queued bytes go
                    // out before the port closes.
                    while (serial.getOutputBufferBytesCount() > 0) {
                        Thread.sleep(100);
                    }
                    serial.closePort();
                }
            } catch (Exception e) {
                error = ErrorNetwork.ERR_CLOSE;
                addErrDescription = e.getMessage();
            } finally {
                // Both flags reset even when closing throws, so reuse must start again with init,
                // which creates a new SerialPort.
                isOpen = false;
                isInit = false;
            }
        }
        
        // Returns true once the flags are reset, even when closePort threw; getError then holds
        // ERR_CLOSE.
        return !isOpen;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ErrorNetwork getError() {
        return error;
    }

    @Override
    public String getErrorDescription() {
        // Prefixes the stored text with ". " so it can be appended to another message; gives an
        // empty string when nothing is stored.
        final StringBuilder desc = new StringBuilder();

        if (addErrDescription != null) {
            desc.append(". ").append(addErrDescription);
            addErrDescription = null;
        }

        return desc.toString();
    }

    @Override
    public boolean checkDevice() {
        try {
            // Pauses 100 ms before every check, which throttles callers that poll this method in a
            // loop.
            Thread.sleep(100);
            if (serial == null || !serial.isOpened()) {
                return false;
            }
            // Reading both buffer counts probes the open port; a SerialPortException, an interrupt
            // or a negative count all end in false.
            if (serial.getOutputBufferBytesCount() >= 0 && serial.getInputBufferBytesCount() >= 0) {
                return true;
            }
        } catch (SerialPortException e) {
            logger.e("Serial checkDevice Error checkDevice SerialPortException", e);
        } catch (InterruptedException e) {
            logger.e("Serial checkDevice Error checkDevice InterruptedException", e);
        }

        logger.e("checkDevice");
        return false;
    }

    @Override
    public boolean isClosed() {
        return !isOpen;
    }

    @Override
    public boolean isInit() {
        return isInit;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Walks each entry under /sys/bus/usb/devices whose vendor and product ids are in the tables,
     * then its interface subdirectories, for an entry named like a serial port that jssc lists,
     * either directly or under tty. The first match sets the COM port on parameters and stops the
     * search; with no match parameters stay unchanged.
     */
    public static void searchCOMPortLinux(final ServiceParameters parameters) {
        final String[] linuxPortNames = SerialPortList.getPortNames();

        final List<String> linuxPortNameList = new ArrayList<>(linuxPortNames.length);
        Collections.addAll(linuxPortNameList, linuxPortNames);

        final File usbPathDir = new File("/sys/bus/usb/devices");
        for (final File usbDevFile : usbPathDir.listFiles()) {
            // Entries lacking either id file are skipped.
            final String idVendorStr = Utils.readOneLine(new File(usbDevFile, "idVendor"));
            final String idProductStr = Utils.readOneLine(new File(usbDevFile, "idProduct"));

            if (idVendorStr == null || idProductStr == null) {
                continue;
            }

            int idVendor = 0;
            int idProduct = 0;
            try {
                idVendor = Integer.parseInt(idVendorStr, 16);
                idProduct = Integer.parseInt(idProductStr, 16);
            } catch (final NumberFormatException ignored) {
                idVendor = 0;
            }

            // Any known vendor paired with any product id from either table passes; the tables are
            // not tied to their own vendor.
            if (((VERIFONE_VID == idVendor) || (PAX_VID == idVendor))
                    && (VerifonePID.contains(idProduct) || PaxPID.contains(idProduct))) {

                final String usbDeviceDirName = usbDevFile.getName();
                for (final File deviceDir : usbDevFile.listFiles()) {
                    // Interface directories carry the device directory's name as a prefix, as 1-2
                    // and 1-2:1.0 do in sysfs, which the contains check relies on.
                    if (deviceDir.isDirectory() && deviceDir.getName().contains(usbDeviceDirName)) {
                        for (final String portName : linuxPortNameList) {
                            final File portNameFile = new File(portName);
                            final String portNameStr = portNameFile.getName();

                            final File ttyDeviceDir = new File(deviceDir, "tty");
                            final File portNameFileInDevice = new File(deviceDir, portNameStr);
                            final File portNameFileInTtyDevice = new File(ttyDeviceDir, portNameStr);

                            // A port matches when its file name, e.g. ttyACM0 from /dev/ttyACM0,
                            // exists in the interface directory itself or in its tty subdirectory.
                            if (!portNameFileInDevice.exists() && !portNameFileInTtyDevice.exists()) {
                                continue;
                            }

                            parameters.setComPort(portName);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a WMIC query for Plug and Play entities whose caption holds "(COM" and whose
     * manufacturer matches either pattern, then stores the first COM number from the output. It
     * runs only for a COM connection.
     */
    private static void searchCOMPortWindows(final ServiceParameters parameters) {
        if (parameters == null || parameters.getConnection() != DeviceParameters.Connection.COM) {
            return;
        }
        final List<String> cmd = new ArrayList<>();
        cmd.add(0, "WMIC");
        cmd.add("Path");
        cmd.add("Win32_PnPEntity");
        cmd.add("where");
        cmd.add("Caption like '%(COM%' AND (Manufacturer like '%veri%' OR Manufacturer like '%pax%')");
        cmd.add("get");
        cmd.add("Name");

        final ProcessBuilder builder = new ProcessBuilder(cmd);
        try {
            final Process process = builder.start();
            // Closes the child's standard input up front, so the tool cannot block waiting on it.
            process.getOutputStream().close();
            try (final BufferedInputStream inFromOutput = new BufferedInputStream(process.getInputStream())) {
                try (final BufferedInputStream inFromError = new BufferedInputStream(process.getErrorStream())) {
                    // Waits for the process to exit before reading, and reads output only when the
                    // error stream is empty.
                    process.waitFor();
                    boolean isError = inFromError.read() != -1;
                    if (!isError) {
                        // After exit, available() sizes the buffer to the bytes already buffered,
                        // and one read takes them.
                        byte[] bytes = new byte[inFromOutput.available()];
                        int read = inFromOutput.read(bytes);
                        if (read > 0) {
                            String rStr = new String(bytes, StandardCharsets.UTF_8);
                            final String firstSearchStr = "(COM";
                            int start = rStr.indexOf(firstSearchStr);
                            start += firstSearchStr.length();
                            int end = start;

                            // Example: output containing "Device (COM7)" starts just after "(COM",
                            // collects the digit 7 and stores port number 7.
                            while (end < rStr.length() && Character.isDigit(rStr.charAt(end))){
                                end++;
                            }
                            if (end > start) {
                                String comPortNumber = rStr.substring(start, end);
                                int number = Integer.parseInt(comPortNumber);
                                parameters.setComPortNumber(number);
                            }
                        }
                    }

                }
            }

        } catch (IOException | NullPointerException | IndexOutOfBoundsException | SecurityException | InterruptedException e) {
            System.out.println(e.getMessage());
        }

    }
    /**
     * Dispatches the port search by operating system: Android does nothing, and any other unlisted
     * system throws FileNotFoundException.
     */
    public static void searchCOMPort(final ServiceParameters parameters) throws FileNotFoundException {
        final Utils.OSType ostype = Utils.getOSType();


        switch (ostype) {
            case WINDOWS:
                searchCOMPortWindows(parameters);
                break;

            case LINUX:
                searchCOMPortLinux(parameters);
                break;

            case ANDROID:
                break;

            default:
                throw new FileNotFoundException("No extended serial on " + ostype.name());
        }


    }

    /**
     * Vendor ids compared with the sysfs idVendor values, which are parsed as hexadecimal.
     */
    private static final int VERIFONE_VID = 0x11CA;
    private static final int PAX_VID = 0x1234;

    /**
     * Product-id table; contains does a linear scan over its constants.
     */
    private enum PaxPID {
        ALL_PAX(0x0101);

        private final int value;
        PaxPID(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(final int value) {
            for (final PaxPID pid : PaxPID.values()) {
                if (pid.getValue() == value) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Second product-id table; a product id from either table is accepted for either vendor.
     */
    private enum VerifonePID {
        VxUART_680(0x0217),
        VxUART_520(0x0218),
        VxUART_820(0x0219),
        VxUART_805(0x0220),
        VxUART_825(0x0221),
        VxUART_52G(0x0222),
        VxUART_68C(0x0223),
        VxUART_68B(0x0225),
        VxUART_68W(0x0226),
        VxUART_52S(0x0227),
        VxUART_820D(0x0228),
        VxUART_805D(0x0229),
        VxUART_675(0x022A),
        VxUART_68G(0x022B),
        VxUART_67G(0x022C),
        VxUART_6903G(0x022D),
        VxUART_685(0x022E),
        VxUART_V200t_Composite(0xAAAA),
        VxUART_V200t_Serial(0x0300);

        private final int value;
        VerifonePID(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(final int value) {
            for (final VerifonePID pid : VerifonePID.values()) {
                if (pid.getValue() == value) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns true at the first /dev entry whose name the engine's pattern finds a match in; false
     * when /dev is missing, the pattern is null or nothing matches.
     */
    private static boolean checkPort(final Serial engine, final String port) {
        boolean bPortOK = false;

        File dir = new File("/dev/");

        if (dir.exists() && dir.isDirectory()) {

            File[] listFiles = dir.listFiles();

            int iFilesListLength = listFiles.length;
            if (iFilesListLength > 0) {
                for (File file : listFiles) {
                    String fileName = file.getName();

                    // only device nodes (neither directories nor regular files) are port candidates
                    if (!file.isDirectory() && !file.isFile()) {
                        if (engine.pattern != null) {
                            Matcher matcher = engine.pattern.matcher(fileName);
                            if (matcher.find()) {
                                bPortOK = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return bPortOK;
    }
}
