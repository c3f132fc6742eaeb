/*
 * Sends a purchase text message. It reads the GameID property and asks DeviceInfo for a keyword
 * and phone number for the variant, falling back to built-in pairs when those are missing or
 * empty. SmsSender then builds the message from the device details and item and starts it. Success
 * or failure reaches the listener, not the return value.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PaymentHelper
{
  /**
   * Each pair holds the keyword at index 0 and the phone number at index 1.
   */
  protected static final String[] DEFAULT_PAY_CODES = { "63", "106662269" };

  protected static final String[] ALT_PAY_CODES = { "JG", "1066170073" };

  public static boolean startPayment(MIDlet midlet, int variant, String itemName, String countText, SoundListener listener)
  {
    String gameId = AppPropertyReader.readProperty(midlet, "GameID");
    String phoneNumber, keyword;
    DeviceInfo info = new DeviceInfo(midlet);

    String[] codes = info.getCodes(variant);
    // Device codes are used only when both entries are non-null and non-empty. Otherwise variant 1
    // falls back to the default pair and any other variant to the alternate pair.
    if ((codes.length <= 0) || (codes[0] == null | codes[1] == null) || 
      (codes[0].length() <= 0) || (codes[1].length() <= 0))
    {
      if (variant == 1) {
        phoneNumber = DEFAULT_PAY_CODES[1];
        keyword = DEFAULT_PAY_CODES[0];
      } else {
        phoneNumber = ALT_PAY_CODES[1];
        keyword = ALT_PAY_CODES[0];
      }

    }
    else
    {
      phoneNumber = codes[1];
      keyword = codes[0];
    }

    String deviceId = info.getDeviceId();
    String subscriberId = info.getSubscriberId();
    String model = info.getModel();
    String softwareVersion = info.getSoftwareVersion();
    String platform = info.getPlatform();

    SmsSender sender = new SmsSender(phoneNumber, keyword, null, listener);
    sender.buildMessage(gameId, "Z600", deviceId, subscriberId, model, 
      softwareVersion, platform, itemName, countText);
    sender.start2();
    // Returns true once sending has started, without waiting for the outcome.
    return true;
  }

  private PaymentHelper()
  {
  }
}
