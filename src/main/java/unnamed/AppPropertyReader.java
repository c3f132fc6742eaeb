/*
 * Reads a MIDlet application property, printing any exception and returning null instead of
 * propagating it.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppPropertyReader
{
  public static String readProperty(MIDlet midlet, String key)
  {
    String value = null;
    try {
      value = midlet.getAppProperty(key);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
}
