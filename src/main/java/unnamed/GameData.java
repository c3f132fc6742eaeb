package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import tjge.GameMIDlet;

public final class GameData {
    public static int[][] stats;
    public static String[] statNames;
    public static int[][] rects;
    public static short[][] itemData;
    public static String[][] itemTexts;
    public static int[][] eventData;
    public static String[][] eventTexts;
    public static short[][] pairData;
    public static byte[][] flagData;
    public static String[][] flagTexts;

    private GameData() {
    }

    public static void loadStats() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 0);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            stats = new int[count][9];
            statNames = new String[count];
            for (int i = 0; i < count; i++) {
                statNames[i] = dis.readUTF();
                stats[i][0] = dis.readShort();
                stats[i][1] = dis.readShort();
                stats[i][2] = dis.readShort();
                stats[i][3] = dis.readShort();
                stats[i][4] = dis.readByte();
                stats[i][5] = dis.readByte();
                stats[i][6] = dis.readByte();
                stats[i][7] = dis.readShort();
                stats[i][8] = dis.readShort();
            }
            if (is != null) {
                is.close();
                is = null;
                dis = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadRects() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 1);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            rects = new int[count][4];
            for (int i = 0; i < count; i++) {
                rects[i][0] = dis.readShort();
                rects[i][1] = dis.readShort();
                rects[i][2] = dis.readShort();
                rects[i][3] = dis.readShort();
            }
            if (is != null) {
                is.close();
                is = null;
                dis = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadItems() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 3);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            itemData = new short[count][5];
            itemTexts = new String[count][5];
            for (int i = 0; i < count; i++) {
                itemData[i][0] = dis.readByte();
                itemTexts[i][0] = dis.readUTF();
                itemData[i][1] = dis.readShort();
                itemData[i][2] = dis.readShort();
                itemTexts[i][1] = dis.readUTF();
                itemData[i][3] = dis.readShort();
                itemData[i][4] = dis.readShort();
                itemTexts[i][2] = dis.readUTF();
                itemTexts[i][3] = dis.readUTF();
                itemTexts[i][4] = dis.readUTF();
            }
            if (is != null) {
                is.close();
                is = null;
                dis = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadEvents() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 2);
            DataInputStream dis = new DataInputStream(is);
            short count = dis.readByte();
            MainScreen.itemCount = count;
            eventData = new int[count][4];
            eventTexts = new String[count][2];
            for (int i = 0; i < count; i++) {
                eventData[i][0] = dis.readByte();
                eventData[i][1] = dis.readShort();
                eventData[i][2] = dis.readByte();
                eventData[i][3] = dis.readByte();
                eventTexts[i][0] = dis.readUTF();
                eventTexts[i][1] = dis.readUTF();
            }
            if (is != null) {
                is.close();
                is = null;
                dis = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadPairs() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 6);
            DataInputStream dis = new DataInputStream(is);
            short count = (short) dis.readByte();
            pairData = new short[count][2];
            for (int i = 0; i < count; i++) {
                dis.readUTF();
                pairData[i][0] = dis.readShort();
                pairData[i][1] = dis.readShort();
            }
            if (is != null) {
                is.close();
                is = null;
                dis = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadFlags() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 7);
            DataInputStream dis = new DataInputStream(is);

            short count = (short) dis.readByte();
            MainScreen.shopSize = (short) (count - 1);
            flagData = new byte[count][2];
            flagTexts = new String[count][2];
            for (int i = 0; i < count; i++) {
                flagData[i][0] = dis.readByte();
                flagData[i][1] = dis.readByte();
                flagTexts[i][0] = dis.readUTF();
                flagTexts[i][1] = dis.readUTF();
            }
            if (is != null) {
                is.close();
                is = null;
                dis = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
