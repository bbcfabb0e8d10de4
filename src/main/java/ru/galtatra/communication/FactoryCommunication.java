/*
 * Shares one communication channel per terminal port or address across the program, through a
 * single instance. getCommunication builds a string key from the device parameters, creates and
 * caches the channel for that key on first use, and initializes it when it is not yet initialized.
 * A second map links terminal IDs to the channels they use. freeOpenedCommunications closes every
 * cached channel and empties both maps, so the next getCommunication call builds new channels.
 */
package ru.galtatra.communication;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.galtatra.communication.android.Bluetooth;
import ru.galtatra.communication.android.USBFactory;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Хранит по одному каналу связи на порт или адрес терминала
 */
public class FactoryCommunication {

    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static final FactoryCommunication instance = new FactoryCommunication();

    private static final Log logger = Log.getInstance();

    /**
     * Keyed by getKey, so two parameter objects with the same connection type and port or address
     * share one channel.
     */
    private final Map<String, IDevice> communications = new ConcurrentHashMap<>();

    /**
     * Filled only by setTerminalID and emptied only by freeOpenedCommunications.
     */
    private final Map<String, IDevice> terminals = new ConcurrentHashMap<>();

    private FactoryCommunication() {
    }

    public static FactoryCommunication getInstance() {
        return instance;
    }

    /**
     * Канал связи по настройкам подключения, инициализированный ими
     *
     * @return канал, или null для настроек не устройства
     */
    public synchronized IDevice getCommunication(IParameters parameters) {
        // Parameters that are not DeviceParameters, null included, get no channel.
        if (!(parameters instanceof DeviceParameters)) {
            return null;
        }
        DeviceParameters deviceParameters = (DeviceParameters) parameters;
        String key = getKey(deviceParameters);
        IDevice device = communications.get(key);
        // A null from the factory is not cached, so the next call tries to create the channel
        // again.
        if (device == null) {
            device = createCommunication(deviceParameters);
            if (device == null) {
                return null;
            }
            communications.put(key, device);
        }
        // A failed init is only logged and the device is still returned, so callers must check
        // isInit or the error themselves.
        if (!device.isInit() && !device.init(deviceParameters)) {
            logger.e("Init " + key + " " + device.getError() + device.getErrorDescription());
        }
        return device;
    }

    private static String getKey(DeviceParameters parameters) {
        // For example, COM port 3 gives the key "COM 3"; every connection type other than COM and
        // BT uses the IP address form.
        switch (parameters.getConnection()) {
            case COM:
                return "COM " + parameters.getComPort();
            case BT:
                return "BT " + parameters.getBluetoothName();
            default:
                return "IP " + parameters.getIpAddress();
        }
    }

    private static IDevice createCommunication(DeviceParameters parameters) {
        // The Android check comes first, so on Android every connection type goes to the Android
        // channel classes.
        if (Utils.getOSType() == Utils.OSType.ANDROID) {
            return createAndroidCommunication(parameters);
        }
        if (parameters.getConnection() == DeviceParameters.Connection.COM) {
            return new Serial();
        }
        if (parameters.getConnection() == DeviceParameters.Connection.BT) {
            // Outside Android a Bluetooth connection fails here with an exception rather than a
            // null result.
            throw new IllegalArgumentException("Bluetooth is supported on Android only");
        }
        return new TcpClient();
    }

    /**
     * COM на Android - терминал на USB
     */
    private static IDevice createAndroidCommunication(DeviceParameters parameters) {
        switch (parameters.getConnection()) {
            case COM:
                // On Android a COM setting means a USB terminal; the CDC mode flag from the
                // parameters is passed on.
                return USBFactory.getCommunication(AndroidContextProvider.getInstance().getContext(), null, parameters.isModeCDC());
            case BT:
                return new Bluetooth(parameters.getBluetoothName());
            default:
                // The address must be an InetSocketAddress, otherwise this cast throws
                // ClassCastException.
                InetSocketAddress address = (InetSocketAddress) parameters.getIpAddress();
                return new ru.galtatra.communication.android.TcpClient(address.getHostString(), address.getPort());
        }
    }

    /**
     * Запоминает канал, через который работает терминал tid
     */
    public void setTerminalID(String tid, IDevice device) {
        // An empty ID or a null device is ignored, and a repeated ID replaces the earlier channel.
        if (!Utils.isNullOrEmpty(tid) && device != null) {
            terminals.put(tid, device);
        }
    }

    public IDevice getTerminalByID(String tid) {
        return Utils.isNullOrEmpty(tid) ? null : terminals.get(tid);
    }

    /**
     * Закрывает и забывает все каналы
     */
    public synchronized void freeOpenedCommunications() {
        // Only channels that are initialized or open are closed.
        for (IDevice device : communications.values()) {
            if (device.isInit() || device.isOpen()) {
                device.close();
            }
        }
        // Both maps are cleared even for channels that were not closed.
        communications.clear();
        terminals.clear();
    }
}
