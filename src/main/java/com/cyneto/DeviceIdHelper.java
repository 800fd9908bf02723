package com.cyneto;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Base64;

import java.util.UUID;

/**
 * Reads the device's Widevine DRM id.
 */
public class DeviceIdHelper {

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * Returns the Widevine device unique id in Base64, or null where the device has no Widevine.
     */
    public static String getDeviceUniqueId() {
        MediaDrm mediaDrm;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
        } catch (UnsupportedSchemeException e) {
            return null;
        }
        try {
            byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return id == null ? null : Base64.encodeToString(id, Base64.NO_WRAP);
        } finally {
            mediaDrm.close();
        }
    }
}
