/*
 * Runs an in-game purchase paid by text message. startOrder records the item, its price and the
 * state to return to, puts the game in state 31, and builds a TextPanel dialog. send passes the
 * item to PaymentHelper with this object as the listener. onStart applies the item's effect
 * through GameState and appends a status text, and onStop shows the listener's message. Prices
 * above 2 use mode 4: two sends of price 2, counted by sentCount. setChoice either triggers the
 * second send or restores the saved game state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OrderScreen
  implements SoundListener, DialogHost
{
  public MainScreen game;
  private TextPanel dialog;
  public GameState control;
  public int selectedIndex = 0;
  private int price;
  public String itemName;
  public String countText;
  public String messageSuffix = null;
  public int itemType;
  /**
   * Game state restored when the order ends; it comes from the state argument or from the game's
   * state at the time of the order.
   */
  private int savedState;
  /**
   * Indexed by itemType and passed to the payment as the item name.
   */
  private static final String[] ITEM_NAMES = { "13", "06", "02", 
    "04", "14", "17", "17", "17", "03", "15", "17", "03", "12", 
    "12", "11", "11", "11", "06", "17", "17", "17", "03", "17", "17" };
  /**
   * Price per item type. Values 1 and 2 pick a PAY_MESSAGES entry directly, and anything above 2
   * is split into two sends.
   */
  public static byte[] PRICES = { 4, 4, 1, 1, 4, 4, 1, 2, 4, 2, 1, 1, 1, 2, 2, 2, 1, 2, 
    2, 2 };

  public int confirmed;
  public String orderCode;
  public static String[] PAY_MESSAGES = { "需支付信息费1元，需发送1条短信，1元/条（不含通信费）。", 
    "需支付信息费2元，需发送1条短信，2元/条（不含通信费）。", "需支付信息费4元，需发送2条短信，2元/条（不含通信费）。" };

  public static final String[] STATUS_MESSAGES = { "功能已开启", "背包空间不足，请整理背包后再行购买。", "已购买。", 
    "已达等级上限。", 
    "已购买至尊礼包。", 
    "已达属性点上限。", 
    "已达技能点上限。", 
    "已自动存档！" };

  /**
   * Set to 1 for a single-send order and 4 for a two-send order; resetState sets it to 0.
   */
  public int mode;
  /**
   * Number of successful callbacks counted in mode 4, used to tell the first message from the
   * second.
   */
  public int sentCount;

  public OrderScreen(MainScreen game)
  {
    this.game = game;
    this.control = new GameState(this);
    this.game = MainScreen.getInstance();
  }

  public void startOrder(int itemType, String orderCode, int state)
  {
    if (this.control == null) {
      this.control = new GameState(this);
    }
    // Clears fields left by a previous order before the new ones are set.
    resetState();
    this.itemType = itemType;
    this.itemName = ITEM_NAMES[this.itemType];
    // The decimal item type; for example, type 7 gives "7".
    this.countText = new StringBuffer().append("").append(this.itemType)
      .toString();
    this.price = PRICES[itemType];
    // A negative state means the order returns to whatever state the game is in now.
    if (state >= 0)
      this.savedState = state;
    else {
      this.savedState = this.game.state;
    }
    // The game stays in state 31 until finish or setChoice writes savedState back.
    this.game.state = 31;
    this.orderCode = orderCode;
    // For example, price 4 selects PAY_MESSAGES[2], drops the price to 2 and sets mode 4.
    if (this.price > 2) {
      // Prices above 2 are paid as two messages of 2 each
      this.messageSuffix = PAY_MESSAGES[2];
      this.price = 2;
      this.mode = 4;
    }
    else {
      // Price 1 selects PAY_MESSAGES[0], and price 2 selects PAY_MESSAGES[1].
      this.messageSuffix = PAY_MESSAGES[(this.price - 1)];

      this.mode = 1;
    }

    this.sentCount = 0;
    this.dialog = null;

    // The dialog body is the order code followed by the cost message, with labels for sending,
    // success and failure.
    this.dialog = new TextPanel(this, Font.getFont(0, 0, 8));
    this.dialog.setBounds(0, 0, 240, 320, 5, 5);

    this.dialog.setLabels(new StringBuffer().append(this.orderCode)
      .append(this.messageSuffix).toString(), "发送中...", 
      "购买成功，请注意存档。", "发送失败!");
  }

  /**
   * Rebuilds the dialog with the same texts as startOrder before the second send of a two-message
   * order.
   */
  private void showSendDialog()
  {
    this.dialog = null;

    this.dialog = new TextPanel(this, Font.getFont(0, 0, 8));
    this.dialog.setBounds(0, 0, 240, 320, 5, 5);

    this.dialog.setLabels(new StringBuffer().append(this.orderCode)
      .append(this.messageSuffix).toString(), "发送中...", 
      "购买成功，请注意存档。", "发送失败!");
  }

  private void resetState()
  {
    this.orderCode = null;
    this.itemName = null;
    this.countText = null;
    this.mode = 0;
    this.confirmed = 0;
    this.sentCount = 0;
  }

  public void paint(Graphics graphics) {
    this.dialog.paint(graphics);
  }

  /**
   * The variant goes on to PaymentHelper, which uses it to choose the number and keyword.
   */
  public void send(int variant)
  {
    PaymentHelper.startPayment(this.game.midlet, variant, this.itemName, 
      this.countText, this);
  }

  /**
   * Listener callback that applies the effect for item types 1 to 4 and then adds a status suffix
   * to the dialog.
   */
  public void onStart(int code, String message)
  {
    switch (this.itemType)
    {
    case 1:
      // In mode 4 the first callback only counts, and gameOver runs on the second.
      if (this.mode == 4)
      {
        this.sentCount += 1;

        if (this.sentCount == 2)
          this.control.gameOver();
      }
      else {
        this.control.gameOver();
      }break;
    // No mode check here, so the effect runs on every callback for this type.
    case 2:
      this.control.nextLevel();
      GameWorld.getInstance().needsRedraw = true;
      break;
    case 4:
      if (this.mode == 4)
      {
        this.sentCount += 1;
        if (this.sentCount == 2)
          this.control.win();
      }
      else {
        this.control.win();
      }break;
    case 3:
      this.control.restart();
      this.control.addScore(1000);
      GameWorld.getInstance().needsRedraw = true;
    }

    StringBuffer buffer = new StringBuffer();
    // In mode 4, a sentCount of 1 means one of two messages has gone, so the text asks for
    // another.
    if (this.mode == 4)
    {
      if (this.sentCount == 1)
        buffer.append("，已成功发送一条，还需再发送一条。");
      else
        buffer.append("，已自动存档，享受精彩游戏！");
    }
    else buffer.append("，已自动存档，享受精彩游戏！");
    this.dialog.showWithPrefix(buffer.toString());
    Object o = null;
  }

  /**
   * Shows the listener's message with the dialog's alternate prefix.
   */
  public void onStop(int code, String message) {
    this.dialog.showWithAltPrefix(message);
  }

  /**
   * Decides whether the item type may be bought. Type 1 is refused once GameState.finished is set
   * and type 4 once GameState.won is set, showing STATUS_MESSAGES[4]. Types 2 and 3 are allowed,
   * and any other type is refused.
   */
  public boolean onKey(int key, boolean pressed)
  {
    switch (key)
    {
    case 1:
      if (GameState.finished) {
        this.game.showMessage(STATUS_MESSAGES[4], 16777215);
        return false;
      }
      return true;
    case 4:
      if (GameState.won) {
        this.game.showMessage(STATUS_MESSAGES[4], 16777215);
        return false;
      }
      return true;
    case 2:
      return true;
    case 3:
      return true;
    }
    return false;
  }

  /**
   * After startOrder the price is 1 or 2, so that value also becomes the payment variant.
   */
  public void startNext()
  {
    send(this.price);
  }

  /**
   * Type 3 starts training and clears the key state; every other type returns the game to
   * savedState. In both cases the dialog is updated.
   */
  public void finish()
  {
    switch (this.itemType)
    {
    case 3:
      if (this.game.selectedMission == 6)
        this.game.startTraining();
      else {
        this.game.startTraining();
      }

      this.game.clearKeyState();
      this.dialog.update();
      break;
    default:
      this.game.state = this.savedState;
      this.dialog.update();
    }
  }

  /**
   * In mode 4 with one message sent, this rebuilds the dialog and sends the second message with
   * variant 2. Otherwise it closes the dialog and restores the saved state.
   */
  public void setChoice(boolean buttonId)
  {
    if (this.mode == 4)
    {
      if (this.sentCount == 1) {
        showSendDialog();
        send(2);
      }
      else {
        this.dialog.update();
        this.game.state = this.savedState;
      }
    } else {
      this.dialog.update();
      this.game.state = this.savedState;
    }
  }

  /**
   * Maps four key codes to choices 0 to 3 and any other key to -10. It then clears the key state
   * so the same press is not read twice.
   */
  public int getState()
  {
    int keyState = this.game.getKeyState();
    int result = -10;
    switch (keyState)
    {
    case 262144:
      result = 0;
      break;
    case 524288:
      result = 1;
      break;
    case 4:
      result = 2;
      break;
    case 8:
      result = 3;
      break;
    }
    this.game.clearKeyState();
    return result;
  }

  public void requestRedraw()
  {
    this.game.clearKeyState();
  }
}
