/*
 * Picks the connection class for a USB device from its vendor and product IDs, building either
 * USBPax or USBDeviceComm with a label. The checks run in a fixed order: verifoneVID with the
 * VerifonePID table, paxVID or paxVIDExt with the PaxPID table, the three paxAndroid vendor IDs
 * with a product-ID mask rule, the vendor-to-product mapping in DEVICE_STORAGE, and last a plain
 * CDC connection allowed by isModeCDC. getCommunication applies this order either to every
 * attached device or to one given device; the two paths differ in permission handling and in when
 * an unknown device is accepted.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.android.vidpid.DeviceInfo;
import ru.galtatra.communication.android.vidpid.DeviceStorage;
import ru.galtatra.util.logging.Log;

/**
 * Рабочий класс. Он определяет устройство. И в зависимости от вендора и продукта, создает экземпляр класса
 */

public class USBFactory {
    /**
     * Vendor IDs compared with getVendorId(): paxVID and paxVIDExt pair with the PaxPID table, the
     * three paxAndroid IDs with the product-ID mask rule, and verifoneVID with the VerifonePID
     * table.
     */
    private final static int paxVID = 0x1234;
    private final static int paxVIDExt = 0x327;
    private final static int paxAndroidVID = 0x2FB8;
    private final static int paxAndroidVIDExt3 = 0x1A86;
    private final static int paxAndroidVIDExt4 = 0x2fb;
    private final static int verifoneVID = 0x11ca;
    private static Log logger = Log.getInstance();

    /**
     * Shared singleton that holds extra vendor/product pairs and their DeviceInfo records; every
     * call of getCommunication reads this same store.
     */
    public static DeviceStorage DEVICE_STORAGE = DeviceStorage.getInstance();

    /**
     * Private constructor, because the class is used only through its static method.
     */
    private USBFactory() {
    }

