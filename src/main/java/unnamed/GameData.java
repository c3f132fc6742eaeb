/*
 * Holds game tables as static arrays filled from one packed resource. Each loader opens that
 * resource with its own section index (0, 1, 2, 3, 6 or 7), reads a record count byte, then reads
 * fixed-layout records through DataInputStream: big-endian numbers and modified-UTF strings. The
 * arrays stay null until their loader runs, and loadShop and loadFlags also set counters on
 * MainScreen. Every loader catches any exception and only prints it, so a bad section leaves its
 * table unset or partly filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import tjge.GameMIDlet;

public final class GameData {
    /**
     * One row of nine values per entry, in file order: four shorts, three signed bytes, two
     * shorts.
     */
    public static int[][] stats;
    public static String[] statNames;
    public static int[][] upgrades;
    /**
     * Five numbers per mission; the first comes from a single byte, the rest from shorts.
     */
    public static short[][] missionData;
    public static String[][] missionTexts;
    public static int[][] shopData;
    public static String[][] shopTexts;
    public static short[][] enemyBonus;
    public static byte[][] flagData;
    public static String[][] flagTexts;

    private GameData() {
    }

    public static void loadStats() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 0);
            DataInputStream dis = new DataInputStream(is);
            // The count is a signed byte, so more than 127 records would read as negative and the
            // allocation would throw into the catch.
            byte count = dis.readByte();
            // The arrays are assigned before any record is read, so a failure partway leaves later
            // rows zero or null.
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
            // Reached only after every record has been read; the null assignments just drop the
            // references.
            if (is != null) {
                is.close();
                is = null;
                dis = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadUpgrades() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 1);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            upgrades = new int[count][4];
            for (int i = 0; i < count; i++) {
                upgrades[i][0] = dis.readShort();
                upgrades[i][1] = dis.readShort();
                upgrades[i][2] = dis.readShort();
                upgrades[i][3] = dis.readShort();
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

    public static void loadMissions() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 3);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            missionData = new short[count][5];
            missionTexts = new String[count][5];
            for (int i = 0; i < count; i++) {
                // Fields are read in file order, with numbers and strings interleaved; reordering
                // any read would shift every later field.
                missionData[i][0] = dis.readByte();
                missionTexts[i][0] = dis.readUTF();
                missionData[i][1] = dis.readShort();
                missionData[i][2] = dis.readShort();
                missionTexts[i][1] = dis.readUTF();
                missionData[i][3] = dis.readShort();
                missionData[i][4] = dis.readShort();
                missionTexts[i][2] = dis.readUTF();
                missionTexts[i][3] = dis.readUTF();
                missionTexts[i][4] = dis.readUTF();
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

    public static void loadShop() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 2);
            DataInputStream dis = new DataInputStream(is);
            short count = dis.readByte();
            // itemCount takes the record count before any record is read.
            MainScreen.itemCount = count;
            shopData = new int[count][4];
            shopTexts = new String[count][2];
            for (int i = 0; i < count; i++) {
                // Each record is a byte, a short, two bytes, then two UTF strings.
                shopData[i][0] = dis.readByte();
                shopData[i][1] = dis.readShort();
                shopData[i][2] = dis.readByte();
                shopData[i][3] = dis.readByte();
                shopTexts[i][0] = dis.readUTF();
                shopTexts[i][1] = dis.readUTF();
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

    public static void loadEnemyBonus() {
        try {
            InputStream is = GameMIDlet.openResourceStream("/res/data.bin", 6);
            DataInputStream dis = new DataInputStream(is);
            short count = dis.readByte();
            enemyBonus = new short[count][2];
            for (int i = 0; i < count; i++) {
                // Each record begins with a string that is read and discarded to reach the two
                // shorts.
                dis.readUTF();
                enemyBonus[i][0] = dis.readShort();
                enemyBonus[i][1] = dis.readShort();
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
            // shopSize becomes one less than the number of flag records; 5 records give 4.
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
