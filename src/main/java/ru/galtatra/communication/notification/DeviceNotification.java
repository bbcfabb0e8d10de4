/*
 * Checks, through the device behind an SADecoder, whether the device still responds, and on
 * failure calls the decoder's notification and returns false. setObject must supply a decoder
 * before check, which uses the device without a null test; condition reports whether that has
 * happened.
 */
package ru.galtatra.communication.notification;

import java.util.regex.Pattern;

import ru.galtatra.communication.IDevice;
import ru.galtatra.protocol.sa.SADecoder;

public class DeviceNotification extends BaseNotification {
    
    private IDevice device = null;
    private SADecoder decoder = null;
    private String ComPortName = null;
    private Pattern pattern = null;

    @Override
    public boolean check() {
        if (!device.checkDevice()) {
            decoder.notification();
            return false;
        }
        return true;
    }

    @Override
    public boolean condition(){
        return device != null;
    }
    
    @Override
    public boolean setObject(Object object) {
        if (object instanceof SADecoder) {
            decoder = (SADecoder) object;
            device = decoder.getDevice();
            return true;
        }
        return false;
    }
}
