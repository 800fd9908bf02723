// Stand-in for the device's DRM hardware under Robolectric, which has no MediaDrm shadow: it plays
// a device whose Widevine module holds the unique id that a run gives it with setDeviceUniqueId,
// and a device without Widevine (the constructor refuses the scheme) while no id is set.
package standin;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {

  private static byte[] deviceUniqueId;

  public static void setDeviceUniqueId(byte[] id) {
    deviceUniqueId = id;
  }

  @Resetter
  public static void reset() {
    deviceUniqueId = null;
  }

  /**
   * The uuid is ignored here, unlike MediaDrm, which checks the requested scheme itself.
   */
  @Implementation
  protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
    if (deviceUniqueId == null) {
      throw new UnsupportedSchemeException("no Widevine on this device");
    }
  }

  @Implementation
  protected byte[] getPropertyByteArray(String propertyName) {
    return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName) ? deviceUniqueId : null;
  }

  @Implementation
  protected void close() {
  }
}
