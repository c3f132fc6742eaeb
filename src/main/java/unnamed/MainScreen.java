/*
 * Runs the game's single full-screen canvas. A background thread asks for a repaint about every
 * 100 ms, and paint() switches on the integer state field to draw the current screen. In the same
 * call it reacts to the one key flag that keyPressed left in keyState. The screens cover the
 * splash and staged resource loading, the main menu, text pages, the base hub with mission lists,
 * the shop and upgrade lists, level loading, the opening cutscene, the results tally and pause.
 * Screens move on by assigning state directly, so the new screen draws on the next frame. Static
 * members hold the camera position in fixed-point world units, the save-buffer packing, the actor
 * factory and the sound switches.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tjge.GameMIDlet;

public class MainScreen extends Canvas implements Runnable {
   /**
    * Set in the constructor from the microedition.platform property when it names one of two
    * device models; when true, run() also calls serviceRepaints after each repaint request.
    */
   private boolean needsServiceRepaints;
   /**
    * Created by loadSound at startup loading step 34, so it is null before then; updateSound and
    * pause check for null first.
    */
   private static SoundPlayer sound;
   private static boolean soundOn = false;
   public static int soundPriority = 3;
   public static final String[] skillDescriptions = {"\u4f7f\u7528\u5927\u533b\u7597\u5305\u6cbb\u7597\u73a9\u5bb6",
         "\u514d\u75ab\u4e00\u5207\u4f24\u5bb310\u79d2",
         "\u53ec\u5524\u4e00\u8f86\u5766\u514b\u4f9b\u73a9\u5bb6\u4f7f\u7528",
         "\u53ec\u5524\u7a7a\u519b\u652f\u63f4", "\u7279\u6b8a\u80fd\u529b\u8bf4\u660e",
         "\u53f3\u8f6f\u952e\u4f7f\u7528\u7279\u6b8a\u80fd\u529b"};
   public static int[] weaponIds = {33, 31, 30, 29};
   public static int[] weaponCounts = {1, 1, 1, 1};
   /**
    * Top-left corner of the view in world pixels times 1024 (10 fractional bits); a 240-pixel-wide
    * window is 245760 in these units. It is shared by every instance, and the camera methods below
    * read and write it.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Frame counter for the current screen, reset to 0 on most state changes. During level loading
    * it is also the step number passed to loadLevelStep and the progress value shown by
    * drawLoadingProgress.
    */
   private int stateTimer;
   public int selectedIndex;
   /**
    * Holds a single flag produced by mapKeyCode for the most recent press. keyReleased,
    * clearKeyState and consumeKey all zero it, so handlers see one key at a time and clear it to
    * avoid acting on the same press in the next frame.
    */
   private int keyState;
   private volatile boolean running;
   /**
    * True while paint() runs; run() does not request another repaint until it drops back to false.
    */
   private volatile boolean repaintPending;
   private boolean levelLoaded;
   /**
    * Screen selector read by the switch in paint(); for example 2 is the main menu, 4 is the
    * running level, 23 is the base hub and 26 is the shop.
    */
   public int state;
   /**
    * Incremented once per paint and used modulo various periods for blinking, colour cycling and
    * looping animation frames.
    */
   public static int frameCount;
   public int menuIndex;
   protected volatile Thread thread;
   public GameMIDlet midlet;
   public boolean levelChanged;
   private String loadedText;
   public int textLines;
   public int rowsPerPage;
   public int textLeft;
   public int textTop;
   public int textLineStep;
   public boolean textEnded;
   private long currentTime;
   private long lastLoadTime;
   public static int wideCharWidth;
   public static int fontHeight;
   private static Image[] splashImages = new Image[5];
   private Image otherBackground;
   /**
    * Star speed and acceleration per frame, in 1/1024 pixel units; each starField row is {x, y,
    * frame index}, with x and y in the same fixed point.
    */
   private static int[] starSpeed;
   private static int[] starAcceleration;
   private static int[][] starField;
   private static int starCount;
   private static MainScreen instance;
   public static OrderScreen gameController;
   /**
    * Splash sequence step, 0 to 4, advanced by drawSplash.
    */
   private int splashStage;
   private boolean dataLoaded = false;
   /**
    * Step counter shared by the startup loader (drawLoading) and the cutscene loader
    * (drawCutsceneLoading); startNewGame resets it to 0 before the cutscene load.
    */
   public int loadProgress;
   /**
    * Vertical pixel offset of scrolling text on the task-text and game-end screens, lowered by one
    * each frame down to a computed limit.
    */
   private int scrollY;
   /**
    * Frame counter of the highlighted menu item's animation; startMenuPressAnim resets it so the
    * press animation plays from its start.
    */
   private int animTicks;
   private static final String[] tips;
   private static String currentTip;
   private Image storyImage;
   private static final String[] resultLabels;
   private static final String[] rankTitles;
   /**
    * Slide-in counters for the eight rows of the results screen; each counts up during its own
    * ten-frame window and is zeroed by openResultsScreen.
    */
   private byte statTick0;
   private byte statTick1;
   private byte statTick2;
   private byte statTick3;
   private byte statTick4;
   private byte statTick5;
   private byte statTick6;
   private byte statTick7;
   public static int lineHeight;
   public static int hanWidth;
   private static final String[] introTexts;
   /**
    * Cursor over the five base-hub entries, 0 to 4, wrapping at both ends.
    */
   private int menuCursor = 0;
   /**
    * Vertical text offset in pixels used by drawPagedText; it goes negative to restart the text
    * from below the box.
    */
   private int textScroll = 0;
   /**
    * Counts scroll steps since the last resetScroll; zero means the text has not scrolled yet.
    */
   private int scrollPages = 0;
   /**
    * Frames left before scrolled text jumps back to the start, loaded with height / 2 on each
    * scroll step.
    */
   private int scrollWait;
   /**
    * Frames to wait before the first scroll step; resetScroll sets it to 20.
    */
   private int scrollDelay = 0;
   public static boolean hardMode;
   public Image[] cgImages;
   /**
    * Current step of the opening cutscene, 0 to 8, read by drawCutscene.
    */
   protected static short cutsceneStage;
   /**
    * Fixed-point (value << 10) positions of the cutscene images, indexed like spriteImages.
    */
   public int[] spriteX;
   public int[] spriteY;
   public Image[] spriteImages;
   /**
    * Per-image frame counters for the cutscene animations; index 13 serves as the closing timer in
    * stage 8.
    */
   public int[] spriteTicks;
   /**
    * Alpha of the fade overlay, 0 to 255, stepped by fadeScreen.
    */
   public int fadeAlpha;
   public int fadeTicks;
   /**
    * Scratch ARGB row buffer for fillAlphaRect, created on first use with 4800 entries and dropped
    * by releasePixelBuffer.
    */
   private static int[] pixelBuffer;
   /**
    * Number of missions in each category, laid out as consecutive index ranges. For example,
    * category 2 covers missions 10 to 19 because 5 + 5 come before it. The seven sizes add up to
    * 54.
    */
   private static final byte[] categorySizes;
   /**
    * Half-open mission index range [missionStart, missionEnd) for the list on screen;
    * itemsPerPage, pageIndex and pageCount are shared with the shop and upgrade lists.
    */
   public int missionStart;
   public int missionEnd;
   public int itemsPerPage;
   public int pageIndex;
   public int pageCount;
   public int missionSize;
   public int missionCursor;
   /**
    * State to restore when the mission list is left with the back key.
    */
   public int returnState;
   private static final String[] missionDescriptions;
   public int selectedMission;
   public Sprite spriteBank;
   protected static short itemCount;
   private int itemCursor = 0;
   private int pageTopItem;
   /**
    * Shop sub-state: 0 browsing, 1 showing the purchase confirmation; the back handler also treats
    * 2 like 0.
    */
   public int buyState;
   public int messageColor;
   private boolean messageScrolls;
   public int charsPerLine;
   private boolean messageVisible;
   public String messageText;
   /**
    * Packed hero progress: saveGame writes bytes 0 to 27 and loadGame reads the same layout back.
    */
   public static byte[] saveBuffer;
   /**
    * Two-int result shared by every getItemSlot call: [0] is the reward code for applyReward and
    * [1] is the icon frame in cursorFrames. Each call overwrites the previous values.
    */
   private static int[] itemSlot;
   /**
    * Rank seen at the last drawRankBadge call, used to notice a promotion and start the flash
    * animation.
    */
   public int lastGrade;
   private boolean gradeFlash;
   private byte gradeFrame;
   /**
    * Five colours drawn as concentric one-pixel rings; the array length is also subtracted as a
    * pixel inset in several clip heights.
    */
   public static final int[] borderColors;
   /**
    * Camera follow state: cameraMode 0 steps toward targetX/targetY, 1 follows cameraTarget, and 2
    * (from centerCameraOn) is left alone by updateCamera.
    */
   private Actor cameraTarget;
   private int targetX;
   private int targetY;
   private boolean cameraSettled;
   private int cameraMode;
   public static Animation arrowFrames;
   public static Animation cursorFrames;
   private static Animation panelFrames;
   private static Animation buttonFrames;
   private static Animation iconFrames;
   private static Animation starFrames;
   public static Animation hudFrames;
   public static Animation fxFrames;
   /**
    * Fixed-point x of the loading-bar marker, restarted when progress is 1.
    */
   public static int progressMarkerX;
   /**
    * Reused buffer for building resource paths.
    */
   public static StringBuffer pathBuilder;
   /**
    * Which sixth of the spawn table the next preload step handles during level loading.
    */
   public byte loadIndex;
   /**
    * closeTextPage resumes the level when this is true and returns to the main menu otherwise.
    */
   protected boolean openedInLevel;
   /**
    * Id of the sound last started through playSound, -1 before any; pause saves it so resume can
    * restart that track.
    */
   public static int soundCommand;
   /**
    * State and sound id captured by pause() and restored by resume().
    */
   public int savedState;
   public int savedSound;
   /**
    * Sound setting before pause() muted it.
    */
   private static boolean soundWasOn;
   public static short shopSize;
   /**
    * Exception text painted at the bottom of the screen by paint's error handler.
    */
   private static String errorMessage;

   static {
      // Measures the width of one wide glyph and the line height of the small system font once, at
      // class load; text layouts below divide by these values.
      wideCharWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('\u6b66');
      fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
      starSpeed = new int[7];
      starAcceleration = new int[7];
      starField = new int[7][3];
      starCount = 7;
      // Loading-screen tips; openMission picks one at random into currentTip.
      tips = new String[]{"\u79ef\u7d2f\u8363\u8a89\u53ef\u4ee5\u63d0\u5347\u519b\u9636\uff0c\u519b\u9636\u4e0e\u4efb\u52a1\u7b49\u7ea7\u548c\u6b66\u5668\u9053\u5177\u5173\u8054\u3002",
            "\u5f53\u60ca\u53f9\u53f7\u6d88\u5931\u65f6\uff0c\u654c\u4eba\u4f1a\u53d1\u52a8\u653b\u51fb\uff0c\u53ca\u65f6\u56de\u907f\u540e\u9a6c\u4e0a\u53cd\u51fb\uff0c\u662f\u6218\u6597\u7684\u57fa\u7840\u6280\u5de7\u3002",
            "\u4f60\u53ef\u4ee5\u5047\u88c5\u540e\u9000\uff0c\u5f15\u8bf1\u654c\u4eba\u8ffd\u51fb\uff0c\u4f7f\u4ed6\u4eec\u805a\u96c6\u5728\u4e00\u8d77\uff0c\u7136\u540e\u4f7f\u7528\u624b\u96f7\u3002",
            "\u8fd1\u8ddd\u79bb\u5c04\u51fb\u4e0e\u7ffb\u6eda\u914d\u5408\u4f7f\u7528\uff0c\u53ef\u4ee5\u7a7f\u5899\u6740\u654c\uff0c\u901f\u5ea6\u4e00\u5b9a\u8981\u5feb\u3002"};
      resultLabels = new String[]{"\u5f53\u524d\u8363\u8a89", "\u73b0\u6709", "\u5b8c\u7f8e\u5c04\u51fb",
            "\u5269\u4f59\u624b\u96f7", "\u5269\u4f59\u706b\u7bad\u5f39", "\u751f\u547d\u6d88\u8017",
            "\u5956\u52b1\u91d1\u94b1", "\u603b\u8bc4"};
      // Five titles chosen by the overall rating on the results screen, indexed by rating - 1.
      rankTitles = new String[]{"\u65b0\u624b", "\u8001\u5175", "\u6597\u58eb", "\u6218\u72c2", "\u67aa\u795e"};
      // Hub descriptions, one per base-hub entry, indexed by menuCursor.
      introTexts = new String[]{"\u6b22\u8fce\u6765\u5230\u514b\u65af\u5c14\u57fa\u5730\uff0c\u6770\u514b.\u674e\u5148\u751f\u3002\u6211\u662f\u57fa\u5730\u7684\u79d8\u4e66\u514b\u8389\u65af\uff0c\u6211\u5c06\u8d1f\u8d23\u5f15\u5bfc\u60a8\uff0c\u8ba9\u4f60\u5feb\u4e9b\u9002\u5e94\u5728\u8fd9\u91cc\u7684\u751f\u6d3b\u3002\u8fd9\u91cc\u662f\u8bad\u7ec3\u573a\uff0c\u662f\u6559\u5b98\u5bf9\u65b0\u4eba\u8fdb\u884c&0\u6218\u6597\u6307\u5bfc\u548c\u8bad\u7ec3&d\u7684\u573a\u6240\u3002",
            "\u6b64\u5904\u662f\u63a5\u53d6\u6b63\u5f0f\u4efb\u52a1\u7684\u573a\u6240\uff0c\u5b8c\u6210\u8bad\u7ec3\u4efb\u52a1\u540e\u65b9\u53ef\u8fdb\u5165\u3002",
            "\u6b64\u5904\u662f\u8d2d\u4e70\u548c\u5347\u7ea7\u6b66\u5668\u7684\u573a\u6240\uff0c\u5b8c\u6210\u8bad\u7ec3\u4efb\u52a1\u540e\u65b9\u53ef\u8fdb\u5165\u3002",
            "\u6b64\u5904\u63d0\u4f9b\u591a\u79cd\u6a21\u5f0f\u7684\u7279\u8bad\u6311\u6218\uff0c\u6709\u52a9\u4e8e\u63d0\u9ad8\u53cd\u5e94\u80fd\u529b\u548c\u5224\u65ad\u529b\u3002\u53ea\u5bf9&0\u4e2d\u58eb\u519b\u9636&d\u4ee5\u4e0a\u5f00\u653e\u3002",
            "\u6b22\u8fce\u5149\u4e34\uff0c\u8bf7\u6162\u8d70\u3002\u4e0b\u6b21\u518d\u6765\u54df\u3002"};
      categorySizes = new byte[]{5, 5, 10, 10, 10, 9, 5};
      missionDescriptions = new String[]{"\u96be\u5ea6\u8f83\u4f4e\u7684\u4efb\u52a1\uff0c\u9002\u5408\u65b0\u624b\uff0c\u4e0b\u58eb\u519b\u9636\u5373\u53ef\u63a5\u53d6\u3002",
            "\u96be\u5ea6\u7a0d\u6709\u63d0\u5347\uff0c\u4e2d\u58eb\u519b\u9636\u624d\u80fd\u63a5\u53d6\u3002",
            "\u4e2d\u7b49\u96be\u5ea6\u7684\u4efb\u52a1\uff0c\u9700\u8981\u4e0a\u58eb\u519b\u9636\u624d\u53ef\u63a5\u53d6\u3002",
            "\u96be\u5ea6\u8f83\u9ad8\u7684\u4efb\u52a1\uff0c\u5c11\u5c09\u519b\u9636\u53ef\u4ee5\u63a5\u53d6\u3002",
            "\u96be\u5ea6\u6781\u9ad8\u7684\u4efb\u52a1\uff0c\u4e2d\u5c09\u519b\u9636\u53ef\u4ee5\u63a5\u53d6\u3002"};
      itemCount = 18;
      saveBuffer = new byte[50];
      itemSlot = new int[2];
      borderColors = new int[]{4352, 4679483, 6263376, 13562529, 4276537};
      pathBuilder = new StringBuffer();
      // -1 marks that no sound has been played yet.
      soundCommand = -1;
   }

   public static boolean isSoundOn() {
      return soundOn;
   }

   public static final void toggleSoundOn() {
      soundOn = !soundOn;
   }

   public static final int getSoundId() {
      return 7;
   }

   /**
    * Creates the player with id 7 from /res/sound.bin at soundPriority; this runs at startup
    * loading step 34.
    */
   public static final void loadSound() {
      sound = SoundPlayer.create(getSoundId(), "/res/sound.bin", soundPriority);
   }

   /**
    * Runs at the start of every paint, so flipping soundOn is enough. When sound is on and idle it
    * starts track 0 looping forever, and when sound is off it stops whatever is playing.
    */
   private static final void updateSound() {
      if(sound == null) {
         return;
      }
      if(isSoundOn()) {
         if(!sound.isPlaying()) {
            playSound(0, -1);
         }
      } else if(sound.isPlaying()) {
         stopSound();
      }
   }

   /**
    * Plays track 1 once; showTaskText calls it when the task text opens.
    */
   private static final void openMusicIntro() {
      playSound(1, 1);
   }

   /**
    * Plays track 2 once; startTraining calls it.
    */
   private static final void playEffect() {
      playSound(2, 1);
   }

   /**
    * Does nothing while sound is off. Otherwise it records the id in soundCommand before playing,
    * so pause() can save it and resume() can restart it looping.
    */
   private static final void playSound(int id, int loops) {
      if(!isSoundOn()) {
         return;
      }
      soundCommand = id;
      sound.play(id, loops);
   }

   private static final void stopSound() {
      sound.stop();
   }

   /**
    * Picks a key table by device layout number. The switch here is on 0, so every key code goes
    * through mapKeyToFlagA; the other tables serve the other layout numbers.
    */
   private final int mapKeyCode(int key) {
      switch(0) {
      case 0:
      case 2:
      case 3:
         return this.mapKeyToFlagA(key);
      case 1:
      case 5:
         return this.mapKeyToFlagC(key);
      case 4:
         return this.mapKeyToFlagD(key);
      case 6:
         return this.mapKeyToFlagB(key);
      default:
         return 0;
      }
   }

   /**
    * Turns a key code into one flag bit, or 0 for unknown keys so handlers ignore them. Keypad 4,
    * 6, 2 and 8 map to 1, 2, 4 and 8 (left, right, up, down), and keypad 5 maps to 16 (fire).
    * Codes -6 and -7 map to 262144 and 524288, which isOkHeld and isBackHeld test. The other
    * keypad keys get distinct higher bits. For example, KEY_NUM6 and code -4 both give 2.
    */
   private final int mapKeyToFlagA(int key) {
      int flag = 0;
      switch(key) {
      case -7:
         flag = 524288;
         break;
      case -6:
         flag = 262144;
         break;
      case -5:
      case KEY_NUM5:
         flag = 16;
         break;
      case -4:
      case 5:
      case KEY_NUM6:
         flag = 2;
         break;
      case -3:
      case 2:
      case KEY_NUM4:
         flag = 1;
         break;
      case -2:
      case 6:
      case KEY_NUM8:
         flag = 8;
         break;
      case -1:
      case 1:
      case KEY_NUM2:
         flag = 4;
         break;
      case KEY_POUND:
         flag = 128;
         break;
      case KEY_STAR:
         flag = 256;
         break;
      case KEY_NUM0:
         flag = 4096;
         break;
      case KEY_NUM1:
         flag = 32;
         break;
      case KEY_NUM3:
         flag = 64;
         break;
      case KEY_NUM7:
         flag = 16384;
         break;
      case KEY_NUM9:
         flag = 8192;
         break;
      default:
         break;
      }

      return flag;
   }

   /**
    * Same flags as mapKeyToFlagA, with one extra positive key code accepted per flag.
    */
   private int mapKeyToFlagB(int key) {
      int flag = 0;
      switch(key) {
      case -7:
         flag = 524288;
         break;
      case -6:
         flag = 262144;
         break;
      case -5:
      case KEY_NUM5:
      case 103:
         flag = 16;
         break;
      case -4:
      case 5:
      case KEY_NUM6:
      case 104:
         flag = 2;
         break;
      case -3:
      case 2:
      case KEY_NUM4:
      case 102:
         flag = 1;
         break;
      case -2:
      case 6:
      case KEY_NUM8:
      case 98:
         flag = 8;
         break;
      case -1:
      case 1:
      case KEY_NUM2:
      case 116:
         flag = 4;
         break;
      case KEY_POUND:
      case 106:
         flag = 128;
         break;
      case KEY_STAR:
      case 117:
         flag = 256;
         break;
      case KEY_NUM0:
      case 109:
         flag = 4096;
         break;
      case KEY_NUM1:
      case 114:
         flag = 32;
         break;
      case KEY_NUM3:
      case 121:
         flag = 64;
         break;
      case KEY_NUM7:
      case 118:
         flag = 16384;
         break;
      case KEY_NUM9:
      case 110:
         flag = 8192;
         break;
      default:
         break;
      }

      return flag;
   }

   /**
    * Variant table where the OK and back flags come from codes ±21 and ±22 and the centre key from
    * ±20. Here ±6 means down and ±5 means right.
    */
   private final int mapKeyToFlagC(int key) {
      int flag = 0;
      switch(key) {
      case -22:
      case 22:
         flag = 524288;
         break;
      case -21:
      case 21:
         flag = 262144;
         break;
      case -20:
      case 20:
      case KEY_NUM5:
         flag = 16;
         break;
      case -6:
      case 6:
      case KEY_NUM8:
         flag = 8;
         break;
      case -5:
      case 5:
      case KEY_NUM6:
         flag = 2;
         break;
      case -2:
      case 2:
      case KEY_NUM4:
         flag = 1;
         break;
      case -1:
      case 1:
      case KEY_NUM2:
         flag = 4;
         break;
      case KEY_POUND:
         flag = 128;
         break;
      case KEY_STAR:
         flag = 256;
         break;
      case KEY_NUM0:
         flag = 4096;
         break;
      case KEY_NUM1:
         flag = 32;
         break;
      case KEY_NUM3:
         flag = 64;
         break;
      case KEY_NUM7:
         flag = 16384;
         break;
      case KEY_NUM9:
         flag = 8192;
         break;
      default:
         break;
      }

      return flag;
   }

   /**
    * Variant table where several codes (-22, -8, -7, 22) give the back flag and -21, -6 and 21
    * give the OK flag; direction codes match mapKeyToFlagA.
    */
   private final int mapKeyToFlagD(int key) {
      int flag = 0;
      switch(key) {
      case -22:
      case -8:
      case -7:
      case 22:
         flag = 524288;
         break;
      case -21:
      case -6:
      case 21:
         flag = 262144;
         break;
      case -5:
      case 20:
      case KEY_NUM5:
         flag = 16;
         break;
      case -4:
      case 5:
      case KEY_NUM6:
         flag = 2;
         break;
      case -3:
      case 2:
      case KEY_NUM4:
         flag = 1;
         break;
      case -2:
      case 6:
      case KEY_NUM8:
         flag = 8;
         break;
      case -1:
      case 1:
      case KEY_NUM2:
         flag = 4;
         break;
      case KEY_POUND:
         flag = 128;
         break;
      case KEY_STAR:
         flag = 256;
         break;
      case KEY_NUM0:
         flag = 4096;
         break;
      case KEY_NUM1:
         flag = 32;
         break;
      case KEY_NUM3:
         flag = 64;
         break;
      case KEY_NUM7:
         flag = 16384;
         break;
      case KEY_NUM9:
         flag = 8192;
         break;
      default:
         break;
      }

      return flag;
   }

   /**
    * With the selector at 0 this is true only when keyState is exactly 262144; the other branches
    * swap the two soft-key flags for other layouts.
    */
   public final boolean isRightHeld() {
      switch(0) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 6:
         return this.keyState == 262144;
      case 2:
      case 3:
         return this.keyState == 524288;
      default:
         return false;
      }
   }

   /**
    * With the selector at 0 this is true only when keyState is exactly 524288.
    */
   public final boolean isLeftHeld() {
      switch(0) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 6:
         return this.keyState == 524288;
      case 2:
      case 3:
         return this.keyState == 262144;
      default:
         return false;
      }
   }

   /**
    * True for the fire flag (keypad 5) or the OK flag, so menus accept either key to confirm.
    */
   public final boolean isActionHeld() {
      return this.isFireHeld() || this.isOkHeld();
   }

   /**
    * resume() uses this to leave the pause screen; it is the same test as isBackHeld.
    */
   public final boolean isSelectHeld() {
      return this.isBackHeld();
   }

   /**
    * With the selector at 0 this is true only when keyState is exactly 524288, the flag that hub,
    * list and shop handlers treat as back.
    */
   private boolean isBackHeld() {
      switch(0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return this.keyState == 524288;
      case 1:
         return this.keyState == 262144;
      default:
         return false;
      }
   }

   public final boolean isFireHeld() {
      return this.keyState == 16;
   }

   /**
    * With the selector at 0 this is true only when keyState is exactly 262144.
    */
   public final boolean isOkHeld() {
      switch(0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return this.keyState == 262144;
      case 1:
         return this.keyState == 524288;
      default:
         return false;
      }
   }

   /**
    * 0 draws the left soft label at the screen's left edge and 1 at the right edge. With the
    * selector at 0 this returns 0 and getRightSoftIndex returns 1.
    */
   public final int getLeftSoftIndex() {
      switch(0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return 0;
      case 1:
         return 1;
      default:
         return 0;
      }
   }

   public final int getRightSoftIndex() {
      switch(0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return 1;
      case 1:
         return 0;
      default:
         return 0;
      }
   }

   /**
    * Draws HUD frame 13 anchored bottom-left at (10, 310) or bottom-right at (230, 310), depending
    * on the side chosen by getLeftSoftIndex. The three methods below do the same with frames 15,
    * 16 and 14.
    */
   public final void drawLeftSoftKey(Graphics g) {
      Sprite hud = Sprite.get(8);
      if(this.getLeftSoftIndex() == 0) {
         hud.drawAligned(g, 10, 310, 13, Graphics.LEFT | Graphics.BOTTOM);
      } else {
         hud.drawAligned(g, 230, 310, 13, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   public final void drawRightSoftKey(Graphics g) {
      Sprite hud = Sprite.get(8);
      if(this.getRightSoftIndex() == 0) {
         hud.drawAligned(g, 10, 310, 15, Graphics.LEFT | Graphics.BOTTOM);
      } else {
         hud.drawAligned(g, 230, 310, 15, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   private final void drawLeftSoftLabel(Graphics g) {
      Sprite hud = Sprite.get(8);
      if(this.getLeftSoftIndex() == 0) {
         hud.drawAligned(g, 10, 310, 16, Graphics.LEFT | Graphics.BOTTOM);
      } else {
         hud.drawAligned(g, 230, 310, 16, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   private final void drawRightSoftLabel(Graphics g) {
      Sprite hud = Sprite.get(8);
      if(this.getRightSoftIndex() == 0) {
         hud.drawAligned(g, 10, 310, 14, Graphics.LEFT | Graphics.BOTTOM);
      } else {
         hud.drawAligned(g, 230, 310, 14, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   /**
    * Loads the backdrop from /res/other.bin on first use and draws the moving stars over it;
    * clearBackground drops the image, so the next call reloads it.
    */
   private final void drawSplashBackground(Graphics g) {
      if(this.otherBackground == null) {
         this.otherBackground = GameMIDlet.loadImage("/res/other.bin", 9);
      }

      g.drawImage(this.otherBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
      this.drawStarfield(g);
   }

   /**
    * Advances the stars once per call and draws each at its integer pixel position (fixed point >>
    * 10).
    */
   private void drawStarfield(Graphics g) {
      this.updateStarfield();

      for(int i = 0; i < starCount; ++i) {
         starFrames.drawFrame(g, starField[i][0] >> 10, starField[i][1] >> 10, starField[i][2], 0);
      }
   }

   /**
    * Staggers the stars 70 pixels apart above the top edge so they enter one at a time; star 3,
    * for example, starts at y = -210.
    */
   private void resetStarPositions() {
      for(int i = 0; i < starCount; ++i) {
         starField[i][1] = -70 * i << 10;
      }
   }

   /**
    * Moves every star one frame. A random term is added to the acceleration, and the speed is
    * clamped to ±6 pixels per frame (6144). The x value is kept within 0 to 240 pixels, with speed
    * and acceleration reversed at either edge. Each star falls 4 pixels per frame and wraps back
    * to the top at 348 pixels, with a new random x.
    */
   private void updateStarfield() {
      for(int i = 0; i < starCount; ++i) {
         starField[i][2] = i + 7;
         starAcceleration[i] += GameMIDlet.randomModulo(10) << 8;
         starSpeed[i] += starAcceleration[i];
         if(Math.abs(starSpeed[i]) >= 6144) {
            if(starSpeed[i] > 0) {
               starSpeed[i] = 6144;
            } else {
               starSpeed[i] = -6144;
            }
         }

         starField[i][0] += starSpeed[i];
         starField[i][0] = Math.min(245760, starField[i][0]);
         starField[i][0] = Math.max(0, starField[i][0]);
         if(starField[i][0] >= 245760 || starField[i][0] <= 0) {
            starSpeed[i] = -starSpeed[i];
            starAcceleration[i] = -starAcceleration[i];
         }

         starField[i][1] += 4096;
         if(starField[i][1] >= 356352) {
            starField[i][1] = 0;
            starField[i][0] = GameMIDlet.randomNonNegative(240) << 10;
            // The respawned star moves right at 5 pixels per frame with its acceleration pointing
            // left when its x is at or below a second random value in the left half; otherwise it
            // mirrors that.
            if(starField[i][0] <= GameMIDlet.randomNonNegative(240) << 9) {
               starSpeed[i] = 5120;
               starAcceleration[i] = -1024;
            } else {
               starSpeed[i] = -5120;
               starAcceleration[i] = 1024;
            }
         }
      }
   }

   private final void clearBackground() {
      this.otherBackground = null;
   }

   /**
    * The thread starts before running is set, which is harmless because run() only requests
    * repaints while running is true. The instance is stored before the OrderScreen is built, since
    * that controller receives this screen.
    */
   public MainScreen(GameMIDlet midlet) {
      this.midlet = midlet;
      this.thread = new Thread(this);
      String platform = System.getProperty("microedition.platform");
      if(platform != null) {
         this.needsServiceRepaints = platform.indexOf("N72") >= 0 || platform.indexOf("N70") >= 0;
      }

      this.thread.start();
      this.running = true;
      this.repaintPending = false;
      instance = this;
      gameController = new OrderScreen(this);
      this.state = 0;
      if(this.dataLoaded) {
         this.splashStage = 3;
      }

      this.setFullScreenMode(true);
   }

   /**
    * Runs once the press animation has finished. For menu index 0, a header[0] of -1 starts a new
    * game immediately (after syncing record stores 2 and 1); any other value opens the
    * clear-record confirmation (state 21). Index 1 shows the no-records screen for -1, and
    * otherwise loads the save buffer and enters the base. Indexes 3 to 6 open rankings, intro,
    * tutorial and exit confirmation.
    */
   private final void handleMenuSelect() {
      switch(this.menuIndex) {
      case 0:
         if(GameMIDlet.header[0] == -1) {
            this.selectedIndex = 0;
            GameMIDlet.syncRecordStore(2);
            GameMIDlet.syncRecordStore(1);
            this.startNewGame();
            break;
         }
         this.state = 21;
         this.stateTimer = 0;
         break;
      case 1:
         if(GameMIDlet.header[0] == -1) {
            this.state = 16;
            break;
         }
         this.loadGame();
         this.enterBase();
         break;
      case 3:
         this.state = 12;
         this.stateTimer = 0;
         break;
      case 4:
         this.stateTimer = 0;
         this.state = 9;
         this.openedInLevel = false;
         break;
      case 5:
         this.stateTimer = 0;
         this.state = 10;
         this.openedInLevel = false;
         break;
      case 6:
         this.state = 28;
         break;
      default:
         break;
      }
   }

   /**
    * Up and down move menuIndex within 0 to 6 and skip index 3 in both directions; going up from 4
    * lands on 2. Confirming index 2 toggles sound at once, while the other items start the press
    * animation. It returns true only for index 6, and the star key opens the level picker (state
    * 50).
    */
   public boolean handleMenuInput() {
      if(this.keyState == 4) {
         if(--this.menuIndex < 0) {
            this.menuIndex = 0;
         }

         if(this.menuIndex == 3) {
            --this.menuIndex;
         }
      } else if(this.keyState == 8) {
         if(++this.menuIndex > 6) {
            this.menuIndex = 6;
         }

         if(this.menuIndex == 3) {
            ++this.menuIndex;
         }
      } else if(this.isActionHeld()) {
         switch(this.menuIndex) {
         case 0:
            this.startMenuPressAnim();
            break;
         case 1:
            this.startMenuPressAnim();
            break;
         case 2:
            toggleSoundOn();
            break;
         case 4:
            this.startMenuPressAnim();
            break;
         case 5:
            this.startMenuPressAnim();
            break;
         case 6:
            this.startMenuPressAnim();
            return true;
         default:
            break;
         }
      } else if(this.keyState == 256) {
         this.state = 50;
      }

      return false;
   }

   /**
    * Shows a level number that left and right change within 0 to 70; confirming loads that level.
    * keyState is not cleared here, so the number keeps changing every frame while a key stays
    * down.
    */
   private final void drawLevelPicker(Graphics g) {
      this.fillScreen(g, 0);
      g.setColor(16777215);
      g.drawString(String.valueOf(this.selectedIndex), 120, 160, Graphics.TOP | Graphics.HCENTER);
      if(this.keyState == 1) {
         this.selectedIndex = Math.max(--this.selectedIndex, 0);
      } else if(this.keyState == 2) {
         this.selectedIndex = Math.min(++this.selectedIndex, 70);
      } else if(this.isActionHeld()) {
         this.openMission(this.selectedIndex);
      }
   }

   /**
    * Stage 0 loads the splash images. Stages 1 and 2 each show their images on white for 1.7
    * seconds and then release them. Stage 3 shows the last image for another 1.7 seconds, or skips
    * it when dataLoaded is set. On leaving stage 3 it paints the wait text and loads animation 0,
    * which the progress marker uses. Stage 4 runs the resource loader.
    */
   public final void drawSplash(Graphics g) {
      if(this.splashStage == 0) {
         this.loadSplashImages();
         ++this.splashStage;
         this.lastLoadTime = System.currentTimeMillis();
      } else if(this.splashStage == 1) {
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(splashImages[0], 120, (320 - splashImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
         this.currentTime = System.currentTimeMillis();
         if(this.currentTime - this.lastLoadTime > 1700L) {
            ++this.splashStage;
            this.lastLoadTime = System.currentTimeMillis();
            splashImages[0] = null;
         }
      } else if(this.splashStage == 2) {
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(splashImages[1], 6, 6, Graphics.LEFT | Graphics.TOP);
         g.drawImage(splashImages[2], 120, (320 - splashImages[2].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
         g.setColor(155, 166, 173);
         g.drawString("\u793a\u4f8b\u6e38\u620f\u4ee3\u7406\u53d1\u884c", 120,
               (320 - splashImages[2].getHeight()) / 2 + splashImages[2].getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
         this.currentTime = System.currentTimeMillis();
         if(this.currentTime - this.lastLoadTime > 1700L) {
            ++this.splashStage;
            this.lastLoadTime = System.currentTimeMillis();
            splashImages[1] = null;
            splashImages[2] = null;
         }
      } else if(this.splashStage == 3) {
         this.currentTime = System.currentTimeMillis();
         if(this.dataLoaded) {
            ++this.splashStage;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("\u52a0\u8f7d\u6570\u636e,\u8bf7\u7a0d\u5019", 120, 160, Graphics.TOP | Graphics.HCENTER);
            Animation.load(0);
            splashImages[3] = null;
         } else {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(splashImages[3], 120, (320 - splashImages[3].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(77, 68, 77);
            if(this.currentTime - this.lastLoadTime > 1700L) {
               ++this.splashStage;
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.setColor(16777215);
               g.drawString("\u52a0\u8f7d\u6570\u636e,\u8bf7\u7a0d\u5019", 120, 160, Graphics.TOP | Graphics.HCENTER);
               Animation.load(0);
               splashImages[3] = null;
            }
         }
      } else if(this.splashStage == 4) {
         this.drawLoading(g);
         // Recomputed every loading frame from the current small font; lineHeight and hanWidth
         // must be set before any hub, list or message screen divides by them.
         lineHeight = g.getFont().getHeight() + 2;
         hanWidth = g.getFont().charWidth('\u6211');
      }
   }

   /**
    * Runs one loadStage step per frame with the post-incremented counter. Step 48 returns true and
    * moves to the sound prompt (state 7). The bar is drawn against a maximum of 48, so the earlier
    * idle steps still fill it gradually.
    */
   private final void drawLoading(Graphics g) {
      if(this.loadStage(this.loadProgress++)) {
         this.stateTimer = 0;
         this.state = 7;
      }

      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("\u52a0\u8f7d\u6570\u636e,\u8bf7\u7a0d\u5019", 120, 160, Graphics.TOP | Graphics.HCENTER);
      this.drawProgressBar(g, 280, 200, 240, this.loadProgress, 48, 1179603);
   }

   /**
    * OK or fire clears record stores 2 and 1 and starts a new game; back returns to the menu. The
    * key is consumed every frame, so one press is acted on once.
    */
   private final void drawClearRecordConfirm(Graphics g) {
      this.drawScreenFrame(g);
      g.setColor(16777215);
      int top = 106;
      g.drawString("\u8bb0\u5f55\u5c06\u88ab\u6e05\u7a7a", 120, top, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u662f\u5426\u7ee7\u7eed", 120, top + (fontHeight + 6), Graphics.TOP | Graphics.HCENTER);
      this.drawLeftSoftLabel(g);
      this.drawRightSoftLabel(g);
      if(this.isOkHeld() || this.keyState == 16) {
         this.selectedIndex = 0;
         GameMIDlet.syncRecordStore(2);
         GameMIDlet.syncRecordStore(1);
         this.startNewGame();
      } else if(this.isBackHeld()) {
         this.returnToMenu();
      }

      this.consumeKey();
   }

   /**
    * OK or fire ends the MIDlet through notifyDestroyed; back returns to the menu.
    */
   public final void drawExitConfirm(Graphics g) {
      this.drawScreenFrame(g);
      g.setColor(16777215);
      g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 106, Graphics.TOP | Graphics.HCENTER);
      this.drawLeftSoftLabel(g);
      this.drawRightSoftLabel(g);
      if(this.isOkHeld() || this.keyState == 16) {
         this.midlet.notifyDestroyed();
      } else if(this.isBackHeld()) {
         this.returnToMenu();
      }

      this.consumeKey();
   }

   /**
    * Shows the star backdrop for ten frames after the sound prompt, then opens the main menu on
    * its first item.
    */
   private final void drawFadeOut(Graphics g) {
      this.drawSplashBackground(g);
      this.stateTimer++;
      if(this.stateTimer == 10) {
         this.menuIndex = 0;
         this.returnToMenu();
         this.consumeKey();
      }
   }

   private final boolean hasPreviousMenu() {
      return this.menuIndex > 0;
   }

   private final boolean isNotLastMenu() {
      return this.menuIndex < 6;
   }

   /**
    * The press animation is finished once animTicks reaches the frame length of the clip chosen by
    * getAnimFrame. In state 22 that is the pressed clip.
    */
   private final boolean isTickComplete() {
      return this.animTicks >= Animation.getCached(39).getFrameLength(this.getAnimFrame());
   }

   private final void startMenuPressAnim() {
      this.state = 22;
      this.animTicks = 0;
   }

   /**
    * Keeps drawing the menu with the press animation; when it completes, the chosen action runs
    * and the key is consumed.
    */
   private final void drawMenuPressAnim(Graphics g) {
      this.drawSplashBackground(g);
      this.drawAnimFrames(g);
      if(this.isTickComplete()) {
         this.handleMenuSelect();
         this.consumeKey();
      }
   }

   /**
    * Each menu item has two clips in animation 39: 2 × index for the normal look and the next clip
    * for pressed. The sound item also uses its second clip while sound is off. For example, index
    * 2 with sound off gives clip 5, and index 4 while pressed gives clip 9.
    */
   private final int getAnimFrame() {
      int frame = this.menuIndex << 1;
      if(this.state == 22) {
         ++frame;
      } else if(this.menuIndex == 2 && !isSoundOn()) {
         ++frame;
      }

      return frame;
   }

   /**
    * Draws the scroll-arrow clip, which is 16 on the first item, 15 on the last and 14 otherwise.
    * Its phase comes from frameCount. The item clip is then drawn, and its phase advances through
    * animTicks once per call.
    */
   private final void drawAnimFrames(Graphics g) {
      Animation anim = Animation.getCached(39);
      int screenX = 120;
      int screenY = 290;
      int arrowFrame;
      if(!this.hasPreviousMenu()) {
         arrowFrame = 16;
      } else if(!this.isNotLastMenu()) {
         arrowFrame = 15;
      } else {
         arrowFrame = 14;
      }

      anim.drawFrameFlags(g, screenX, screenY, arrowFrame, frameCount % anim.getFrameLength(arrowFrame), 1073742144);
      int animFrame = this.getAnimFrame();
      anim.drawFrameFlags(g, screenX, screenY, animFrame, this.animTicks++ % anim.getFrameLength(animFrame), 1073742144);
   }

   /**
    * The menu input is read after drawing, and the key is consumed, so each press moves the cursor
    * once.
    */
   private final void drawMainMenu(Graphics g) {
      this.drawSplashBackground(g);
      this.drawAnimFrames(g);
      this.handleMenuInput();
      this.consumeKey();
   }

   /**
    * OK turns sound on and back turns it off. Both choices reset the stars and go to the ten-frame
    * fade into the menu (state 14).
    */
   private final void drawSoundPrompt(Graphics g) {
      this.drawScreenFrame(g);
      g.setColor(16777215);
      g.drawString("\u5173\u95ed\u58f0\u97f3\u53ef\u4ee5\u66f4\u6d41\u7545", 120, 96, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u7684\u8fdb\u884c\u6e38\u620f", 120, 116, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u662f \u5426 \u5f00 \u542f \u58f0 \u97f3 \uff1f", 120, 146, Graphics.TOP | Graphics.HCENTER);
      this.drawLeftSoftLabel(g);
      this.drawRightSoftLabel(g);
      if(this.isOkHeld()) {
         soundOn = true;
         this.state = 14;
         this.resetStarPositions();
         this.stateTimer = 0;
      } else if(this.isBackHeld()) {
         soundOn = false;
         this.state = 14;
         this.resetStarPositions();
         this.stateTimer = 0;
      }

      this.consumeKey();
   }

   /**
    * Sets stateTimer to 0, so loadLevelStep starts from step 0 and does its first real work at
    * step 39. It also resets the tip scroller and picks a random tip for the loading screen.
    */
   public void openMission(int index) {
      this.stateTimer = 0;
      this.state = 3;
      this.resetScroll();
      this.selectedIndex = index;
      currentTip = tips[GameMIDlet.randomNonNegative(tips.length)];
   }

   /**
    * Each frame shows the tip, runs one loadLevelStep and draws the bar with stateTimer out of 77.
    * When step 74 reports the level ready, the running level (state 4) takes over.
    */
   private final void drawLevelLoading(Graphics g) {
      this.drawScreenFrame(g);
      g.setColor(14262886);
      int tipY = 80 + (fontHeight + 5);
      this.drawPagedText(g, currentTip, 15, tipY, 210, 270);
      this.loadLevelStep(this.selectedIndex);
      this.drawLoadingProgress(g, this.stateTimer);
      if(this.levelLoaded) {
         this.stateTimer = 0;
         this.consumeKey();
         this.state = 4;
      }
   }

   private final void drawGameEnd(Graphics g) {
      this.drawScreenFrame(g);
      Sprite hud = Sprite.get(8);
      int top = hud.getFrameHeight(21);
      int minScroll = 320 - this.textLineStep * this.textLines - 30;
      if(--this.scrollY < minScroll) {
         this.scrollY = minScroll;
      }

      g.setClip(0, top, 240, 320 - top - borderColors.length);
      g.setColor(9502463);
      // Vertical centre of the area below the header frame.
      int centerY = top + (320 - top >> 1);
      g.drawString("\u6e38\u620f\u7ed3\u675f", 120, centerY, Graphics.BOTTOM | Graphics.HCENTER);
      // The continue prompt and fire key are ignored for the first ten frames so a held key does
      // not skip the screen. Fire returns to the menu on item 0 when header[0] is -1, and on item
      // 1 otherwise.
      if(++this.stateTimer > 10) {
         if(frameCount % 4 != 0 && frameCount % 4 != 1) {
            g.setColor(16777215);
         } else {
            g.setColor(16777215);
         }

         g.drawString("\u6309 5 \u952e \u7ee7 \u7eed", 120, centerY + (fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
         if(this.isFireHeld()) {
            if(GameMIDlet.header[0] == -1) {
               this.menuIndex = 0;
            } else {
               this.menuIndex = 1;
            }

            this.returnToMenu();
         }
      }

      this.consumeKey();
   }

   /**
    * Used by text pages opened from either the menu or a level. It resumes the level when
    * openedInLevel is set and returns to the menu otherwise. It drops the loaded text so the next
    * page reloads and restarts at its first line.
    */
   private final void closeTextPage() {
      if(this.openedInLevel) {
         this.state = 4;
         GameWorld.getInstance().resumeLevel();
      } else {
         this.returnToMenu();
      }

      this.loadedText = null;
      this.consumeKey();
   }

   private final void drawNoRecords(Graphics g) {
      this.drawScreenFrame(g);
      g.setColor(16777215);
      g.drawString("\u6682 \u65e0 \u8bb0 \u5f55", 120, 119, Graphics.HCENTER | Graphics.TOP);
      this.drawRightSoftKey(g);
      if(this.isBackHeld()) {
         this.closeTextPage();
      }
   }

   /**
    * Shows the scrolling task text and plays track 1 once.
    */
   protected void showTaskText() {
      this.state = 5;
      openMusicIntro();
   }

   /**
    * Loads entry 9 of /res/task.bin once, starting it 280 pixels down. It then scrolls up one
    * pixel per frame under a clip that hides the header.
    */
   private final void drawTaskText(Graphics g) {
      if(this.loadedText == null) {
         this.loadedText = this.loadText("/res/task.bin", 9);
         this.scrollY = 280;
         this.consumeKey();
         this.stateTimer = 0;
      }

      this.drawScreenFrame(g);
      Sprite hud = Sprite.get(8);
      int top = hud.getFrameHeight(21);
      top += 4;
      // Lowest offset: the text block's height, its top margin and half the visible area are taken
      // away from the screen height.
      int minScroll = 320 - (320 - top >> 1) - this.textLineStep * this.textLines - this.textTop;
      if(--this.scrollY < minScroll) {
         this.scrollY = minScroll;
      }

      g.setClip(0, top, 240, 320 - top - borderColors.length);
      g.setColor(9502463);
      this.drawWrappedText(g, this.loadedText, this.stateTimer, this.textLines, this.textLeft, this.textTop + this.scrollY, this.textLineStep, Graphics.LEFT | Graphics.TOP);
      // Ends on fire, or by itself once the text is within 130 pixels of its lowest offset. It
      // then backs up state, frees the story image and pixel buffer, and returns to the menu on
      // item 0.
      if(this.isFireHeld() || this.scrollY <= minScroll + 130) {
         GameMIDlet.backupState(false);
         this.storyImage = null;
         releasePixelBuffer();
         this.menuIndex = 0;
         this.returnToMenu();
         this.consumeKey();
      }
   }

   /**
    * Lists five values read from header slots 6, 8, 10, 12 and 14 (index × 2 + 6), one row every
    * 28 pixels.
    */
   private final void drawRankings(Graphics g) {
      this.drawScreenFrame(g);
      g.setColor(14262886);
      g.drawString("\u6392 \u884c \u699c", 120, 34, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);

      for(int i = 0; i < 5; ++i) {
         g.drawString("\u7b2c " + (i + 1) + " \u540d: ", 70, 85 + i * 28, Graphics.LEFT | Graphics.TOP);
         g.drawString("" + GameMIDlet.getHeaderValue(i * 2 + 6), 160, 85 + i * 28, Graphics.HCENTER | Graphics.TOP);
      }

      this.drawRightSoftKey(g);
      if(this.isBackHeld()) {
         this.closeTextPage();
      }
   }

   /**
    * Draws the number right to left with HUD frames 1 to 10 for digits 0 to 9. The lowest digit
    * goes at x and each earlier digit one digit-width further left. Negative values show as 0.
    */
   public static void drawDigits(Graphics g, int value, int x, int y) {
      int num = Math.max(0, value);
      Sprite hud = Sprite.get(8);
      int digits = countDigits(num);
      int digitWidth = hud.getFrameWidth(1);

      for(int i = 0; i < digits; ++i) {
         hud.paint(g, x, y, 1 + num % 10);
         num /= 10;
         x -= digitWidth;
      }
   }

   /**
    * Returns 1 for 0; for example, 305 gives 3 after two divisions leave a nonzero value.
    */
   private static int countDigits(int value) {
      int count = 1;
      while((value /= 10) != 0) {
         ++count;
      }

      return count;
   }

   /**
    * Tallies a finished mission over about 125 frames. Each row's x position shrinks as its slide
    * counter grows, so rows slide in from the right one after another. For example, a label at 240
    * - tick × 22 ends at 20 once its counter reaches 10.
    */
   private final void drawStatsScreen(Graphics g) {
      this.stateTimer++;
      this.drawScreenFrame(g);
      g.setColor(16777215);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      int height = g.getFont().getHeight();
      int charWidth = g.getFont().charWidth('\u6211');
      int top = 40;
      Sprite digits = Sprite.get(16);
      // each row slides in during its own ten-frame window
      if(this.stateTimer > 0 && this.stateTimer <= 10) {
         this.statTick0++;
      } else if(this.stateTimer > 10 && this.stateTimer <= 20) {
         this.statTick1++;
      } else if(this.stateTimer > 20 && this.stateTimer <= 30) {
         this.statTick2++;
      } else if(this.stateTimer > 30 && this.stateTimer <= 40) {
         this.statTick3++;
      } else if(this.stateTimer > 40 && this.stateTimer <= 50) {
         this.statTick4++;
      } else if(this.stateTimer > 50 && this.stateTimer <= 60) {
         this.statTick5++;
      } else if(this.stateTimer > 60 && this.stateTimer <= 70) {
         this.statTick6++;
      } else if(this.stateTimer > 70 && this.stateTimer <= 80) {
         this.statTick7++;
      }

      g.setColor(16776960);
      // Animation 0 supplies the rank marker and animation 60 the spinning coin; coin clip 8 loops
      // on frameCount.
      Animation marker = Animation.getCached(0);
      Animation coin = Animation.getCached(60);
      marker.drawFrame(g, 250 - this.statTick0 * 20, top, 0, 0);
      int badgeX = 360 - this.statTick0 * 20 - 21;
      int timesWidth = digits.getFrameWidth(70);
      this.drawRankBadge(g, badgeX, top);
      g.drawString(resultLabels[0], 240 - this.statTick1 * 23 - 3, top + height * 3 / 2 - 13, 0);
      drawNumber(g, Hero.honor, 240 + charWidth * 5 - this.statTick1 * 24 - 8, top + height * 3 / 2 - 7, true);
      g.drawString(resultLabels[1], 360 - this.statTick1 * 23 - 10, top + height * 3 / 2 - 13, 0);
      // transfer the reward money into the player's gold in steps
      if(this.stateTimer > 82 && this.stateTimer <= 125 && (this.stateTimer & 1) == 0) {
         // If rewardMoney starts at rewardTotal = 300, the step is 20 and fifteen even frames move
         // it all into gold. The window covers 21 even frames (84 to 124), so any remainder below
         // one step is moved in a single final transfer.
         int step = GameWorld.rewardTotal / 15;
         if(GameWorld.rewardMoney > 0) {
            if(GameWorld.rewardMoney / step == 0) {
               Hero.gold += GameWorld.rewardMoney;
               GameWorld.rewardMoney = 0;
            } else {
               Hero.gold += step;
               GameWorld.rewardMoney -= step;
            }
         }
      }

      int goldRight = drawNumber(g, Hero.gold, 360 + charWidth * 3 - this.statTick1 * 24 - 15, top + height * 3 / 2 - 7, true);
      short coinFrames = coin.getFrameLength(8);
      coin.drawFrame(g, goldRight + 11, top + height * 3 / 2 - 3, 8, frameCount % coinFrames);
      g.drawLine(5, top + height * 6 / 2 - 13, 240 - 6, top + height * 6 / 2 - 13);
      g.drawString(resultLabels[2], 240 - this.statTick2 * 22, top + height * 6 / 2 - 3, 0);
      int perfectRight = drawNumber(g, Hero.perfectShots, 240 + charWidth * 6 - this.statTick2 * 23, top + height * 6 / 2 + 3, true);
      digits.paint(g, perfectRight + 2, top + height * 6 / 2 + 2, 70);
      drawNumber(g, 50, perfectRight + timesWidth, top + height * 6 / 2 + 3, true);
      g.drawString("+", 360 - this.statTick2 * 20, top + height * 6 / 2 - 3, 0);
      coin.drawFrame(g, drawNumber(g, GameWorld.perfectShotBonus, 360 - this.statTick2 * 20 + charWidth, top + height * 6 / 2 + 3, true) + 11,
            top + height * 6 / 2 + 6, 8, frameCount % coinFrames);
      g.drawString(resultLabels[3], 240 - this.statTick3 * 22, top + height * 9 / 2 - 3, 0);
      int grenadeRight = drawNumber(g, GameWorld.grenadesLeft, 240 + charWidth * 6 - this.statTick3 * 23, top + height * 9 / 2 + 3, true);
      digits.paint(g, grenadeRight + 2, top + height * 9 / 2 + 2, 70);
      drawNumber(g, 10, grenadeRight + timesWidth, top + height * 9 / 2 + 3, true);
      g.drawString("+", 360 - this.statTick3 * 20, top + height * 9 / 2 - 3, 0);
      coin.drawFrame(g, drawNumber(g, GameWorld.grenadeBonus, 360 - this.statTick3 * 20 + charWidth, top + height * 9 / 2 + 3, true) + 11,
            top + height * 9 / 2 + 3 + 4, 8, frameCount % coinFrames);
      g.drawString(resultLabels[4], 240 - this.statTick4 * 22, top + height * 12 / 2 - 3, 0);
      int rocketRight = drawNumber(g, GameWorld.rocketsLeft, 240 + charWidth * 6 - this.statTick4 * 23, top + height * 12 / 2 + 3, true);
      digits.paint(g, rocketRight + 2, top + height * 12 / 2 + 2, 70);
      drawNumber(g, 5, rocketRight + timesWidth, top + height * 12 / 2 + 3, true);
      g.drawString("+", 360 - this.statTick4 * 20, top + height * 12 / 2 - 3, 0);
      coin.drawFrame(g, drawNumber(g, GameWorld.rocketBonus, 360 - this.statTick4 * 20 + charWidth, top + height * 12 / 2 + 3, true) + 11,
            top + height * 12 / 2 + 6, 8, frameCount % coinFrames);
      g.drawString(resultLabels[5], 240 - this.statTick5 * 22, top + height * 15 / 2 - 3, 0);
      int livesRight = drawNumber(g, GameWorld.livesUsed, 240 + charWidth * 6 - this.statTick5 * 23, top + height * 15 / 2 + 3, true);
      digits.paint(g, livesRight + 2, top + height * 15 / 2 + 2, 70);
      drawNumber(g, GameWorld.lifeFactor + 1, livesRight + timesWidth, top + height * 15 / 2 + 3, true);
      g.drawString("-", 360 - this.statTick5 * 20, top + height * 15 / 2 - 3, 0);
      coin.drawFrame(g, drawNumber(g, GameWorld.livesUsed * 50, 360 - this.statTick5 * 20 + charWidth, top + height * 15 / 2 + 3, true) + 11,
            top + height * 15 / 2 + 6, 8, frameCount % coinFrames);
      g.drawString(resultLabels[6], 240 - this.statTick6 * 22, top + height * 18 / 2 - 3, 0);
      coin.drawFrame(g, drawNumber(g, GameWorld.rewardMoney, 360 - this.statTick6 * 20 + charWidth, top + height * 18 / 2 + 3, true) + 11,
            top + height * 18 / 2 + 6, 8, frameCount % coinFrames);
      g.drawString("=", 360 - this.statTick6 * 20, top + height * 18 / 2 - 2, 0);
      g.drawString(resultLabels[7], 267 - this.statTick7 * 22, top + height * 21 / 2 - 3, 0);
      int rating;
      // The overall rating is 1 for totals up to 200, and otherwise (total - 150) / 100 + 2,
      // capped at 5. For example, 420 gives 270 / 100 + 2 = 4 and shows rankTitles[3]; 201 gives
      // 2.
      if(GameWorld.totalScore - 150 <= 50) {
         rating = 1;
      } else {
         rating = (GameWorld.totalScore - 150) / 100 + 2;
      }

      if(rating > rankTitles.length) {
         rating = rankTitles.length;
      }

      g.drawString(rankTitles[rating - 1], 360 - this.statTick7 * 22, top + height * 21 / 2 - 3, 0);
      g.setClip(0, 0, 240, 320);
      // After frame 125 the continue prompt appears. Fire backs up state, writes the record and
      // opens the mission list again (state 29).
      if(this.stateTimer > 125) {
         if(frameCount % 4 != 0 && frameCount % 4 != 1) {
            g.setColor(16777215);
         } else {
            g.setColor(16777215);
         }

         g.setClip(0, 0, 240, 320);
         g.drawString("\u6309 5 \u952e \u7ee7 \u7eed", 120, 320 - (fontHeight << 1) - borderColors.length + fontHeight + 15, Graphics.BOTTOM | Graphics.HCENTER);
         if(this.isFireHeld()) {
            GameMIDlet.backupState(false);
            this.saveRecord();
            this.state = 29;
         }
      }

      this.consumeKey();
   }

   /**
    * stateTimer here is the number of text lines to skip. OK advances one page of rowsPerPage
    * lines, or wraps to the first page once drawWrappedText reports the end. Back closes the page.
    */
   private final void drawIntroPage(Graphics g) {
      if(this.loadedText == null) {
         this.stateTimer = 0;
      }

      this.loadedText = this.loadText("/res/text.bin", 0);
      this.drawScreenFrame(g);
      g.setColor(16777215);
      this.textEnded = this.drawWrappedText(g, this.loadedText, this.stateTimer, this.rowsPerPage, this.textLeft, this.textTop, this.textLineStep, Graphics.LEFT | Graphics.TOP);
      this.drawLeftSoftKey(g);
      this.drawRightSoftKey(g);
      if(this.isOkHeld()) {
         if(this.textEnded) {
            this.stateTimer = 0;
         } else {
            this.stateTimer += this.rowsPerPage;
         }

         this.consumeKey();
      } else if(this.isBackHeld()) {
         this.closeTextPage();
      }
   }

   /**
    * Same paging as the intro page, reading entry 1 of /res/text.bin.
    */
   private final void drawTutorialPage(Graphics g) {
      if(this.loadedText == null) {
         this.stateTimer = 0;
      }

      this.loadedText = this.loadText("/res/text.bin", 1);
      this.drawScreenFrame(g);
      g.setColor(16777215);
      this.textEnded = this.drawWrappedText(g, this.loadedText, this.stateTimer, this.rowsPerPage, this.textLeft, this.textTop, this.textLineStep, Graphics.LEFT | Graphics.TOP);
      this.drawLeftSoftKey(g);
      this.drawRightSoftKey(g);
      if(this.isOkHeld()) {
         if(this.textEnded) {
            this.stateTimer = 0;
         } else {
            this.stateTimer += this.rowsPerPage;
         }

         this.consumeKey();
      } else if(this.isBackHeld()) {
         this.closeTextPage();
      }
   }

   /**
    * Runs once per repaint from the thread in run(). Each screen both draws and reads keyState
    * here, so input is handled at frame rate. repaintPending is held true for the whole call so no
    * new repaint is requested mid-frame.
    */
   public void paint(Graphics g) {
      ++frameCount;
      this.repaintPending = true;
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      updateSound();

      try {
         switch(this.state) {
         case 0:
            this.drawSplash(g);
            break;
         case 2:
            this.drawMainMenu(g);
            break;
         case 3:
            this.drawLevelLoading(g);
            break;
         case 4:
            // The running level updates before it paints, once per frame.
            GameWorld.getInstance().update();
            GameWorld.getInstance().paint(g);
            break;
         case 5:
            this.drawTaskText(g);
            break;
         case 6:
            this.drawGameEnd(g);
            break;
         case 7:
            this.drawSoundPrompt(g);
            break;
         case 9:
            this.drawIntroPage(g);
            break;
         case 10:
            this.drawTutorialPage(g);
            break;
         case 11:
            // Draws the pause screen and checks every frame whether the key to leave it is down.
            this.pause(g);
            this.resume();
            break;
         case 12:
            this.drawRankings(g);
            break;
         case 13:
            this.drawStatsScreen(g);
            break;
         case 14:
            this.drawFadeOut(g);
            break;
         case 16:
            this.drawNoRecords(g);
            break;
         case 18:
            this.drawCutscene(g);
            break;
         case 20:
            this.drawCutsceneLoading(g);
            break;
         case 21:
            this.drawClearRecordConfirm(g);
            break;
         case 22:
            this.drawMenuPressAnim(g);
            break;
         case 23:
            this.drawBaseHub(g);
            this.handleBaseHubInput();
            break;
         case 24:
         case 27:
         case 29:
            this.drawMissionList(g);
            this.handleMissionInput();
            break;
         case 25:
            this.drawMissionCategories(g);
            this.handleMissionCategoryInput();
            break;
         case 26:
            this.drawShop(g);
            this.handleShopInput();
            break;
         case 28:
            this.drawExitConfirm(g);
            break;
         case 30:
            this.drawMissionBriefing(g);
            this.handleMissionBriefingInput();
            break;
         case 31:
            gameController.paint(g);
            break;
         case 32:
            // The upgrade list is drawn and handled only while GameState.isPaused() is true;
            // otherwise the frame is left undrawn.
            if(GameState.isPaused()) {
               this.drawUpgradeList(g);
               this.handleUpgradeMenuInput();
            }
            break;
         case 50:
            this.drawLevelPicker(g);
            break;
         default:
            break;
         }
      } catch (Exception e) {
         setErrorMessage(e.toString());
         drawErrorMessage(g);
         e.printStackTrace();
         System.out.println(" painting err: _state = " + this.state + "  info = " + e);
      }

      this.repaintPending = false;
   }

   /**
    * Draws the hub panel, the description of the highlighted entry and five entry labels. The
    * highlighted one uses panel frame 2 + index and the others 7 + index, spaced by a digit-frame
    * height plus 2 pixels. The message box is drawn last so it covers everything.
    */
   public void drawBaseHub(Graphics g) {
      this.drawPanel(g);
      this.drawPagedText(g, introTexts[this.menuCursor], 24, 218, 199, 75);
      int letterStartX = 140;
      int letterStartY = 54;
      int letterSpacing = Sprite.get(16).getFrameHeight(11) + 2;

      for(int index = 0; index < 5; ++index) {
         if(this.menuCursor == index) {
            panelFrames.drawFrame(g, letterStartX, letterStartY + index * letterSpacing + 13, 2 + index, 0);
            g.setClip(0, 0, 240, 320);
         } else {
            panelFrames.drawFrame(g, letterStartX, letterStartY + index * letterSpacing + 13, 7 + index, 0);
         }
      }

      buttonFrames.drawFrameFlags(g, 52, 137, 1, frameCount % buttonFrames.getFrameLength(1), 1073742029);
      this.drawMessageBox(g);
   }

   /**
    * Draws text inside a box whose clip height is rounded down to whole lines; for example, 75
    * pixels with lineHeight 14 shows 5 lines. While GameWorld.drawTextBlock returns false, the
    * text rises two pixels per frame after the initial delay. Once it returns true again,
    * unscrolled text stays put. Scrolled text keeps rising until scrollWait runs out, then
    * restarts a full box height below the top.
    */
   public void drawPagedText(Graphics g, String text, int x, int y, int width, int height) {
      int visibleHeight = height;
      if(this.textScroll >= 0) {
         visibleHeight = height + this.textScroll;
      }

      g.setClip(x, y, 240, height / lineHeight * lineHeight);
      if(!GameWorld.drawTextBlock(g, x, y - this.textScroll, hanWidth, lineHeight, text, 0, width / hanWidth, visibleHeight / lineHeight, 16249266, true)) {
         if(--this.scrollDelay <= 0) {
            this.textScroll += 2;
            ++this.scrollPages;
            this.scrollWait = height / 2;
         }
      } else if(this.scrollPages == 0) {
         this.textScroll = 0;
      } else if(this.scrollWait-- <= 0) {
         this.textScroll = -height;
      } else {
         this.textScroll += 2;
         ++this.scrollPages;
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Called whenever the text shown changes, so the next text starts unscrolled and waits 20
    * frames before scrolling.
    */
   public void resetScroll() {
      this.textScroll = 0;
      this.scrollPages = 0;
      this.scrollWait = 0;
      this.scrollDelay = 20;
   }

   /**
    * Drops the splash backdrop image, since the hub and its screens do not use it.
    */
   public void enterBase() {
      this.resetScroll();
      this.state = 23;
      this.stateTimer = 0;
      this.clearBackground();
   }

   /**
    * Up and down wrap the cursor over five entries; fire or OK opens the entry if canProceedMenu
    * allows it. The star key toggles hardMode and sets gold to 100000 when turning it on, 10000
    * when turning it off. Back returns to the main menu.
    */
   private void handleBaseHubInput() {
      switch(this.getKeyState()) {
      case 4:
         --this.menuCursor;
         if(this.menuCursor < 0) {
            this.menuCursor = 4;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 8:
         ++this.menuCursor;
         if(this.menuCursor >= 5) {
            this.menuCursor = 0;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 16:
      case 262144:
         if(this.canProceedMenu()) {
            this.confirmMenuSelection();
            this.resetScroll();
         }

         this.clearKeyState();
         break;
      case 256:
         hardMode = !hardMode;
         if(hardMode) {
            Hero.gold = 100000;
            this.showMessage("\u5f00\u542f\u505a\u5f0a\u6a21\u5f0f", 16777215);
            break;
         }
         Hero.gold = 10000;
         this.showMessage("\u5f00\u542f\u6b63\u5e38\u6a21\u5f0f", 16777215);
         break;
      case 524288:
         this.state = 2;
         this.clearKeyState();
         break;
      default:
         break;
      }
   }

   /**
    * Resets hero progress and starts the cutscene loader from step 0.
    */
   private void startNewGame() {
      this.state = 20;
      this.loadProgress = 0;
      Hero.resetProgress();
   }

   /**
    * One load step per frame on a black screen; when it reports done, the cutscene starts and the
    * counter is reset.
    */
   private void drawCutsceneLoading(Graphics g) {
      if(this.loadCutsceneStep(this.loadProgress++)) {
         this.startCutscene();
         this.loadProgress = 0;
      }

      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      this.drawProgressBar(g, 280, 200, 240, this.loadProgress, 48, 1179603);
   }

   /**
    * Steps 0 to 24 and the gaps between listed steps do nothing, which spreads the bar over 48
    * steps. Steps 25 to 36 load the twelve cutscene images from /res/cg.bin, step 37 loads level
    * 56, and step 47 builds the thirteen-entry spriteImages array.
    */
   private final boolean loadCutsceneStep(int step) {
      switch(step) {
      // Allocates the arrays and then falls through, so step 25 also loads image 0.
      case 25:
         this.spriteImages = new Image[13];
         this.cgImages = new Image[12];
         this.spriteTicks = new int[13];
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
         this.cgImages[step - 25] = GameMIDlet.loadImage("/res/cg.bin", step - 25);
         break;
      case 37:
         this.levelLoaded = false;
         // Runs the whole level load for level 56 within this one frame, calling loadLevelStep
         // until its last step sets levelLoaded.
         while(!this.levelLoaded) {
            this.loadLevelStep(56);
         }
         break;
      case 47:
         // image 7 is shown twice in the cutscene
         System.arraycopy(this.cgImages, 0, this.spriteImages, 0, 8);
         this.spriteImages[8] = this.cgImages[7];
         System.arraycopy(this.cgImages, 8, this.spriteImages, 9, 4);
         // The twelve-entry array is dropped once its images have been copied.
         this.cgImages = null;
         break;
      case 48:
         return true;
      default:
         break;
      }

      return false;
   }

   private void startCutscene() {
      this.state = 18;
      this.initCutscene();
   }

   /**
    * Plays the opening in stages. Stages 0 to 1 slide in the first images, then flash to black and
    * shake image 6. Stage 2 moves image 7, and stages 3 to 5 run level 56 behind letterbox bars
    * with a fade from white and later to black. Stage 6 slides in images 8 to 11, and stage 7
    * shakes image 12. Stage 8 hands over to mission 0.
    */
   private void drawCutscene(Graphics g) {
      switch(cutsceneStage) {
      case 0:
         this.drawCutsceneScene(g);
         this.resetFadeState(true);
         break;
      case 1:
         this.drawCutsceneScene(g);
         if(this.fadeScreen(g, 6, 0, true)) {
            // After the fade finishes, image 6 enters from the left over ticks 1 to 3 and jitters
            // by 4 and then 2 pixels. It rests at the right edge, and at tick 15 the cutscene
            // moves to stage 2.
            switch(this.spriteTicks[6]) {
            case 0:
               break;
            case 1:
               g.drawImage(this.spriteImages[6], 81, 320 - this.spriteImages[6].getHeight() >> 1, Graphics.RIGHT | Graphics.TOP);
               break;
            case 2:
               g.drawImage(this.spriteImages[6], 163, 320 - this.spriteImages[6].getHeight() >> 1, Graphics.RIGHT | Graphics.TOP);
               break;
            case 3:
               g.drawImage(this.spriteImages[6], 240, (320 - this.spriteImages[6].getHeight() >> 1) + 4, Graphics.RIGHT | Graphics.TOP);
               break;
            case 4:
               g.drawImage(this.spriteImages[6], 233, (320 - this.spriteImages[6].getHeight() >> 1) - 4, Graphics.RIGHT | Graphics.TOP);
               break;
            case 5:
               g.drawImage(this.spriteImages[6], 240, (320 - this.spriteImages[6].getHeight() >> 1) + 2, Graphics.RIGHT | Graphics.TOP);
               break;
            case 6:
               g.drawImage(this.spriteImages[6], 240, (320 - this.spriteImages[6].getHeight() >> 1) - 2, Graphics.RIGHT | Graphics.TOP);
               break;
            default:
               g.drawImage(this.spriteImages[6], 240, 320 - this.spriteImages[6].getHeight() >> 1, Graphics.RIGHT | Graphics.TOP);
               break;
            }

            if(this.spriteTicks[6] == 15) {
               cutsceneStage = 2;
            }

            this.spriteTicks[6]++;
         }
         break;
      case 2:
         this.fillScreen(g, 0);
         // Once image 7 reaches x = 45, the level is reset and the fade is set to start fully
         // opaque, so stage 3 clears from white.
         if(this.animateSpriteFrame(g, 7, this.spriteX[7] >> 10, this.spriteY[7] >> 10, 45, this.spriteY[7] >> 10, 3)) {
            cutsceneStage = 3;
            GameWorld.getInstance().resetLevel();
            this.resetFadeState(false);
         }
         break;
      case 3:
         GameWorld.getInstance().update();
         GameWorld.getInstance().paint(g);
         if(this.fadeScreen(g, 40, 16777215, false)) {
            cutsceneStage = 4;
         }

         // Black bars over the top 80 and bottom 82 pixels letterbox the running level.
         g.setColor(0);
         g.fillRect(0, 0, 240, 80);
         g.fillRect(0, 238, 240, 82);
         g.drawImage(this.spriteImages[7], 45, this.spriteY[7] >> 10, 0);
         break;
      case 4:
         GameWorld.getInstance().update();
         GameWorld.getInstance().paint(g);
         g.setColor(0);
         g.fillRect(0, 0, 240, 80);
         g.fillRect(0, 238, 240, 82);
         g.drawImage(this.spriteImages[7], 45, this.spriteY[7] >> 10, 0);
         // Keeps the fade state reset each frame while this stage lasts, so stage 5's fade to
         // black starts from alpha 0.
         this.resetFadeState(true);
         break;
      case 5:
         GameWorld.getInstance().update();
         GameWorld.getInstance().paint(g);
         g.setColor(0);
         g.fillRect(0, 0, 240, 80);
         g.fillRect(0, 238, 240, 82);
         g.drawImage(this.spriteImages[7], 45, this.spriteY[7] >> 10, 0);
         if(this.fadeScreen(g, 20, 0, true)) {
            cutsceneStage = 6;
         }
         break;
      case 6:
         this.drawBlackScreen(g);
         // Image 9 moves first. Images 8, 10 and 11 follow in a chain, each starting only after
         // the one before it has settled. Image 9 is drawn once more at the end so it sits on top,
         // and stage 7 begins once image 11 has held for 40 ticks.
         if(this.animateSpriteMove(g, 9, this.spriteX[9] >> 10, this.spriteY[9] >> 10, 93, this.spriteY[9] >> 10, 4, true)) {
            if(this.animateSpriteMove(g, 8, this.spriteX[8] >> 10, this.spriteY[8] >> 10, 0, this.spriteY[8] >> 10, 4, true)
                  && this.animateSpriteTo(g, 10, this.spriteX[10] >> 10, this.spriteY[10] >> 10, 149, this.spriteY[10] >> 10, 4, true)
                  && this.animateSpriteTo(g, 11, this.spriteX[11] >> 10, this.spriteY[11] >> 10, this.spriteX[11] >> 10, 75, 4, false)
                  && this.spriteTicks[11] >= 40) {
               cutsceneStage = 7;
            }

            this.animateSpriteMove(g, 9, this.spriteX[9] >> 10, this.spriteY[9] >> 10, 93, this.spriteY[9] >> 10, 4, true);
         }
         break;
      case 7:
         if(this.fadeScreen(g, 5, 0, true)) {
            // Image 12 enters from the right over ticks 0 to 2, then jitters and settles; at tick
            // 9 the cutscene moves to stage 8.
            switch(this.spriteTicks[12]) {
            case 0:
               g.drawImage(this.spriteImages[12], 161, (320 - this.spriteImages[12].getHeight() >> 1) - 2, Graphics.LEFT | Graphics.TOP);
               break;
            case 1:
               g.drawImage(this.spriteImages[12], 81, (320 - this.spriteImages[12].getHeight() >> 1) - 2, Graphics.LEFT | Graphics.TOP);
               break;
            case 2:
               g.drawImage(this.spriteImages[12], 0, 320 - this.spriteImages[12].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
               break;
            case 3:
               g.drawImage(this.spriteImages[12], 2, (320 - this.spriteImages[12].getHeight() >> 1) - 4, Graphics.LEFT | Graphics.TOP);
               break;
            case 4:
               g.drawImage(this.spriteImages[12], -2, (320 - this.spriteImages[12].getHeight() >> 1) + 4, Graphics.LEFT | Graphics.TOP);
               break;
            case 5:
               g.drawImage(this.spriteImages[12], 1, (320 - this.spriteImages[12].getHeight() >> 1) + 3, Graphics.LEFT | Graphics.TOP);
               break;
            case 6:
               g.drawImage(this.spriteImages[12], -1, (320 - this.spriteImages[12].getHeight() >> 1) - 3, Graphics.LEFT | Graphics.TOP);
               break;
            case 7:
               g.drawImage(this.spriteImages[12], 0, (320 - this.spriteImages[12].getHeight() >> 1) + 1, Graphics.LEFT | Graphics.TOP);
               break;
            case 8:
               g.drawImage(this.spriteImages[12], 0, (320 - this.spriteImages[12].getHeight() >> 1) + 1, Graphics.LEFT | Graphics.TOP);
               break;
            case 9:
               g.drawImage(this.spriteImages[12], 0, 320 - this.spriteImages[12].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
               cutsceneStage = 8;
               break;
            default:
               break;
            }

            this.spriteTicks[12]++;
         }
         break;
      case 8:
         // Waits 15 frames, then frees the cutscene arrays. It opens mission list 0 with
         // returnState set to 18, which the list's back handler turns into the hub. It then starts
         // loading mission 0 at once.
         this.spriteTicks[13]++;
         if(this.spriteTicks[13] >= 15) {
            this.releaseCutsceneImages();
            this.openMissionList(0);
            this.openMission(0);
         }
         break;
      default:
         break;
      }
   }

   private void releaseCutsceneImages() {
      this.spriteImages = null;
      this.spriteX = null;
      this.spriteY = null;
      this.spriteTicks = null;
   }

   /**
    * The && chain starts each image only after the previous one returns true. The earlier calls
    * keep running every frame, so settled images are still drawn. Image 3 is drawn again last so
    * it covers images 4 and 5. The stage ends once image 5 has held for 58 ticks.
    */
   private void drawCutsceneScene(Graphics g) {
      this.drawBlackScreen(g);
      if(this.animateSpriteTo(g, 0, this.spriteX[0] >> 10, this.spriteY[0] >> 10, 0, 0, 4, false)
            && this.animateSpriteMove(g, 1, this.spriteX[1] >> 10, this.spriteY[1] >> 10, 1, this.spriteY[1] >> 10, 3, true)
            && this.animateSpriteMove(g, 2, this.spriteX[2] >> 10, this.spriteY[2] >> 10, 104, this.spriteY[2] >> 10, 4, true)
            && this.animateSpriteMove(g, 3, this.spriteX[3] >> 10, this.spriteY[3] >> 10, 1, this.spriteY[3] >> 10, 6, true)) {
         if(this.animateSpriteMove(g, 4, this.spriteX[4] >> 10, this.spriteY[4] >> 10, 1, this.spriteY[4] >> 10, 3, true)
               && this.animateSpriteMove(g, 5, this.spriteX[5] >> 10, this.spriteY[5] >> 10, this.spriteX[5] >> 10, 235, 2, false)
               && this.spriteTicks[5] >= 58) {
            cutsceneStage = 1;
         }

         this.animateSpriteMove(g, 3, this.spriteX[3] >> 10, this.spriteY[3] >> 10, 1, this.spriteY[3] >> 10, 6, true);
      }
   }

   /**
    * Positions are pixel values × 1024; for example, -106496 is -104 pixels, so image 1 starts off
    * the left edge. The tick array has 14 entries so index 13 can serve as the stage 8 timer.
    */
   private void initCutscene() {
      this.spriteTicks = new int[14];
      this.fadeTicks = 0;
      cutsceneStage = 0;
      this.spriteX = new int[]{0, -106496, 387072, 491520, -59392, 59392, 0, -153600, -153600, 396288, 245760, 0};
      this.spriteY = new int[]{-81920, 80896, 71680, 125952, 241664, 327680, 0, 245760, 0, 0, 92160, 327680};
   }

   // slides a cutscene image to its target with one bounce frame
   private boolean animateSpriteMove(Graphics g, int index, int fromX, int fromY, int toX, int toY, int steps, boolean horizontal) {
      // Callers pass the image's current position as the start, so each frame covers 1/steps of
      // the remaining distance. This is an ease-out that snaps to the target on the bounce frame.
      // For example, image 1 going from -104 to 1 with 3 steps moves to -69, -46 and -31, then
      // draws at 5 on tick 4 and at 1 afterwards. It returns true from tick steps + 6.
      int stepX = (toX - fromX << 10) / steps;
      int stepY = (toY - fromY << 10) / steps;
      this.spriteTicks[index]++;
      if(this.spriteTicks[index] <= steps) {
         g.drawImage(this.spriteImages[index], (this.spriteX[index] += stepX) >> 10, (this.spriteY[index] += stepY) >> 10, 0);
      } else if(this.spriteTicks[index] == steps + 1) {
         if(horizontal) {
            if(stepX > 0) {
               g.drawImage(this.spriteImages[index], toX + 4, toY, 0);
            } else {
               g.drawImage(this.spriteImages[index], toX - 4, toY, 0);
            }
         } else if(stepY > 0) {
            g.drawImage(this.spriteImages[index], toX, toY + 4, 0);
         } else {
            g.drawImage(this.spriteImages[index], toX, toY - 4, 0);
         }
      } else {
         g.drawImage(this.spriteImages[index], toX, toY, 0);
         if(this.spriteTicks[index] >= steps + 6) {
            return true;
         }
      }

      return false;
   }

   // like animateSpriteMove, but with two bounce frames
   private boolean animateSpriteTo(Graphics g, int index, int fromX, int fromY, int toX, int toY, int steps, boolean horizontal) {
      int stepX = (toX - fromX << 10) / steps;
      int stepY = (toY - fromY << 10) / steps;
      this.spriteTicks[index]++;
      if(this.spriteTicks[index] <= steps) {
         g.drawImage(this.spriteImages[index], (this.spriteX[index] += stepX) >> 10, (this.spriteY[index] += stepY) >> 10, 0);
      } else if(this.spriteTicks[index] == steps + 1) {
         if(horizontal) {
            if(stepX > 0) {
               g.drawImage(this.spriteImages[index], toX + 4, toY, 0);
            } else {
               g.drawImage(this.spriteImages[index], toX - 4, toY, 0);
            }
         } else if(stepY > 0) {
            g.drawImage(this.spriteImages[index], toX, toY + 4, 0);
         } else {
            g.drawImage(this.spriteImages[index], toX, toY - 4, 0);
         }
      } else if(this.spriteTicks[index] == steps + 2) {
         if(horizontal) {
            if(stepX > 0) {
               g.drawImage(this.spriteImages[index], toX - 2, toY, 0);
            } else {
               g.drawImage(this.spriteImages[index], toX + 2, toY, 0);
            }
         } else if(stepY > 0) {
            g.drawImage(this.spriteImages[index], toX, toY - 2, 0);
         } else {
            g.drawImage(this.spriteImages[index], toX, toY + 2, 0);
         }
      } else {
         g.drawImage(this.spriteImages[index], toX, toY, 0);
         if(this.spriteTicks[index] >= steps + 7) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws the image where it is and then moves it 1/steps of the remaining distance; from tick
    * steps + 1 it draws at the target and returns true.
    */
   private boolean animateSpriteFrame(Graphics g, int index, int fromX, int fromY, int toX, int toY, int steps) {
      int stepX = (toX - fromX << 10) / steps;
      int stepY = (toY - fromY << 10) / steps;
      this.spriteTicks[index]++;
      if(this.spriteTicks[index] <= steps) {
         g.drawImage(this.spriteImages[index], this.spriteX[index] >> 10, this.spriteY[index] >> 10, 0);
         if(this.spriteTicks[index] >= 0) {
            this.spriteY[index] += stepY;
            this.spriteX[index] += stepX;
         }

         return false;
      }

      g.drawImage(this.spriteImages[index], toX, toY, 0);
      return true;
   }

   /**
    * A fade-in starts from transparent and a fade-out from opaque; either way the tick count
    * restarts.
    */
   private void resetFadeState(boolean fadeIn) {
      this.fadeTicks = 0;
      if(fadeIn) {
         this.fadeAlpha = 0;
      } else {
         this.fadeAlpha = 255;
      }
   }

   /**
    * Each frame lays a translucent wash of the colour over the screen and steps alpha by 255 /
    * duration. With duration 6 the wash reaches alpha 42, 84, 126, 168 and 210 on ticks 1 to 5. On
    * tick 6 a fade-in fills the screen solid and returns true, and it keeps returning true on
    * later calls.
    */
   private boolean fadeScreen(Graphics g, int duration, int color, boolean fadeIn) {
      this.fadeTicks++;
      if(this.fadeTicks >= duration) {
         if(fadeIn) {
            this.fillScreen(g, color);
         }

         return true;
      }

      fillAlphaRect(g, 0, 0, 240, 320, this.fadeAlpha << 24 | color);
      if(fadeIn) {
         this.fadeAlpha += 255 / duration;
      } else {
         this.fadeAlpha -= 255 / duration;
      }

      return false;
   }

   public void drawBlackScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * Fills a scratch row buffer with one ARGB value and blends it in horizontal strips of 4800 /
    * width rows. For width 240 that is 20 rows per drawRGB call, with the last strip trimmed to
    * fit the rectangle. The clip is left set to the rectangle.
    */
   public static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
      if(pixelBuffer == null) {
         pixelBuffer = new int[4800];
      }

      for(int i = 0; i < 4800; ++i) {
         pixelBuffer[i] = argb;
      }

      int rows = pixelBuffer.length / width;
      g.setClip(x, y, width, height);

      for(int rowY = y; rowY < y + height; rowY += rows) {
         if(rowY + rows > y + height) {
            rows = y + height - rowY;
         }

         g.drawRGB(pixelBuffer, 0, width, x, rowY, width, rows, true);
      }
   }

   /**
    * hardMode lets every entry through. For entries 1 and 3, when GameState.won is false and
    * GameState.isPaused() is true, the order controller handles flag 3 instead and the entry does
    * not open. Entries 1 and 2 need the training category (0) complete, and entry 3 also needs
    * rank 1 or higher. A blocked entry shows a message.
    */
   private boolean canProceedMenu() {
      if(hardMode) {
         return true;
      }

      switch(this.menuCursor) {
      case 0:
         return true;
      case 1:
         if(!GameState.won && GameState.isPaused()) {
            if(gameController.onKey(GameData.flagData[3][0], false)) {
               gameController.startOrder(GameData.flagData[3][0], GameData.flagTexts[3][1], this.state);
            }

            this.clearKeyState();
            return false;
         }

         if(this.isMissionComplete(0)) {
            return true;
         }

         this.showMessage("\u8bad\u7ec3\u573a\u4efb\u52a1\u8fd8\u672a\u5b8c\u6210", 16777215);
         break;
      case 2:
         if(this.isMissionComplete(0)) {
            return true;
         }

         this.showMessage("\u8bad\u7ec3\u573a\u4efb\u52a1\u8fd8\u672a\u5b8c\u6210", 16777215);
         break;
      case 3:
         if(!GameState.won && GameState.isPaused()) {
            if(gameController.onKey(GameData.flagData[3][0], false)) {
               gameController.startOrder(GameData.flagData[3][0], GameData.flagTexts[3][1], this.state);
            }

            return false;
         }

         if(Hero.rank < 1) {
            this.showMessage("\u519b\u9636\u4e0d\u8db3\uff0c\u518d\u53bb\u8bad\u7ec3\u4e00\u4e0b\u5427\uff01", 16777215);
            return false;
         }

         if(!this.isMissionComplete(0)) {
            this.showMessage("\u8bad\u7ec3\u573a\u4efb\u52a1\u8fd8\u672a\u5b8c\u6210", 16777215);
            return false;
         }

         return true;
      case 4:
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * True when every mission in the category's index range is unlocked, or always when hardMode is
    * on.
    */
   protected boolean isMissionComplete(int category) {
      if(hardMode) {
         return true;
      }

      int beginIndex = this.getMissionStart(category);
      int endIndex = this.getMissionEnd(category);

      for(int i = beginIndex; i < endIndex; ++i) {
         if(!GameWorld.isUnlocked(i)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Entry 0 opens the training missions, entry 1 the category picker (starting on category 1),
    * entry 2 the shop and entry 3 category 6. Entry 4 returns to the main menu.
    */
   private void confirmMenuSelection() {
      switch(this.menuCursor) {
      case 0:
         this.openMissionList(0);
         break;
      case 1:
         this.state = 25;
         this.selectedMission = 1;
         break;
      case 2:
         this.initShop();
         break;
      case 3:
         this.openMissionList(6);
         break;
      case 4:
         this.state = 2;
         break;
      default:
         break;
      }
   }

   /**
    * Adds up the sizes of all earlier categories; for category 3 that is 5 + 5 + 10 = 20.
    */
   private int getMissionStart(int category) {
      int sum = 0;

      for(int i = 0; i < category; ++i) {
         sum += categorySizes[i];
      }

      return sum;
   }

   private int getMissionEnd(int category) {
      return this.getMissionStart(category) + categorySizes[category];
   }

   /**
    * Fits as many rows as (160 - 2 × lineHeight) / lineHeight allows; with lineHeight 14 that is
    * 9. The page count is rounded up, so a 10-mission category gets 2 pages. The current state is
    * remembered for the back key, and the cursor starts on the first mission.
    */
   private void openMissionList(int category) {
      this.selectedMission = category;
      this.missionStart = this.getMissionStart(category);
      this.missionEnd = this.getMissionEnd(category);
      this.itemsPerPage = (160 - lineHeight * 2) / lineHeight;
      this.pageCount = (this.missionEnd - this.missionStart) / this.itemsPerPage;
      if((this.missionStart - this.missionEnd) % this.itemsPerPage != 0) {
         ++this.pageCount;
      }

      this.returnState = this.state;
      this.missionCursor = this.missionStart;
      this.missionSize = this.missionEnd - this.missionStart;
      this.pageIndex = 0;
      this.state = 24;
   }

   /**
    * Lists one page of missions. A mission is greyed when the one before it is locked; in category
    * 6 this check starts only after index 50. The selection box is six wide glyphs wide around the
    * cursor row. When there is more than one page, a page counter is shown, and an arrow appears
    * while later pages remain.
    */
   private void drawMissionList(Graphics g) {
      this.drawPanel(g);
      int startItem = this.missionStart + this.pageIndex * this.itemsPerPage;
      int endItem = Math.min(this.missionStart + (this.pageIndex + 1) * this.itemsPerPage, this.missionEnd);
      int centerX = 76 + (148 >> 1);

      for(int i = startItem; i < endItem; ++i) {
         g.setColor(16777215);
         if(this.selectedMission != 6) {
            if(i - 1 >= 0 && !GameWorld.isUnlocked(i - 1)) {
               g.setColor(11250342);
            }
         } else if(i > 50 && !GameWorld.isUnlocked(i - 1)) {
            g.setColor(11250342);
         }

         g.drawString(GameData.missionTexts[i][0], centerX, 40 + (i - startItem + 1) * lineHeight + 5, Graphics.TOP | Graphics.HCENTER);
      }

      int selWidth = hanWidth * 6;
      this.drawSelectionBox(g, 76 + (148 - selWidth >> 1), 40 + ((this.missionCursor - startItem + 1) * lineHeight + 4), selWidth, lineHeight);
      this.drawPagedText(g, GameData.missionTexts[this.missionCursor][4], 24, 218, 199, 75);
      panelFrames.drawFrame(g, 118, 52, 26, 0);
      if(this.pageCount > 1) {
         drawNumber(g, this.pageIndex + 1, centerX - 10, 200 - lineHeight + 8, false);
         this.spriteBank.paint(g, centerX, 200 - lineHeight + 8, 82);
         drawNumber(g, this.pageCount, centerX + 10, 200 - lineHeight + 8, false);
      }

      if(this.pageIndex + 1 < this.pageCount) {
         cursorFrames.drawFrame(g, 217, 190, 7, frameCount % cursorFrames.getFrameLength(7));
      }

      iconFrames.drawFrameFlags(g, 53, 131, 1, frameCount % iconFrames.getFrameLength(1), 1073742029);
      this.drawMessageBox(g);
   }

   /**
    * Moving past a page boundary changes pageIndex with the cursor, and the cursor is clamped at
    * both ends of the range. Confirm opens the briefing (state 30) unless the previous mission is
    * still locked, with the same category-6 exception as the list drawing.
    */
   private void handleMissionInput() {
      switch(this.getKeyState()) {
      case 4:
         --this.missionCursor;
         if(this.missionCursor < this.missionStart) {
            this.missionCursor = this.missionStart;
         } else if(this.missionCursor < this.missionStart + this.pageIndex * this.itemsPerPage) {
            --this.pageIndex;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 8:
         ++this.missionCursor;
         if(this.missionCursor >= this.missionEnd) {
            this.missionCursor = this.missionEnd - 1;
         } else if(this.missionCursor >= this.missionStart + (this.pageIndex + 1) * this.itemsPerPage) {
            ++this.pageIndex;
         }

         this.clearKeyState();
         this.resetScroll();
         break;
      case 16:
      case 262144:
         if(this.missionCursor - 1 >= 0 && this.selectedMission != 6 && !GameWorld.isUnlocked(this.missionCursor - 1)) {
            this.showMessage("\u8fd8\u662f\u5148\u5b8c\u6210\u4e4b\u524d\u7684\u4efb\u52a1\u5427\uff01", 16777215);
            this.clearKeyState();
            this.resetScroll();
            break;
         }

         if(this.selectedMission == 6 && this.missionCursor > 50 && !GameWorld.isUnlocked(this.missionCursor - 1)) {
            this.showMessage("\u8fd8\u662f\u5148\u5b8c\u6210\u4e4b\u524d\u7684\u4efb\u52a1\u5427\uff01", 16777215);
            this.clearKeyState();
            this.resetScroll();
            break;
         }

         this.resetScroll();
         this.state = 30;
         this.clearKeyState();
         break;
      case 524288:
         this.state = this.returnState;
         if(this.returnState == 18) {
            this.state = 23;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      default:
         break;
      }
   }

   /**
    * Draws five category rows, each with as many stars as its number. The selected row, from
    * selectedMission (1 to 5), gets the highlighted label frame and a box.
    */
   private void drawMissionCategories(Graphics g) {
      this.drawPanel(g);
      this.drawSelectionBox(g, 97, 52 + (this.spriteBank.getFrameHeight(51) + 10) * (this.selectedMission - 1),
            this.spriteBank.getFrameWidth(51) * 6 + 4, this.spriteBank.getFrameHeight(51) + 4);
      GameWorld.drawTextBlock(g, 24, 218, hanWidth, lineHeight, missionDescriptions[this.selectedMission - 1], 0, 199 / hanWidth, 75 / lineHeight, 16249266, false);

      for(int index = 0; index < 5; ++index) {
         int rowY = 52 + (this.spriteBank.getFrameHeight(51) + 10) * index;
         this.drawStars(g, 100 + hanWidth, rowY, index + 1);
         if(index == this.selectedMission - 1) {
            this.spriteBank.paint(g, 100, rowY, 88 + index);
         } else {
            this.spriteBank.paint(g, 100, rowY, 93 + index);
         }
      }

      buttonFrames.drawFrameFlags(g, 52, 137, 1, frameCount % buttonFrames.getFrameLength(1), 1073742029);
      this.drawMessageBox(g);
   }

   /**
    * Up and down wrap selectedMission within 1 to 5.
    */
   private void handleMissionCategoryInput() {
      switch(this.getKeyState()) {
      case 4:
         this.selectedMission--;
         if(this.selectedMission < 1) {
            this.selectedMission = 5;
         }

         this.clearKeyState();
         break;
      case 8:
         this.selectedMission++;
         if(this.selectedMission >= 6) {
            this.selectedMission = 1;
         }

         this.clearKeyState();
         break;
      case 16:
      case 262144: {
         // every earlier category has to be finished first
         int previous = this.selectedMission;
         do {
            // Once every earlier category has passed, the rank check needs Hero.rank of at least
            // selectedMission - 1 unless hardMode is on. For example, category 3 needs categories
            // 2, 1 and 0 complete and rank 2 or higher.
            if(--previous < 0) {
               if(Hero.rank < this.selectedMission - 1 && !hardMode) {
                  this.showMessage("\u519b\u9636\u4e0d\u8db3\uff01", 16777215);
                  this.clearKeyState();
                  return;
               }

               this.openMissionList(this.selectedMission);
               this.clearKeyState();
               return;
            }
         } while(this.isMissionComplete(previous));

         this.showMessage("\u5148\u505a\u5b8c\u4e4b\u524d\u7684\u4efb\u52a1\u5427\uff01", 16777215);
         this.clearKeyState();
         return;
      }
      case 524288:
         this.enterBase();
         this.clearKeyState();
         break;
      default:
         break;
      }
   }

   /**
    * Draws the star frame count times, side by side.
    */
   private void drawStars(Graphics g, int x, int y, int count) {
      for(int i = 0; i < count; ++i) {
         this.spriteBank.paint(g, x + this.spriteBank.getFrameWidth(51) * i, y, 51);
      }
   }

   /**
    * Two nested rectangles in different colours give a two-pixel outline just outside the area.
    */
   public void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(16750217);
      g.drawRect(x - 2, y - 2, width + 4, height + 2);
      g.setColor(16664873);
      g.drawRect(x - 1, y - 1, width + 2, height);
   }

   /**
    * With 18 items and 6 per page, this gives 3 pages; it also starts the shop in the browsing
    * sub-state.
    */
   private void initShop() {
      this.itemCursor = 0;
      this.pageTopItem = 0;
      this.itemsPerPage = 6;
      this.pageCount = itemCount / this.itemsPerPage;
      if(itemCount % this.itemsPerPage != 0) {
         ++this.pageCount;
      }

      this.buyState = 0;
      this.pageIndex = 0;
      this.state = 26;
   }

   /**
    * Each shopData row holds the item type, price, required rank and required upgrade level, in
    * that order.
    */
   private int getItemCost(int index) {
      return GameData.shopData[index][1];
   }

   /**
    * Lists one page of six items. Each row shows an icon, name and price, greyed when canBuy fails
    * with its messages suppressed. Below the list come the description of the highlighted item,
    * the page counter, gold, rank and, in buyState 1, the confirmation dialog.
    */
   public void drawShop(Graphics g) {
      this.drawDialogFrame(g, true);
      this.pageTopItem = this.pageIndex * this.itemsPerPage;
      int endItem = Math.min((this.pageIndex + 1) * this.itemsPerPage, itemCount);
      int nameX = 17 + 25;
      panelFrames.drawFrame(g, 111, 52 + (this.itemCursor - this.pageTopItem + 1) * 21 - 2 + 12, 29, 0);

      for(int i = this.pageTopItem; i < endItem; ++i) {
         if(this.itemCursor == i) {
            g.setColor(16578194);
         } else {
            g.setColor(13232608);
         }

         if(!this.canBuy(GameData.shopData[i][0], i, false)) {
            g.setColor(11250342);
         }

         int rowY = 52 + (i - this.pageTopItem + 1) * 21;
         // Called only to fill itemSlot[1] with the icon frame used on the next line.
         this.getItemSlot(GameData.shopData[i][0]);
         cursorFrames.drawFrame(g, 27, rowY + 10, itemSlot[1], 0);
         g.drawString(GameData.shopTexts[i][0], nameX + 5, rowY, Graphics.TOP | Graphics.LEFT);
         g.drawString("" + this.getItemCost(i), 227 - hanWidth * 3, rowY, Graphics.TOP | Graphics.LEFT);
      }

      this.drawPagedText(g, GameData.shopTexts[this.itemCursor][1], 15, 242, 212, 50);
      drawNumber(g, this.pageIndex + 1, 112, 202, false);
      this.spriteBank.paint(g, 122, 203, 82);
      drawNumber(g, this.pageCount, 129, 202, false);
      if(this.pageIndex + 1 < this.pageCount) {
         cursorFrames.drawFrame(g, 220, 205, 7, frameCount % cursorFrames.getFrameLength(7));
      }

      drawNumber(g, Hero.gold, 182, 16, true);
      this.drawRankBadge(g, 32, 47);
      switch(this.buyState) {
      case 1:
         this.drawDialog(g, "\u662f\u5426\u8d2d\u4e70" + GameData.shopTexts[this.itemCursor][0] + "?");
         break;
      default:
         break;
      }

      this.drawMessageBox(g);
   }

   /**
    * The first confirm opens the purchase dialog. The second runs canBuy with its messages on and,
    * if it passes and no message box is up, applies the item and charges its price. Back closes
    * the dialog, or leaves the shop for the hub and backs up state.
    */
   public void handleShopInput() {
      switch(this.getKeyState()) {
      case 4:
         --this.itemCursor;
         if(this.itemCursor < 0) {
            this.itemCursor = 0;
         } else if(this.itemCursor < this.pageIndex * this.itemsPerPage) {
            --this.pageIndex;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 8:
         ++this.itemCursor;
         if(this.itemCursor >= itemCount) {
            this.itemCursor = itemCount - 1;
         } else if(this.itemCursor >= (this.pageIndex + 1) * this.itemsPerPage) {
            ++this.pageIndex;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 16:
      case 262144:
         switch(this.buyState) {
         case 0:
            this.buyState = 1;
            break;
         case 1: {
            int itemType = GameData.shopData[this.itemCursor][0];
            if(this.canBuy(itemType, this.itemCursor, true)) {
               if(!this.messageVisible) {
                  this.applyReward(this.getItemSlot(itemType), this.itemCursor);
               }

               this.showMessage("\u8d2d\u4e70\u6210\u529f", 16777215);
               this.buyState = 0;
            } else {
               this.buyState = 0;
            }

            this.resetScroll();
            this.clearKeyState();
            break;
         }
         default:
            break;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 524288:
         switch(this.buyState) {
         case 0:
         case 2:
            this.enterBase();
            GameMIDlet.backupState(false);
            break;
         case 1:
            this.buyState = 0;
            break;
         default:
            break;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      default:
         break;
      }
   }

   /**
    * Text longer than 160 / hanWidth characters is wrapped; with hanWidth 12 that is 13 characters
    * per line. The key is cleared so the press that caused the message does not close it straight
    * away.
    */
   public void showMessage(String message, int color) {
      this.messageVisible = true;
      this.messageText = message;
      this.messageColor = color;
      this.charsPerLine = 160 / hanWidth;
      if(this.messageText.length() > this.charsPerLine) {
         this.messageScrolls = true;
      } else {
         this.messageScrolls = false;
      }

      this.clearKeyState();
   }

   /**
    * Screen draw methods call this last, before their input handler runs. While the box is up it
    * clears keyState every frame, so the handler sees no key. Fire, OK or back only closes the
    * box.
    */
   private void drawMessageBox(Graphics g) {
      if(this.messageVisible) {
         int width = 248;
         int height = 80;
         int x = -4;
         // The box is 248 × 80 starting at x = -4, so it runs past both screen edges and is
         // vertically centred at y = 120. The border loop shrinks it by one pixel per ring for
         // five rings.
         int y = 320 - height >> 1;
         g.setColor(5065799);
         g.fillRect(x, y, width, height);
         int length = borderColors.length;

         for(int i = 0; i < length; ++i) {
            g.setColor(borderColors[length - i - 1]);
            g.drawRect(x, y, width, height);
            ++x;
            ++y;
            width -= 2;
            height -= 2;
         }

         g.setColor(this.messageColor);
         if(this.messageScrolls) {
            GameWorld.drawTextBlock(g, 40, y + 10, hanWidth, lineHeight, this.messageText, 0, this.charsPerLine, 10, this.messageColor, false);
         } else {
            g.drawString(this.messageText, 120, 320 - lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
         }

         this.spriteBank.paint(g, 4, y + 1, 53);
         this.spriteBank.paint(g, 240 - this.spriteBank.getFrameWidth(53) - 4, y + 1, 53);
      }

      if(this.messageVisible) {
         if(this.getKeyState() == 16 || this.isBackHeld() || this.isOkHeld()) {
            this.messageVisible = false;
         }

         this.clearKeyState();
      }
   }

   /**
    * Same box as drawMessageBox with both soft-key labels, but it never closes itself; the
    * caller's buyState decides when it goes away.
    */
   private void drawDialog(Graphics g, String message) {
      int width = 248;
      int height = 80;
      int x = -4;
      int y = 320 - height >> 1;
      this.charsPerLine = 160 / hanWidth;
      g.setColor(5065799);
      g.fillRect(x, y, width, height);
      int length = borderColors.length;

      for(int i = 0; i < length; ++i) {
         g.setColor(borderColors[length - i - 1]);
         g.drawRect(x, y, width, height);
         ++x;
         ++y;
         width -= 2;
         height -= 2;
      }

      GameWorld.drawTextBlock(g, 40, y + 10, hanWidth, lineHeight, message, 0, this.charsPerLine, 10, 16777215, false);
      Sprite hud = Sprite.get(8);
      hud.drawAligned(g, 5, y + height - 2, 16, Graphics.LEFT | Graphics.BOTTOM);
      hud.drawAligned(g, 235, y + height - 2, 14, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Applies the reward code from getItemSlot(type)[0], then subtracts the item's price from gold.
    * Level-based codes raise a level and refresh the stat it indexes in GameData.upgrades.
    */
   private void applyReward(int[] rewardType, int itemIndex) {
      switch(rewardType[0]) {
      case 0:
         Hero.grantItem(0);
         break;
      case 1:
         Hero.grantItem(1);
         break;
      case 2:
         Hero.grantItem(2);
         break;
      case 3:
         Actor.DEFAULT_RANGE = 300;
         break;
      case 4:
         Hero.medkits++;
         break;
      case 5:
         Hero.scopeLevel++;
         Hero.statMods[1][0] = GameData.upgrades[5][Hero.scopeLevel];
         break;
      case 6:
         Hero.bulletLevel++;
         Hero.bulletDamage = GameData.upgrades[6][Hero.bulletLevel];
         break;
      case 7:
         Projectile.healLevel++;
         Hero.ammoType = 3;
         Projectile.healAmount = GameData.upgrades[7][Projectile.healLevel];
         break;
      case 8:
         Hero.grantItem(3);
         break;
      case 9:
         Hero.hasBoots = true;
         break;
      case 10:
         Hero.hasVest = true;
         break;
      case 11:
         Hero.hasHelmet = true;
         break;
      case 12:
         Hero.hasSuit = true;
         break;
      default:
         break;
      }

      Hero.gold -= this.getItemCost(itemIndex);
   }

   /**
    * Each level and count is stored as one byte, so values must fit in a signed byte. Honor and
    * gold take four bytes each, least significant first. Bytes 22 to 27 hold game flags, and the
    * rest of the 50-byte buffer is unused.
    */
   public static void saveGame() {
      saveBuffer[0] = (byte)Hero.rifleLevel;
      saveBuffer[1] = (byte)Hero.pistolLevel;
      saveBuffer[2] = (byte)Hero.grenadeLevel;
      saveBuffer[3] = (byte)Hero.bombLevel;
      saveBuffer[4] = Hero.hasHelmet ? (byte)1 : (byte)0;
      saveBuffer[5] = Hero.hasVest ? (byte)1 : (byte)0;
      saveBuffer[6] = Hero.hasBoots ? (byte)1 : (byte)0;
      saveBuffer[7] = (byte)Projectile.healLevel;
      saveBuffer[8] = (byte)Hero.bulletLevel;
      saveBuffer[9] = (byte)Hero.medkits;
      saveBuffer[10] = Actor.DEFAULT_RANGE == 300 ? (byte)1 : (byte)0;
      saveBuffer[11] = (byte)Hero.scopeLevel;
      saveBuffer[12] = Hero.hasSuit ? (byte)1 : (byte)0;
      saveBuffer[13] = (byte)Hero.rank;
      saveBuffer[14] = (byte)Hero.honor;
      saveBuffer[15] = (byte)(Hero.honor >> 8);
      saveBuffer[16] = (byte)(Hero.honor >> 16);
      saveBuffer[17] = (byte)(Hero.honor >> 24);
      saveBuffer[18] = (byte)Hero.gold;
      saveBuffer[19] = (byte)(Hero.gold >> 8);
      saveBuffer[20] = (byte)(Hero.gold >> 16);
      saveBuffer[21] = (byte)(Hero.gold >> 24);
      saveBuffer[22] = Hero.hasRadio ? (byte)1 : (byte)0;
      saveBuffer[23] = GameState.over ? (byte)1 : (byte)0;
      saveBuffer[24] = GameState.finished ? (byte)1 : (byte)0;
      saveBuffer[25] = GameState.dying ? (byte)1 : (byte)0;
      saveBuffer[26] = GameState.won ? (byte)1 : (byte)0;
      saveBuffer[27] = GameWorld.tutorialSeen ? (byte)1 : (byte)0;
   }

   /**
    * Reads the layout written by saveGame and recomputes heal amount, bullet damage and scope stat
    * from the upgrade tables. Stored levels must therefore be valid indexes there. Range flag 1
    * restores 300, and any other value restores 240.
    */
   public void loadGame() {
      Hero.rifleLevel = saveBuffer[0];
      Hero.pistolLevel = saveBuffer[1];
      Hero.grenadeLevel = saveBuffer[2];
      Hero.bombLevel = saveBuffer[3];
      Hero.hasHelmet = saveBuffer[4] == 1;
      Hero.hasVest = saveBuffer[5] == 1;
      Hero.hasBoots = saveBuffer[6] == 1;
      Projectile.healLevel = saveBuffer[7];
      Projectile.healAmount = GameData.upgrades[7][Projectile.healLevel];
      Hero.bulletLevel = saveBuffer[8];
      Hero.bulletDamage = GameData.upgrades[6][Hero.bulletLevel];
      Hero.medkits = saveBuffer[9];
      Actor.DEFAULT_RANGE = saveBuffer[10] == 1 ? 300 : 240;
      Hero.scopeLevel = saveBuffer[11];
      Hero.statMods[1][0] = GameData.upgrades[5][Hero.scopeLevel];
      Hero.hasSuit = saveBuffer[12] == 1;
      Hero.rank = saveBuffer[13];
      Hero.honor = GameMIDlet.bytesToInt(saveBuffer, 14, 4);
      Hero.gold = GameMIDlet.bytesToInt(saveBuffer, 18, 4);
      Hero.hasRadio = saveBuffer[22] == 1;
      GameState.over = saveBuffer[23] == 1;
      GameState.finished = saveBuffer[24] == 1;
      GameState.dying = saveBuffer[25] == 1;
      GameState.won = saveBuffer[26] == 1;
      GameWorld.tutorialSeen = saveBuffer[27] == 1;
   }

   /**
    * Checks, in order: hardMode, price, then the rank in shopData column 2. Items 3, 6, 13, 19 and
    * 20 can only be bought while not yet owned. Any other item needs the owned level to be exactly
    * one below the level in column 3. For example, an item needing level 2 is buyable only at
    * level 1; lower levels get a message that the level is too low, and higher ones a message that
    * it is already owned. showReason controls whether these messages are shown.
    */
   private boolean canBuy(int itemType, int itemIndex, boolean showReason) {
      if(hardMode) {
         return true;
      }

      if(Hero.gold < this.getItemCost(itemIndex)) {
         if(showReason) {
            this.showMessage("\u91d1\u94b1\u4e0d\u8db3", 16777215);
         }

         return false;
      }

      if(Hero.rank < GameData.shopData[itemIndex][2]) {
         if(showReason) {
            this.showMessage("\u8d2d\u4e70\u6b64\u6b66\u5668\u9700\u8981\u66f4\u9ad8\u7684\u519b\u9636", 16777215);
         }

         return false;
      }

      switch(itemType) {
      case 3:
         if(this.getOwnedCount(itemType) < 300) {
            return true;
         }

         if(showReason) {
            this.showMessage("\u5df2\u8d2d\u4e70", 16777215);
         }

         return false;
      case 6:
         if(Hero.hasSuit) {
            if(showReason) {
               this.showMessage("\u5df2\u8d2d\u4e70", 16777215);
            }

            return false;
         }

         return true;
      case 13:
         if(!Hero.hasRadio) {
            return true;
         }

         if(showReason) {
            this.showMessage("\u5df2\u8d2d\u4e70", 16777215);
         }

         return false;
      case 19:
         if(Hero.hasVest) {
            if(showReason) {
               this.showMessage("\u5df2\u8d2d\u4e70", 16777215);
            }

            return false;
         }

         return true;
      case 20:
         if(Hero.hasHelmet) {
            if(showReason) {
               this.showMessage("\u5df2\u8d2d\u4e70", 16777215);
            }

            return false;
         }

         return true;
      default:
         if(this.getOwnedCount(itemType) == GameData.shopData[itemIndex][3] - 1) {
            return true;
         }

         if(this.getOwnedCount(itemType) < GameData.shopData[itemIndex][3] - 1) {
            if(showReason) {
               this.showMessage("\u6b66\u5668\u7b49\u7ea7\u4e0d\u591f", 16777215);
            }
         } else if(showReason) {
            this.showMessage("\u5df2\u8d2d\u4e70", 16777215);
         }

         return false;
      }
   }

   /**
    * Several item types share one counter, such as types 1, 7 and 16 all reading the rifle level.
    * Types 6, 13, 19 and 20 return 0 because canBuy checks their owned flags directly.
    */
   private int getOwnedCount(int itemType) {
      switch(itemType) {
      case 0:
      case 5:
      case 15:
         return Hero.medkits;
      case 1:
      case 7:
      case 16:
         return Hero.rifleLevel;
      case 2:
      case 10:
      case 14:
         return Projectile.healLevel;
      case 3:
         return Actor.DEFAULT_RANGE;
      case 4:
      case 9:
      case 18:
         return Hero.bulletLevel;
      case 6:
         return 0;
      case 8:
         return Hero.pistolLevel;
      case 11:
         return Hero.grenadeLevel;
      case 12:
      case 17:
      case 21:
         return Hero.scopeLevel;
      case 13:
         return 0;
      case 19:
         return 0;
      case 20:
         return 0;
      default:
         return 0;
      }
   }

   /**
    * Fills the shared itemSlot array and returns it, so a second call overwrites what the first
    * returned. Types sharing a counter also share a reward code and icon.
    */
   private int[] getItemSlot(int itemType) {
      switch(itemType) {
      case 0:
      case 5:
      case 15:
         itemSlot[0] = 4;
         itemSlot[1] = 10;
         return itemSlot;
      case 1:
      case 7:
      case 16:
         itemSlot[0] = 0;
         itemSlot[1] = 14;
         return itemSlot;
      case 2:
      case 10:
      case 14:
         itemSlot[0] = 7;
         itemSlot[1] = 15;
         return itemSlot;
      case 3:
         itemSlot[0] = 3;
         itemSlot[1] = 19;
         return itemSlot;
      case 4:
      case 9:
      case 18:
         itemSlot[0] = 6;
         itemSlot[1] = 9;
         return itemSlot;
      case 6:
         itemSlot[0] = 12;
         itemSlot[1] = 15;
         return itemSlot;
      case 8:
         itemSlot[0] = 1;
         itemSlot[1] = 18;
         return itemSlot;
      case 11:
         itemSlot[0] = 2;
         itemSlot[1] = 14;
         return itemSlot;
      case 12:
      case 17:
      case 21:
         itemSlot[0] = 5;
         itemSlot[1] = 16;
         return itemSlot;
      case 13:
         itemSlot[0] = 8;
         itemSlot[1] = 8;
         return itemSlot;
      case 19:
         itemSlot[0] = 10;
         itemSlot[1] = 12;
         return itemSlot;
      case 20:
         itemSlot[0] = 11;
         itemSlot[1] = 17;
         return itemSlot;
      default:
         return null;
      }
   }

   /**
    * Shows the mission text scrolling in the panel, with missionData column 4 and column 3 drawn
    * as numbers beside their icons.
    */
   public void drawMissionBriefing(Graphics g) {
      this.drawPanel(g);
      this.drawPagedText(g, GameData.missionTexts[this.missionCursor][4], 76 + 15, 40 + this.spriteBank.getFrameHeight(30) + lineHeight / 2, 128,
            160 - this.spriteBank.getFrameHeight(30) - lineHeight / 2);
      panelFrames.drawFrame(g, 58, 230, 24, 0);
      panelFrames.drawFrame(g, 121, 53, 23, 0);
      this.spriteBank.paint(g, 26 + this.spriteBank.getFrameWidth(54), 253, 86);
      this.spriteBank.paint(g, 24, 253, 54);
      Sprite.get(8).paint(g, 120, 253, 32);
      this.spriteBank.paint(g, 120 + this.spriteBank.getFrameWidth(38), 253, 38);
      drawNumber(g, GameData.missionData[this.missionCursor][4], 24 + this.spriteBank.getFrameWidth(38) + this.spriteBank.getFrameWidth(54) + 10, 256, true);
      drawNumber(g, GameData.missionData[this.missionCursor][3], 120 + this.spriteBank.getFrameWidth(38) + this.spriteBank.getFrameWidth(86) + 10, 256, true);
      iconFrames.drawFrameFlags(g, 53, 131, 1, frameCount % iconFrames.getFrameLength(1), 1073742029);
   }

   /**
    * Confirm starts loading this mission, while back returns to the mission list (state 29) with
    * its cursor and page unchanged.
    */
   private void handleMissionBriefingInput() {
      switch(this.getKeyState()) {
      case 16:
      case 262144:
         this.openMission(this.missionCursor);
         this.clearKeyState();
         break;
      case 524288:
         this.state = 29;
         this.clearKeyState();
         break;
      default:
         break;
      }
   }

   /**
    * Digits are drawn right to left from frame base + digit (60 for large digits, 72 for small),
    * starting count digit-widths right of x. The return value is one digit-width past that start.
    * For example, 305 with width 8 at x = 100 draws 5, 0 and 3 at 124, 116 and 108 and returns
    * 132, where callers place a following icon.
    */
   private static int drawNumber(Graphics g, int value, int x, int y, boolean bigNum) {
      int num = Math.max(0, value);
      Sprite digits = Sprite.get(16);
      int count = countDigits(num);
      int baseFrame;
      int digitWidth;
      if(bigNum) {
         baseFrame = 60;
         digitWidth = digits.getFrameWidth(baseFrame);
      } else {
         baseFrame = 72;
         digitWidth = digits.getFrameWidth(baseFrame);
      }

      int digitX = x + count * digitWidth;
      int rightEdge = digitX;

      for(int i = 0; i < count; ++i) {
         digits.paint(g, digitX, y, baseFrame + num % 10);
         num /= 10;
         digitX -= digitWidth;
      }

      return rightEdge + digitWidth;
   }

   /**
    * Shared frame for the hub, mission list, categories and briefing. It draws the background, the
    * upper content panel with bevelled edges, and the lower text box at y = 206 with shaded edges
    * and corner pieces. It finishes with gold, the rank badge and the bottom icons.
    */
   private void drawPanel(Graphics g) {
      this.drawBackground(g);
      this.drawHeader(g);
      int left = 72;
      int top = 35;
      int width = 158;
      Sprite frame = Sprite.get(16);
      frame.paint(g, left - 1, top, 55);
      frame.paint(g, left + width - frame.getFrameWidth(56), top, 56);
      this.drawEdgeLine(g, false, 76, 35, 223, 35);
      this.drawEdgeLine(g, true, 226, 41, 226, 201);
      this.drawEdgeLine(g, false, 80, 201, 228, 201);
      this.drawEdgeLine(g, true, 71, 42, 71, 200);
      g.setColor(1579030);
      g.drawRect(75, 39, 150, 162);
      panelFrames.drawFrame(g, left + 4 + frame.getFrameWidth(1), top + 5 + frame.getFrameHeight(1), 12, 0);
      int boxX = 12;
      int boxY = 206;
      int boxWidth = 232 - boxX;
      int boxHeight = 83;
      panelFrames.drawFrame(g, boxX + frame.getFrameWidth(3) + 1, boxY + frame.getFrameHeight(3) + 9 + 7, 28, 0);
      this.drawEdgeShade(g, false, boxX, boxY, 232, 206);
      this.drawEdgeShade(g, true, 230, 206, 230, 206 + boxHeight - 2);
      this.drawEdgeShade(g, false, boxX + 5, 206 + boxHeight, 230, 206 + boxHeight);
      frame.paint(g, boxX, boxY + 3 + boxHeight - frame.getFrameHeight(59), 59);
      this.drawEdgeShade(g, true, boxX + 1, 206, boxX + 1, 206 + boxHeight);
      frame.paint(g, boxX + 5 - frame.getFrameWidth(53) / 2, boxY - frame.getFrameHeight(53) / 2, 53);
      frame.paint(g, boxX + boxWidth - frame.getFrameWidth(53) / 2 - 4, boxY - frame.getFrameHeight(53) / 2, 53);
      frame.paint(g, boxX + boxWidth + 1, boxY + 3 + boxHeight - frame.getFrameHeight(59), -2147483589);
      this.drawMoneyLine(g, 139, 21);
      this.drawRankBadge(g, 197, 22);
      this.drawRankIconPair(g, 16, 17);
   }

   /**
    * Draws two panel frames near the bottom, at x = 44 and x = 204.
    */
   private void drawRankIconPair(Graphics g, int leftFrame, int rightFrame) {
      panelFrames.drawFrame(g, 44, 320 - 13, leftFrame, 0);
      panelFrames.drawFrame(g, 204, 320 - 13, rightFrame, 0);
   }

   /**
    * Draws four parallel one-pixel lines in three shades, giving a four-pixel bevel; vertical
    * edges are offset in x and horizontal ones in y.
    */
   private void drawEdgeLine(Graphics g, boolean isVertical, int x1, int y1, int x2, int y2) {
      if(isVertical) {
         g.setColor(6842464);
         g.drawLine(x1, y1, x2, y2);
         g.drawLine(x1 + 2, y1, x2 + 2, y2);
         g.setColor(9932943);
         g.drawLine(x1 + 1, y1, x2 + 1, y2);
         g.setColor(5460815);
         g.drawLine(x1 + 3, y1, x2 + 3, y2);
      } else {
         g.setColor(6842464);
         g.drawLine(x1, y1, x2, y2);
         g.drawLine(x1, y1 + 2, x2, y2 + 2);
         g.setColor(9932943);
         g.drawLine(x1, y1 + 1, x2, y2 + 1);
         g.setColor(5460815);
         g.drawLine(x1, y1 + 3, x2, y2 + 3);
      }
   }

   /**
    * A two-pixel version of drawEdgeLine with two shades.
    */
   private void drawEdgeShade(Graphics g, boolean isVertical, int x1, int y1, int x2, int y2) {
      if(isVertical) {
         g.setColor(8356475);
         g.drawLine(x1, y1, x2, y2);
         g.setColor(6842464);
         g.drawLine(x1 + 1, y1, x2 + 1, y2);
      } else {
         g.setColor(8356475);
         g.drawLine(x1, y1, x2, y2);
         g.setColor(6842464);
         g.drawLine(x1, y1 + 1, x2, y2 + 1);
      }
   }

   private void drawHeader(Graphics g) {
      hudFrames.drawFrameFlags(g, 123, 8, 11, 0, -2147483409);
   }

   /**
    * Fills the screen and draws a set of nested rectangles and top lines in several shades, with
    * corner pieces from sprite 16 frames 57 and 58.
    */
   public void drawBackground(Graphics g) {
      int inset = 1;
      int top = 0;
      g.setColor(1315860);
      g.fillRect(0, 0, 240, 320);
      g.setColor(borderColors[4]);
      g.drawRect(inset + 1, inset + 1, 240 - (inset + 2) - 1, 320 - (top + 2) - 2);
      g.setColor(5065799);
      g.fillRect(inset + 3, inset + 3, 240 - (inset + 6) - 1, 320 - (top + 6) - 2);
      g.setColor(6842464);
      g.drawRect(inset, top, 240 - inset - 1, 320 - top - 2);
      g.drawRect(inset + 3, inset + 3, 240 - (inset + 6) - 1, 320 - (top + 6) - 2);
      g.setColor(8356475);
      g.drawRect(inset + 2, inset + 2, 240 - (inset + 4) - 1, 320 - (inset + 4) - 2);
      g.setColor(11448233);
      g.drawLine(0, top + 1, 240, top + 1);
      g.setColor(13291460);
      g.drawLine(0, top + 2, 240, top + 2);
      g.setColor(8356475);
      g.drawLine(0, top + 3, 240, top + 3);
      Sprite sprite = Sprite.get(16);
      sprite.paint(g, 1, 0, 57);
      sprite.paint(g, 1, 320 - sprite.getFrameHeight(58) + 1, 58);
   }

   /**
    * Frame for the shop and upgrade list: title frame 0 for the shop, 1 otherwise, plus the list
    * area and description box.
    */
   public void drawDialogFrame(Graphics g, boolean shopTitle) {
      this.drawBackground(g);
      Sprite sprite = Sprite.get(16);
      if(shopTitle) {
         panelFrames.drawFrame(g, 121, 31, 0, 0);
      } else {
         panelFrames.drawFrame(g, 121, 31, 1, 0);
      }

      g.setColor(8356475);
      g.drawRect(11, 40, 220, 181);
      g.setColor(2041881);
      g.fillRect(12, 41, 219, 180);
      g.setColor(5065799);
      g.fillRect(12, 40, 5, 5);
      g.fillRect(229, 40, 7, 4);
      g.setColor(6842464);
      g.drawRect(11, 221 + sprite.getFrameHeight(53), 219, 59);
      g.setColor(987146);
      g.drawRect(12, 222 + sprite.getFrameHeight(53), 217, 57);
      sprite.paint(g, 10, 39 + sprite.getFrameHeight(59), 1073741883);
      sprite.paint(g, 226 + sprite.getFrameWidth(59), 39 + sprite.getFrameHeight(59), -1073741765);
      panelFrames.drawFrame(g, 118, 129, 13, 0);
      panelFrames.drawFrame(g, 124, 51, 27, 0);
      sprite.paint(g, 6, 221, 53);
      sprite.paint(g, 225, 221, 53);
      panelFrames.drawFrame(g, 120, 251 + sprite.getFrameHeight(53), 14, 0);
      this.drawRankIconPair(g, 16, 17);
   }

   /**
    * Starts the flash animation when the rank has risen since the last call, then draws the icon
    * and remembers the rank.
    */
   public void drawRankBadge(Graphics g, int x, int y) {
      if(this.lastGrade < Hero.rank) {
         this.gradeFlash = true;
      }

      this.drawRankIcon(g, x, y, Hero.rank);
      this.lastGrade = Hero.rank;
   }

   /**
    * Ranks 0 to 4 use HUD icon frames 36, 37, 38, 35 and 39; rank 0 is drawn 7 pixels lower. Panel
    * frame 18 + rank is drawn to the right of the icon. While flashing, the flash clip advances
    * one frame per call until its length is reached.
    */
   public void drawRankIcon(Graphics g, int baseX, int baseY, int ranking) {
      int iconFrame = 0;
      switch(ranking) {
      case 0:
         iconFrame = 36;
         break;
      case 1:
         iconFrame = 37;
         break;
      case 2:
         iconFrame = 38;
         break;
      case 3:
         iconFrame = 35;
         break;
      case 4:
         iconFrame = 39;
         break;
      default:
         break;
      }

      if(this.gradeFlash) {
         Animation.getCached(56).drawFrame(g, baseX + 15, baseY, 30, this.gradeFrame);
         this.gradeFrame++;
         if(this.gradeFrame >= Animation.getCached(56).getFrameLength(30)) {
            this.gradeFlash = false;
            this.gradeFrame = 0;
         }
      }

      if(ranking == 0) {
         Sprite.get(8).paint(g, baseX, baseY + 7, iconFrame);
      } else {
         Sprite.get(8).paint(g, baseX, baseY, iconFrame);
      }

      panelFrames.drawFrame(g, baseX + 19 + Sprite.get(8).getFrameWidth(iconFrame), baseY + 2, 18 + ranking, 0);
   }

   /**
    * Draws the money icon with gold in large digits right after it.
    */
   public void drawMoneyLine(Graphics g, int x, int y) {
      this.spriteBank.paint(g, x, y, 54);
      drawNumber(g, Hero.gold, x + this.spriteBank.getFrameWidth(54), y + 2, true);
   }

   /**
    * Clears to black, then draws five shrinking one-pixel rectangles in the border colours. A
    * 20-pixel line is added down each side at the top for each ring, and the header goes over it.
    */
   public void drawScreenFrame(Graphics g) {
      this.fillScreen(g, 0);
      int x = 0;
      int y = 0;
      int w = 239;
      int h = 320;

      for(int j = 0; j < borderColors.length; ++j) {
         g.setColor(borderColors[j]);
         g.drawRect(x, y, w, h);
         ++x;
         ++y;
         w -= 2;
         h -= 2;
      }

      int lineX = 0;
      int lineY = 0;
      int lineWidth = 239;

      for(int j = 0; j < borderColors.length; ++j) {
         g.setColor(borderColors[j]);
         g.drawLine(lineX, lineY, lineX, lineY + 20);
         g.drawLine(lineX + lineWidth, lineY, lineX + lineWidth, lineY + 20);
         ++lineX;
         lineWidth -= 2;
      }

      this.drawHeader(g);
   }

   /**
    * Increments selectedIndex, writes it with the hero's kill, death and mission counts into
    * header slots 0, 2, 3 and 4, and backs up state.
    */
   public void saveRecord() {
      Hero hero = GameWorld.getInstance().getHero();
      this.selectedIndex++;
      GameMIDlet.setHeaderValue(2, hero.killCount);
      GameMIDlet.setHeaderValue(3, hero.deathCount);
      GameMIDlet.setHeaderValue(4, hero.missionsDone);
      GameMIDlet.setHeaderValue(0, this.selectedIndex);
      GameMIDlet.backupState(false);
      this.stateTimer = 0;
      this.consumeKey();
   }

   /**
    * Chooses the actor class from the type code; codes not listed get a plain Actor.
    */
   public static final Actor createActor(int typeCode, Animation anim) {
      switch(typeCode) {
      case 0:
         return new Hero(typeCode, anim);
      case 1:
      case 2:
      case 3:
         return new Enemy(typeCode, anim);
      case 4:
      case 5:
      case 18:
      case 19:
         return new Arm(typeCode, anim);
      case 6:
      case 7:
      case 10:
      case 20:
      case 26:
         return new Missile(typeCode, anim);
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 22:
      case 23:
      case 28:
      case 29:
      case 30:
      case 31:
      case 33:
      case 44:
      case 61:
         return new Projectile(typeCode, anim);
      case 40:
         return new PathFollower(typeCode, anim);
      case 45:
         return new Unit(typeCode, anim);
      default:
         return new Actor(typeCode, anim);
      }
   }

   /**
    * The resource starts with an 8-byte header: line count (2 bytes), rows per page, left margin,
    * top margin, line step and byte length (2 bytes). The text follows as 2-byte characters.
    * Layout fields are stored on this object as side effects. A missing resource returns null and
    * leaves the old layout values.
    */
   public String loadText(String path, int index) {
      String text = null;
      byte[] textData = GameMIDlet.loadResourceBytes(path, index);
      if(textData != null) {
         this.textLines = GameMIDlet.bytesToInt(textData, 0, 2);
         this.rowsPerPage = GameMIDlet.bytesToInt(textData, 2, 1);
         this.textLeft = GameMIDlet.bytesToInt(textData, 3, 1);
         this.textTop = GameMIDlet.bytesToInt(textData, 4, 1);
         this.textLineStep = GameMIDlet.bytesToInt(textData, 5, 1);
         int textLength = GameMIDlet.bytesToInt(textData, 6, 2) / 2;
         char[] chars = new char[textLength];

         for(int idx = 0; idx < textLength; ++idx) {
            chars[idx] = (char)GameMIDlet.bytesToInt(textData, idx * 2 + 8, 2);
         }

         text = new String(chars);
         System.gc();
         return text;
      }

      return text;
   }

   /**
    * Skips skipLines lines, then draws up to maxLines lines lineStep pixels apart. It returns true
    * only when the last line read had no line break after it, meaning the text ended. For example,
    * "a", "b", "c" on three lines with skip 1 and max 1 draws "b" and returns false.
    */
   public boolean drawWrappedText(Graphics g, String text, int skipLines, int maxLines, int x, int y, int lineStep, int anchor) {
      int start = 0;
      int lineEnd;
      do {
         // lines are separated by "\r\n"
         lineEnd = text.indexOf(13, start);
         if(--skipLines < 0) {
            maxLines--;
            if(lineEnd == -1) {
               g.drawString(text.substring(start), x, y, anchor);
            } else {
               g.drawString(text.substring(start, lineEnd), x, y, anchor);
            }

            y += lineStep;
         }

         // Moves past both characters of the break.
         start = lineEnd + 2;
      } while(lineEnd >= 0 && maxLines > 0);

      return lineEnd < 0;
   }

   public final void setCameraTarget(Actor target) {
      this.cameraMode = 1;
      this.cameraTarget = target;
   }

   /**
    * Stores the target so that the point (x, y) ends up 120 pixels right and 160 pixels down from
    * the view's corner, in fixed point.
    */
   public final void setCameraPosition(int x, int y) {
      this.cameraMode = 0;
      this.targetX = x - 120 << 10;
      this.targetY = y - 160 << 10;
   }

   /**
    * While GameWorld is in state 4 the camera does not move and is only clamped and applied.
    * Otherwise it steps toward a fixed point or follows an actor, depending on cameraMode.
    */
   public void updateCamera() {
      if(GameWorld.getInstance().state == 4) {
         this.applyCamera();
         return;
      }

      switch(this.cameraMode) {
      case 0:
         this.moveToFixedPoint();
         break;
      case 1:
         this.followCameraTarget();
         break;
      default:
         break;
      }
   }

   //移动到指定坐标系
   private final void moveToFixedPoint() {
      this.stepCameraTo(this.targetX, this.targetY);
   }

   /**
    * Switches to mode 2, so updateCamera stops moving the camera. The camera corner is set 120
    * pixels left of and 140 pixels above the given fixed-point point, then clamped and applied.
    */
   public void centerCameraOn(int x, int y) {
      this.cameraMode = 2;
      int worldWidth = GameWorld.getInstance().viewport.getPixelWidth() << 10;
      int worldHeight = GameWorld.getInstance().viewport.getPixelHeight() << 10;
      //随着角色移动
      cameraX = Math.max(x - 122880, 0);
      cameraX = Math.min(x - 122880, worldWidth);// windowWidth >> 1
      cameraY = Math.max(y - 143360, 0);
      cameraY = Math.min(y - 143360, worldHeight);// windowHeight >> 1
      this.applyCamera();
   }

   /**
    * Follows actor 0 of the current world.
    */
   public void followCameraActor() {
      this.cameraMode = 1;
      this.setCameraTarget(GameWorld.getInstance().getActor(0));
   }

   /**
    * Aims to put the actor at the centre of a 240 × 280 pixel window.
    */
   private final void followCameraTarget() {
      int windowWidth = 245760;
      int windowHeight = 286720;
      Actor target = this.cameraTarget.self();
      this.stepCameraTo(target.posX - windowWidth / 2, target.posY - windowHeight / 2);
   }

   public final boolean isCameraSettled() {
      return this.cameraSettled;
   }

   /**
    * Moves each axis at most 7 pixels (7168) per call and snaps once within that. For example, a
    * 20-pixel gap closes as 7, 7 and then 6. cameraSettled turns true on the first call that moves
    * neither axis.
    */
   private final void stepCameraTo(int destX, int destY) {
      int lastX = cameraX;
      int lastY = cameraY;
      if(cameraX < destX) {
         if(destX - cameraX > 7168) {
            cameraX += 7168;
         } else {
            cameraX = destX;
         }
      } else if(cameraX > destX) {
         if(cameraX - destX > 7168) {
            cameraX -= 7168;
         } else {
            cameraX = destX;
         }
      }

      if(cameraY < destY) {
         if(destY - cameraY > 7168) {
            cameraY += 7168;
         } else {
            cameraY = destY;
         }
      } else if(cameraY > destY) {
         if(cameraY - destY > 7168) {
            cameraY -= 7168;
         } else {
            cameraY = destY;
         }
      }

      this.applyCamera();
      this.cameraSettled = cameraX == lastX && cameraY == lastY;
   }

   /**
    * Clamps the camera so the 240 × 280 window stays inside the world, then hands the whole-pixel
    * corner to the world's section loader and the tile map view.
    */
   public void applyCamera() {
      int windowWidth = 245760;
      int windowHeight = 286720;
      int worldWidth = GameWorld.getInstance().viewport.getPixelWidth() << 10;
      int worldHeight = GameWorld.getInstance().viewport.getPixelHeight() << 10;
      if(cameraX < 0) {
         cameraX = 0;
      }

      if(cameraX + windowWidth > worldWidth) {
         cameraX = worldWidth - windowWidth;
      }

      if(cameraY < 0) {
         cameraY = 0;
      }

      if(cameraY + windowHeight > worldHeight) {
         cameraY = worldHeight - windowHeight;
      }

      TileMap view = GameWorld.getInstance().viewport;
      int topLeftX = cameraX >> 10;
      int topLeftY = cameraY >> 10;
      this.setCameraTopLeft(topLeftX, topLeftY);
      GameWorld.getInstance().updateLoadedSections(topLeftX, topLeftY);
      view.setView(topLeftX, topLeftY);
   }

   public int getCameraX() {
      return cameraX;
   }

   public int getCameraY() {
      return cameraY;
   }

   /**
    * Sets the corner 120 pixels left of and 140 pixels above the given pixel point without
    * clamping; applyCamera clamps it later.
    */
   public void setCameraCenter(int centerX, int centerY) {
      int left = centerX - 120;
      int top = centerY - 140;
      cameraX = left << 10;
      cameraY = top << 10;
   }

   public void setCameraTopLeft(int worldLeft, int worldTop) {
      cameraX = worldLeft << 10;
      cameraY = worldTop << 10;
   }

   /**
    * Each listed step loads one group of sprites, animations and data tables. Animations kept in
    * fields here are the ones the menus draw with, and GameMIDlet.restoreState comes first at step
    * 25. Step 48 reports completion.
    */
   private final boolean loadStage(int stage) {
      switch(stage) {
      case 25:
         GameMIDlet.restoreState();
         Sprite.load(8);
         this.spriteBank = Sprite.load(16);
         fxFrames = Animation.load(60);
         GameData.loadStats();
         break;
      case 26:
         Animation.load(39);
         Animation.load(29);
         GameData.loadUpgrades();
         break;
      case 28:
         Animation.load(37);
         buttonFrames = Animation.load(42);
         iconFrames = Animation.load(43);
         GameData.loadMissions();
         break;
      case 30:
         panelFrames = Animation.load(56);
         cursorFrames = Animation.load(14);
         arrowFrames = Animation.load(16);
         break;
      case 32:
         starFrames = Animation.load(9);
         hudFrames = Animation.load(54);
         Animation.load(61);
         GameData.loadFlags();
         break;
      case 34:
         loadSound();
         GameData.loadShop();
         GameData.loadEnemyBonus();
         break;
      case 35:
         this.state = 0;
         break;
      case 48:
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * The bar is centred in the area; with width 200 in 240 pixels it starts at x = 20. The fill is
    * (barWidth - 6) × progress / maxProgress wide, so 24 of 48 gives 97 pixels. The outline colour
    * cycles through a six-frame ramp, and progress above the maximum is capped.
    */
   public void drawProgressBar(Graphics g, int y, int barWidth, int areaWidth, int progress, int maxProgress, int color) {
      int fillX = (areaWidth - barWidth) / 2 + 3;
      g.setColor(0);
      g.fillRect(5, y - 36, 230, 40);
      if(frameCount % 6 == 0) {
         g.setColor(5069396);
      } else {
         if(frameCount % 6 == 1) {
            g.setColor(7437174);
         } else {
            if(frameCount % 6 == 2) {
               g.setColor(9278865);
            } else {
               if(frameCount % 6 == 3) {
                  g.setColor(11712436);
               } else {
                  if(frameCount % 6 == 4) {
                     g.setColor(9278865);
                  } else {
                     if(frameCount % 6 == 5) {
                        g.setColor(7437174);
                     }
                  }
               }
            }
         }
      }

      g.drawRect((areaWidth - barWidth) / 2, y, barWidth - 1, 9);
      g.setColor(2108495);
      g.fillRect((areaWidth - barWidth) / 2 + 1, y + 1, barWidth - 2, 8);
      if(progress > maxProgress) {
         progress = maxProgress;
      }

      g.setColor(color);
      g.fillRect(fillX, y + 3, (barWidth - 6) * progress / maxProgress, 4);
      drawProgressMarker(g, progress, maxProgress, barWidth, fillX, y);
   }

   /**
    * The marker is reset to the bar start at progress 1. It then moves (barWidth << 10) / (max × 2
    * / 3) per frame, which is 6.25 pixels for width 200 and max 48. It pauses on a different clip
    * while progress is above half and up to five sixths.
    */
   private static void drawProgressMarker(Graphics g, int progress, int maxProgress, int barWidth, int startX, int y) {
      int markerFrame = Animation.getCached(0).getFrameCount() - 1;
      if(progress == 1) {
         progressMarkerX = startX << 10;
      }

      Animation markerAnim = Animation.getCached(0);
      if(progress > maxProgress / 2 && progress <= maxProgress * 5 / 6) {
         markerAnim.drawFrame(g, progressMarkerX >> 10, y - 15, markerFrame, frameCount % Animation.getCached(0).getFrameLength(markerFrame));
      } else {
         progressMarkerX += (barWidth << 10) / (maxProgress * 2 / 3);
         markerAnim.drawFrame(g, progressMarkerX >> 10, y - 15, markerFrame - 2, frameCount % Animation.getCached(0).getFrameLength(markerFrame - 2));
      }
   }

   /**
    * Loads /res/l0.png to /res/l3.png into slots 0 to 3; an IOException stops the loop and leaves
    * the remaining slots null.
    */
   public void loadSplashImages() {
      try {
         for(int idx = 0; idx < 4; ++idx) {
            pathBuilder.delete(0, pathBuilder.length());
            pathBuilder.append("/res/l").append(idx).append(".png");
            splashImages[idx] = Image.createImage(pathBuilder.toString());
         }
      } catch (IOException e) {
      }
   }

   /**
    * stateTimer selects the step and is incremented on every call, so the caller runs one step per
    * frame. Steps 39 and 40 reset pools and load the level, and the even steps 42 to 52 preload
    * spawn pools. Steps 71 to 73 free unused animations, reset the level and place the camera, and
    * step 74 sets levelLoaded.
    */
   public void loadLevelStep(int levelIdx) {
      this.levelLoaded = false;
      switch(this.stateTimer) {
      case 39:
         this.levelChanged = GameWorld.levelId != levelIdx;
         Animation.resetUsage();
         GameWorld.clearPools();
         GameWorld.getInstance();
         GameWorld.ensurePool(61, 1);
         GameWorld.getInstance();
         GameWorld.ensurePool(29, 1);
         break;
      case 40:
         this.loadIndex = 0;
         GameWorld.load(this, levelIdx);
         break;
      case 42:
      case 44:
      case 46:
      case 48:
      case 50:
      case 52:
         // preload one sixth of the spawn table per step
         for(int i = this.loadIndex * GameWorld.spawnCount / 6; i < (this.loadIndex + 1) * GameWorld.spawnCount / 6; ++i) {
            GameWorld.preloadPool(GameWorld.spawnTable[i][0]);
         }

         ++this.loadIndex;
         break;
      case 71:
         Animation.releaseUnused();
         break;
      case 72:
         GameWorld.getInstance().resetLevel();
         break;
      case 73:
         this.updateCamera();
         break;
      case 74:
         this.levelLoaded = true;
         break;
      default:
         break;
      }

      ++this.stateTimer;
   }

   /**
    * Clears a black area above the bar and draws it with a maximum of 77 against the step counter.
    */
   public void drawLoadingProgress(Graphics g, int progress) {
      int startX = 20;
      int startY = 250;
      int boxWidth = 196;
      int maxProgress = 77;
      g.setColor(0);
      g.setColor(0);
      g.fillRect(startX - 15, startY - 40, boxWidth + 6, 55);
      this.drawProgressBar(g, 280, 200, 240, progress, maxProgress, 1179603);
   }

   /**
    * 填充屏幕颜色
    */
   public void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * Frame pacing loop that ends when stopThread clears thread. When a frame came early, it sleeps
    * four fifths of the time left to 100 ms; for example, 40 ms elapsed gives a 48 ms sleep. No
    * repaint is requested while a paint is still running.
    */
   public void run() {
      try {
         long lastFrame = System.currentTimeMillis();

         while(this.thread != null) {
            if(this.running && !this.repaintPending) {
               long elapsed = System.currentTimeMillis() - lastFrame;
               if(elapsed < 100L) {
                  Thread.sleep((100L - elapsed) * 4L / 5L);
               }

               this.repaint();
               if(this.needsServiceRepaints) {
                  this.serviceRepaints();
               }

               lastFrame = System.currentTimeMillis();
            }
         }
      } catch (Exception e) {
      }
   }

   public final void openIntroPage() {
      this.state = 9;
   }

   public final void openTutorialPage() {
      this.state = 10;
   }

   /**
    * Opens the main menu with a fresh timer and clears openedInLevel, so text pages opened next
    * return to the menu.
    */
   public final void returnToMenu() {
      this.state = 2;
      this.stateTimer = 0;
      this.openedInLevel = false;
   }

   /**
    * Replaces any earlier flag, since only one key is tracked at a time.
    */
   public void keyPressed(int keyCode) {
      this.keyState = this.mapKeyCode(keyCode);
   }

   /**
    * Clears the flag whichever key was released.
    */
   public void keyReleased(int keyCode) {
      this.keyState = 0;
   }

   public int getKeyState() {
      return this.keyState;
   }

   public void clearKeyState() {
      this.keyState = 0;
   }

   public void consumeKey() {
      this.keyState = 0;
   }

   /**
    * Called when the canvas is hidden, which sends the game into the pause screen.
    */
   public void hideNotify() {
      this.pause();
   }

   /**
    * Fills the screen in the current colour, then draws the outlined pause text in the centre and
    * the return label in the bottom-right corner.
    */
   public void pause(Graphics g) {
      g.fillRect(0, 0, 240, 320);
      GameWorld.drawOutlinedText(g, "\u6682\u505c", 120, 160, Graphics.HCENTER | Graphics.BASELINE, 7949, 6246231);
      GameWorld.drawOutlinedText(g, "\u8fd4\u56de", 237, 317, Graphics.RIGHT | Graphics.BOTTOM, 16724655, 16773566);
   }

   /**
    * Mutes sound and remembers whether it was on. It saves the current state unless already
    * paused, so a second call keeps the original state. The last sound id is saved too.
    */
   public void pause() {
      if(sound != null) {
         soundWasOn = soundOn;
         soundOn = false;
         sound.stop();
      }

      if(this.state != 11) {
         this.savedState = this.state;
      }

      this.savedSound = soundCommand;
      this.state = 11;
   }

   /**
    * Waits for the back flag. If sound was on before the pause, it turns sound back on and
    * restarts the saved track looping, then restores the saved state.
    */
   public void resume() {
      if(this.isSelectHeld()) {
         if(sound != null && soundWasOn) {
            soundOn = soundWasOn;
            if(this.savedSound != -1) {
               sound.stop();
               sound.play(this.savedSound, -1);
            }
         }

         this.state = this.savedState;
         this.clearKeyState();
      }
   }

   /**
    * Stops repaint requests and ends the loop in run() on its next pass.
    */
   public final void stopThread() {
      this.running = false;
      this.thread = null;
   }

   /**
    * True for the first tick frames of every 2 × tick frames; with tick 3, frames 0 to 2 are on
    * and 3 to 5 off.
    */
   public final boolean isBlinkOn(int tick) {
      return frameCount % (tick << 1) < tick;
   }

   /**
    * Zeroes every slide counter and the timer so the results screen animates from the start.
    */
   public final void openResultsScreen() {
      this.statTick7 = 0;
      this.statTick6 = 0;
      this.statTick5 = 0;
      this.statTick4 = 0;
      this.statTick3 = 0;
      this.statTick2 = 0;
      this.statTick1 = 0;
      this.statTick0 = 0;
      this.stateTimer = 0;
      this.state = 13;
   }

   /**
    * Switches to the screen drawn by drawGameEnd and plays track 2 once.
    */
   public final void startTraining() {
      this.state = 6;
      playEffect();
   }

   /**
    * Sets up paging over shopSize entries, six per page, rounded up, and opens the upgrade list
    * (state 32).
    */
   public void initUpgradeMenu() {
      this.itemCursor = 0;
      this.pageTopItem = 0;
      this.itemsPerPage = 6;
      this.pageCount = shopSize / this.itemsPerPage;
      if(shopSize % this.itemsPerPage != 0) {
         ++this.pageCount;
      }

      this.pageIndex = 0;
      this.state = 32;
   }

   /**
    * Lists entries 0 to shopSize - 2 from the flag tables with their prices. The message box is
    * drawn before the page arrow, so the arrow stays visible over it.
    */
   public void drawUpgradeList(Graphics g) {
      this.drawDialogFrame(g, false);
      this.pageTopItem = this.pageIndex * this.itemsPerPage;
      int lastItem = Math.min((this.pageIndex + 1) * this.itemsPerPage - 1, shopSize - 2);
      int nameX = 17 + 25;
      panelFrames.drawFrame(g, 111, 52 + (this.itemCursor - this.pageTopItem + 1) * 21 - 2 + 12, 29, 0);

      for(int i = this.pageTopItem; i <= lastItem; ++i) {
         if(this.itemCursor == i) {
            g.setColor(16578194);
         } else {
            g.setColor(13232608);
         }

         int rowY = 52 + (i - this.pageTopItem + 1) * 21;
         cursorFrames.drawFrame(g, 27, rowY + 10, 10, 0);
         g.drawString(GameData.flagTexts[i][0], nameX + 5, rowY, Graphics.TOP | Graphics.LEFT);
         g.drawString(GameData.flagData[i][1] + "\u5143", 227 - hanWidth * 3, rowY, Graphics.TOP | Graphics.LEFT);
      }

      this.drawPagedText(g, GameData.flagTexts[this.itemCursor][1], 15, 242, 212, 50);
      drawNumber(g, this.pageIndex + 1, 112, 202, false);
      this.spriteBank.paint(g, 122, 203, 82);
      drawNumber(g, this.pageCount, 129, 202, false);
      drawNumber(g, Hero.gold, 182, 16, true);
      this.drawRankBadge(g, 32, 47);
      this.drawMessageBox(g);
      if(this.pageIndex + 1 < this.pageCount) {
         cursorFrames.drawFrame(g, 220, 205, 7, frameCount % cursorFrames.getFrameLength(7));
      }
   }

   /**
    * The cursor stops at shopSize - 2. Confirm passes the entry's flag to the order controller,
    * which decides whether to start an order. Back returns to the running level.
    */
   public void handleUpgradeMenuInput() {
      switch(this.getKeyState()) {
      case 4:
         --this.itemCursor;
         if(this.itemCursor < 0) {
            this.itemCursor = 0;
         } else if(this.itemCursor < this.pageIndex * this.itemsPerPage) {
            --this.pageIndex;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 8:
         ++this.itemCursor;
         if(this.itemCursor >= shopSize - 2) {
            this.itemCursor = shopSize - 2;
         } else if(this.itemCursor >= (this.pageIndex + 1) * this.itemsPerPage) {
            ++this.pageIndex;
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 16:
      case 262144:
         if(gameController.onKey(GameData.flagData[this.itemCursor][0], false)) {
            gameController.startOrder(GameData.flagData[this.itemCursor][0], GameData.flagTexts[this.itemCursor][1], this.state);
         }

         this.resetScroll();
         this.clearKeyState();
         break;
      case 524288:
         this.state = 4;
         this.resetScroll();
         this.clearKeyState();
         break;
      default:
         break;
      }
   }

   private static final void releasePixelBuffer() {
      pixelBuffer = null;
   }

   public static final void setErrorMessage(String message) {
      errorMessage = message;
   }

   /**
    * Draws the stored error text centred in a black bar one line high at the bottom of the screen,
    * after resetting the clip so the bar is visible.
    */
   private static final void drawErrorMessage(Graphics g) {
      if(errorMessage == null) {
         return;
      }

      int barHeight = fontHeight + 4;
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 320 - barHeight, 240, barHeight);
      g.setColor(16777215);
      g.drawString(errorMessage, 120, 320 - barHeight, Graphics.BOTTOM | Graphics.HCENTER);
   }

   public static MainScreen getInstance() {
      return instance;
   }
}
