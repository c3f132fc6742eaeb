/*
 * Gives a MIDlet its pay codes, read from application properties by variant number, and device
 * details from system properties, splitting the platform string read at construction into model
 * and software version.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class DeviceInfo
{
  private final MIDlet midlet;

  /**
   * Read once; getPlatform and both split getters use this value.
   */
  private final String platform = System.getProperty("microedition.platform");

  public DeviceInfo(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  // the pay code of a tariff comes from the JAD/manifest: PayKeyword-<variant> and PayNumber-<variant>
  public String[] getCodes(int variant)
  {
    String keyword = AppPropertyReader.readProperty(this.midlet, "PayKeyword-" + variant);
    String number = AppPropertyReader.readProperty(this.midlet, "PayNumber-" + variant);
    // Both values are needed, so one missing yields an empty array rather than a half-filled pair.
    if (keyword == null || number == null) {
      return new String[0];
    }
    return new String[] { keyword, number };
  }

  public String getDeviceId()
  {
    return System.getProperty("com.nokia.mid.imei");
  }

  public String getSubscriberId()
  {
    return System.getProperty("com.nokia.mid.imsi");
  }

  public String getModel()
  {
    return platformPart(true);
  }

  public String getSoftwareVersion()
  {
    return platformPart(false);
  }

  public String getPlatform()
  {
    return this.platform;
  }

  // a platform string reads "<model>/<software version>", as "Nokia6600/4.09.1"
  private String platformPart(boolean model)
  {
    if (this.platform == null) {
      return null;
    }
    int slash = this.platform.indexOf('/');
    // Without a slash, the whole string counts as the model and no version is returned.
    if (slash < 0) {
      return model ? this.platform : null;
    }
    return model ? this.platform.substring(0, slash) : this.platform.substring(slash + 1);
  }
}