    /**
     * With a null usbDevice, scans all attached devices in the device map's iteration order, and
     * most matches stop the scan. With a given device, classifies only that one. Returns null when
     * nothing matches. Unknown devices get a CDC connection only when isModeCDC is true.
     */
    public static IDevice getCommunication(Context context, UsbDevice usbDevice, boolean isModeCDC) {
        USBCommunication result = null;
        // Read once per call; it maps a vendor ID to the set of product IDs known for it.
        Map<Integer, Set<Integer>> vidPidMapping = DEVICE_STORAGE.getVidPidMapping();
        if (usbDevice == null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            logger.d("count USB device = " + usbManager.getDeviceList().size());


            for (UsbDevice usbDeviceFind : usbManager.getDeviceList().values()) {
                logger.v(usbDeviceFind.toString());
                // This is the only branch where permission is checked and the device is probed
                // before a connection object is built.
                if (verifoneVID == usbDeviceFind.getVendorId() && VerifonePID.contains(usbDeviceFind.getProductId())) {

                    // A missing permission triggers the system request and skips the device for
                    // this call; the grant is asynchronous, so only a later call can pick this
                    // device up once permission is granted.
                    if (!usbManager.hasPermission(usbDeviceFind)) {
                        String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                                context,
                                0,
                                new Intent(ACTION_USB_PERMISSION),
                                PendingIntent.FLAG_IMMUTABLE);
                        logger.i("USBFactory: " + " Request permission for USB device");
                        usbManager.requestPermission(usbDeviceFind, mPermissionIntent);
                        continue;
                    }

                    // The connection is only a probe and is closed at once. While permission is
                    // still pending, or if openDevice returns null, this device is skipped and the
                    // scan goes on.
                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDeviceFind);
                    if (usbDeviceConnection != null) {
                        usbDeviceConnection.close();
                        result = new USBDeviceComm("USB Verifone ", context, usbDeviceFind);
                        logger.d("Find USB VeriFone adapter " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                        break;
                    }else
                    logger.d("usbDeviceConnection = null");
                } else if ((paxVID == usbDeviceFind.getVendorId() || paxVIDExt == usbDeviceFind.getVendorId()) && PaxPID.contains(usbDeviceFind.getProductId())) {

                    // No permission check or probe here; the USBPax object is built at once and
                    // the scan stops.
                    result = new USBPax(context, usbDeviceFind);
                    logger.d("Find USB PAX adapter " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                    break;
                } else {


                    // For these vendor IDs the top four bits of the product ID pick the branch.
                    // 0x21A6 & 0xf000 is 0x2000, which is neither 0 nor 0x1000, so it goes to the
                    // named-module checks; 0x1102 & 0xf000 is 0x1000 and 0x0101 & 0xf000 is 0, so
                    // both go to the else branch.
                    if (paxAndroidVID == usbDeviceFind.getVendorId() || paxAndroidVIDExt3 == usbDeviceFind.getVendorId() || paxAndroidVIDExt4 == usbDeviceFind.getVendorId()) {
                        if (((usbDeviceFind.getProductId() & 0xf000) != 0) && (usbDeviceFind.getProductId() & 0xf000) != 0x1000) {
                            // The five module IDs compared here get USBPax; any other product ID
                            // in this range, such as ALL_PAX_ANDROID, gets USBDeviceComm.
                            if (PaxPID.PAX_MODULE_CM8F.value == usbDeviceFind.getProductId()) {
                                result = new USBPax(context, usbDeviceFind);
                                logger.d("Find USB PAX module CM8F " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            } else if (PaxPID.PAX_ANDROID_AF6.value == usbDeviceFind.getProductId()) {
                                result = new USBPax(context, usbDeviceFind);
                                logger.d("Find USB PAX module AF6 " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            } else if (PaxPID.PAX_ANDROID_PS300.value == usbDeviceFind.getProductId()) {
                                result = new USBPax(context, usbDeviceFind);
                                logger.d("Find USB PAX module PS300 " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            } else if (PaxPID.PAX_ANDROID_A8900.value == usbDeviceFind.getProductId()) {
                                result = new USBPax(context, usbDeviceFind);
                                logger.d("Find USB PAX module A8900 " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            } else if (PaxPID.PAX_ANDROID_IM30.value == usbDeviceFind.getProductId()) {
                                result = new USBPax(context, usbDeviceFind);
                                logger.d("Find USB PAX module IM30 " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            } else {
                                result = new USBDeviceComm("USB PAX Android ", context, usbDeviceFind);
                                logger.d("Find USB PAX Android adapter " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            }

                        } else {
                            // In the low range only PAX_D230_CDC is treated as a plain CDC device;
                            // every other product ID, whether listed in PaxPID or not, gets
                            // USBPax.
                            if (PaxPID.PAX_D230_CDC.value == usbDeviceFind.getProductId()) {
                                result = new USBDeviceComm("USB PAX D230 CDC ", context, usbDeviceFind);
                                logger.d("Find USB PAX D230 CDC adapter " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            } else {
                                result = new USBPax(context, usbDeviceFind);
                                logger.d("Find USB PAX adapter " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                                break;
                            }
                        }
                    } else {
                        // requireNonNull turns a null product set stored under a present key into
                        // a NullPointerException rather than a silent miss.
                        if (vidPidMapping.containsKey(usbDeviceFind.getVendorId()) && Objects.requireNonNull(vidPidMapping.get(usbDeviceFind.getVendorId())).contains(usbDeviceFind.getProductId())) {

                            DeviceInfo deviceInfo = DEVICE_STORAGE.getDeviceByVidAndPid(usbDeviceFind.getVendorId(), usbDeviceFind.getProductId());
                            // A mode of "PAX", in any letter case, selects USBPax, and a null or
                            // other mode selects USBDeviceComm. Unlike the branches above, there
                            // is no break here, so the scan goes on and a later matching device
                            // replaces this result.
                            if (deviceInfo.getMode()!= null && deviceInfo.getMode().equalsIgnoreCase("PAX")) {
                                result = new USBPax(context, usbDeviceFind);
                                logger.d("Find USB PAX module " + deviceInfo.getModel() + " " + usbDeviceFind.getVendorId() + " " + usbDeviceFind.getProductId());
                            } else {
                                logger.d("Find USB " + deviceInfo.getModel());
                                result = new USBDeviceComm("USB Device ", context, usbDeviceFind);
                            }


                        } else {
                            // Inside the loop an unknown device is taken only when it is the sole
                            // attached device and isModeCDC is true; with several devices the
                            // fallback below decides.
                            if (usbManager.getDeviceList().size() == 1 && isModeCDC) {
                                logger.d("Unknown device. Create CDC connection");
                                result = new USBDeviceComm("USB Device ", context, usbDeviceFind);
                            } else
                                logger.d("Unknown device.");

                        }
                    }
                }
            }
            // Fallback when the scan matched nothing: with isModeCDC true, the first device in map
            // order is wrapped as CDC, and this can be a device skipped above because its
            // permission was pending or its probe returned null.
            if (result == null) {
                if (!usbManager.getDeviceList().isEmpty() && isModeCDC)
                    for (UsbDevice usbDeviceFind : usbManager.getDeviceList().values()) {
                        logger.d("Unknown device. Create CDC connection");
                        result = new USBDeviceComm("USB Device ", context, usbDeviceFind);
                        break;
                    }
            }
        } else {

            // The given device goes through the same order as the scan, with no permission check
            // or probe; for a verifoneVID match the USBDeviceComm constructor requests any missing
            // permission.
            int usbProductId = usbDevice.getProductId();
            int usbVendorId = usbDevice.getVendorId();
            if (verifoneVID == usbVendorId && VerifonePID.contains(usbProductId)) {
                logger.d("checking USB VeriFone adapter " + usbVendorId + " " + usbProductId);
                result = new USBDeviceComm("USB Verifone ", context, usbDevice);
            } else if ((paxVID == usbVendorId || paxVIDExt == usbVendorId) && PaxPID.contains(usbProductId)) {
                logger.d("Find USB PAX adapter " + usbVendorId + " " + usbProductId);
                result = new USBPax(context, usbDevice);
            } else {

                if (paxAndroidVID == usbVendorId || paxAndroidVIDExt3 == usbVendorId || paxAndroidVIDExt4 == usbVendorId) {
                    // Same mask rule as in the scan: 0x2556 & 0xf000 is 0x2000, so PAX_ANDROID_AF6
                    // reaches its named check.
                    if (((usbProductId & 0xf000) != 0) && (usbProductId & 0xf000) != 0x1000) {
                        if (PaxPID.PAX_MODULE_CM8F.value == usbProductId) {

                            result = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module CM8F " + usbVendorId + " " + usbProductId);
                        } else if (PaxPID.PAX_ANDROID_AF6.value == usbProductId) {
                            result = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module AF6 " + usbVendorId + " " + usbProductId);
                        } else if (PaxPID.PAX_ANDROID_PS300.value == usbProductId) {
                            result = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module PS300 " + usbVendorId + " " + usbProductId);
                        } else if (PaxPID.PAX_ANDROID_A8900.value == usbProductId) {
                            result = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module A8900 " + usbVendorId + " " + usbProductId);
                        } else if (PaxPID.PAX_ANDROID_IM30.value == usbProductId) {
                            result = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module IM30 " + usbVendorId + " " + usbProductId);
                        } else {
                            logger.d("Find USB PAX Android adapter " + usbVendorId + " " + usbProductId);
                            result = new USBDeviceComm("USB PAX Android ", context, usbDevice);
                        }

                    } else {
                        if (PaxPID.PAX_D230_CDC.value == usbProductId) {
                            logger.d("Find USB PAX D230 CDC adapter " + usbVendorId + " " + usbProductId);
                            result = new USBDeviceComm("USB PAX Android ", context, usbDevice);
                        } else {
                            logger.d("Find USB PAX adapter " + usbVendorId + " " + usbProductId);
                            result = new USBPax(context, usbDevice);
                        }
                    }
                } else {
                    // Unlike the scan, an unknown device here needs only isModeCDC, not to be the
                    // only attached device.
                    if (vidPidMapping.containsKey(usbVendorId) && Objects.requireNonNull(vidPidMapping.get(usbVendorId)).contains(usbProductId)) {
                        DeviceInfo deviceInfo = DEVICE_STORAGE.getDeviceByVidAndPid(usbVendorId, usbProductId);
                        if (deviceInfo.getMode()!= null && deviceInfo.getMode().equalsIgnoreCase("PAX")) {
                            result = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module " + deviceInfo.getModel() + " " + usbVendorId + " " + usbProductId);
                        } else {
                            logger.d("Find USB " + deviceInfo.getModel());
                            result = new USBDeviceComm("USB Device ", context, usbDevice);
                        }
                    } else {
                        // When isModeCDC is false the result stays null.
                        if (isModeCDC) {
                            logger.d("Unknown device. Create CDC connection");
                            result = new USBDeviceComm("USB Device ", context, usbDevice);
                        }
                        logger.d("Unknown device. ModeCDC false");
                    }
                }
            }
        }
        logger.d("communication = " + result);
        return result;
    }

    /**
     * Product IDs accepted with paxVID or paxVIDExt through contains(); the paxAndroid branches
     * instead compare single constants through value.
     */
    private enum PaxPID {
        PAX_TRADITIONAL_1(0x0101),
        PAX_TRADITIONAL_2(0x0102),
        PAX_TRADITIONAL_3(0x0103),
        PAX_TRADITIONAL_4(0x0104),
        PAX_TRADITIONAL_5(0x0105),
        PAX_TRADITIONAL_6(0x0106),
        PAX_TRADITIONAL_7(0x0107),
        PAX_TRADITIONAL_8(0x0108),
        PAX_TRADITIONAL_9(0x0109),

        PAX_TRADITIONAL_EXT_1(0x920B),
        PAX_TRADITIONAL_EXT_2(0x920D),
        PAX_TRADITIONAL_EXT_3(0x920F),

        PAX_D230(0x1101),
        PAX_D230_CDC(0x1102),

        ALL_PAX_ANDROID(0x21A6),
        PAX_MODULE_CM8F(0xFE0C),

        PAX_ANDROID_AF6(0x2556),
        PAX_ANDROID_PS300(0x0412),
        PAX_ANDROID_IM30(0x2259),
        PAX_ANDROID_A8900(0x2569);

        private final int value;

        PaxPID(int newValue) {
            value = newValue;
        }

        /**
         * Linear search over all constants; values() returns a fresh array on each call, and the
         * first equal value returns true.
         */
        public static boolean contains(int usbProductId) {
            for (PaxPID paxPID : PaxPID.values()) {
                if (paxPID.getValue() == usbProductId) {
                    return true;
                }
            }
            return false;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Product IDs accepted with verifoneVID; a device matches only when both its vendor ID and one
     * of these IDs match.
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

        /**
         * These two IDs lie outside the 0x0217 to 0x022E run above, so membership is checked
         * constant by constant rather than as a range.
         */
        VxUART_V200t_Composite(0xAAAA),
        VxUART_V200t_Serial(0x0300);

        private final int value;

        VerifonePID(int newValue) {
            value = newValue;
        }

        /**
         * Same linear search as PaxPID.contains(), over this table.
         */
        public static boolean contains(int usbProductId) {
            for (VerifonePID verifonePID : VerifonePID.values()) {
                if (verifonePID.getValue() == usbProductId) {
                    return true;
                }
            }
            return false;
        }

        public int getValue() {
            return value;
        }
    }

    private enum TerminalType {
        TYPE_UNKNOWN,
        TYPE_PAX,
        TYPE_PAX_ANDROID,
        TYPE_VERIFONE
    }


}
