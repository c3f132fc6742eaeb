/*
 * Loads sprite frame tables and images into a static cache indexed by sprite number, and draws
 * single frames with rotation, flips and one clipped axis through Graphics.drawRegion. A frame
 * number packs the frame index in bits 0 to 11, a rotation in bits 12 and 13, and flip bits 14,
 * 15, 30 and 31. Cache usage follows a cycle: resetUsage clears the marks, load or markUsed sets
 * them again, and releaseUnused drops every cached sprite left unmarked.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tjge.GameMIDlet;

public class Sprite {

    /**
     * Bit 31 of a frame number. drawFrame XORs it with bit 15 to pick the horizontal flip, and it
     * also moves the draw position left by the frame width.
     */
    public static int flipXFlag = Integer.MIN_VALUE;

    /**
     * Bit 30, paired with bit 14 the same way for the vertical flip; it moves the draw position up
     * by the frame height.
     */
    public static int flipYFlag = (1 << 30);

    public int index;

    private short frameCount;

    private short frameX[];

    private short frameY[];

    private short frameWidth[];

    public short frameHeight[];

    public Image image;

    /**
     * 41 slots, so any index passed to load, get or markUsed must be below 41.
     */
    public static Sprite[] cache = new Sprite[41];

    private static boolean[] inUse = new boolean[41];

    // Transform per rotation (row) and flip state (column)
    public static final int[][] transformTable = {
            {0, 2, 1, 3},
            {5, 4, 7, 6},
            {3, 1, 2, 0},
            {6, 7, 4, 5},
    };

    public int imageWidth, imageHeight;

    private Sprite() {
    }

    /**
     * Slots 8, 16 and 40 keep their marks, so releaseUnused never frees them.
     */
    public static void resetUsage() {
        // persistent sprites stay marked

        for (int i = 0; i < inUse.length; i++) {
            if (!isPersistent(i)) {
                inUse[i] = false;
            }
        }
    }

    public static final boolean isPersistent(int index) {
        return index == 8 || index == 16 || index == 40;
    }

    public static void markUsed(int index) {
        inUse[index] = true;
    }

    /**
     * The loop starts at 1, so slot 0 is never released.
     */
    public static void releaseUnused() {
        // not used

        for (int i = 1; i < inUse.length; i++) {
            if (!inUse[i]) {
                if (cache[i] != null) {
                    cache[i].release();
                    cache[i] = null;
                }
            }
        }
    }

    public void release() {
        frameX = null;
        frameY = null;
        frameWidth = null;
        frameHeight = null;
        image = null;
    }

    public final int getFrameWidth(int frameNo) {
        return frameWidth[frameNo];
    }

    public final int getFrameHeight(int frameNo) {
        return frameHeight[frameNo];
    }

    /**
     * Masks LEFT, RIGHT and HCENTER. Example: HCENTER with x = 100 and width 30 returns 85.
     * Combined bits fall through to the default and return x unchanged.
     */
    private final int alignX(int x, int width, int anchor) {
        switch (anchor & 13) {
            case Graphics.LEFT:
            default:
                return x;

            case Graphics.RIGHT:
                return x - width;

            case Graphics.HCENTER:
                return x - (width >> 1);
        }
    }

    /**
     * Masks TOP, BOTTOM and VCENTER in the same way as alignX.
     */
    private final int alignY(int y, int height, int anchor) {
        switch (anchor & 50) {
            case Graphics.TOP:
            default:
                return y;

            case Graphics.BOTTOM:
                return y - height;

            case Graphics.VCENTER:
                return y - (height >> 1);
        }
    }

    /**
     * Alignment uses the unrotated frame size. The bound 0x40000140 selects bottom clipping at
     * 320.
     */
    public void drawAligned(Graphics g, int x, int y, int frameNo, int anchor) {
        int frameIndex = frameNo & 0xFFF;
        drawFrame(g, alignX(x, frameWidth[frameIndex], anchor), alignY(y,
                frameHeight[frameIndex], anchor), frameNo, 1073742144);
    }

    public final void paint(Graphics g, int x, int y, int frameNo) {
        drawFrame(g, x, y, frameNo, 1073742144);
    }

    /**
     * The flip column is 1 for a horizontal flip, 2 for a vertical flip and 3 for both. Rotation
     * 0x1000 and 0x3000 swap w and h for the offsets only, because culling and clipping use the
     * unrotated size. A bound of MIN_VALUE clips the width to limit - x and culls at y > 320. Bit
     * 30 clips the height and culls at x > 240. Any other bound draws nothing. Example: limit 320,
     * y = 300 and height 40 draws 20 rows.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, int bound) {
        // High bits of bound select the clipped axis, low bits hold the limit
        int bx = bound & 0xF0000000, by = bound & 0x0FFFFFFF;

        int flip = 0;
        if ((((frame >> 31) & 1) ^ ((frame >> 15) & 1)) != 0) {
            flip = 1;
        }

        if ((((frame >> 30) & 1) ^ ((frame >> 14) & 1)) != 0) {
            flip = flip > 0 ? 3 : 2;
        }

        int transform, f = frame;

        frame &= 0x0FFF;

        short w = frameWidth[frame], h = frameHeight[frame];

        switch (f & 0x3000) {
            case 0x1000:
                w = frameHeight[frame];
                h = frameWidth[frame];
                transform = transformTable[3][flip];
                break;

            case 0x2000:
                transform = transformTable[2][flip];
                break;

            case 0x3000:
                w = frameHeight[frame];
                h = frameWidth[frame];
                transform = transformTable[1][flip];
                break;

            default:
                transform = transformTable[0][flip];
                break;
        }

        if ((f & flipXFlag) != 0) {
            x -= w;
        }

        if ((f & flipYFlag) != 0) {
            y -= h;
        }

        if (bx == Integer.MIN_VALUE) { // bound right
            if (x > by || x + frameWidth[frame] < 0 || y > 320
                    || y + frameHeight[frame] < 0) {
                return;
            }

            g.drawRegion(image, frameX[frame], frameY[frame], Math.min(
                    frameWidth[frame], by - x), frameHeight[frame], transform,
                    x, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (bx == (1 << 30)) { // bound bottom
            if (x > 240 || x + frameWidth[frame] < 0 || y > by
                    || y + frameHeight[frame] < 0) {
                return;
            }

            g.drawRegion(image, frameX[frame], frameY[frame], frameWidth[frame],
                    Math.min(frameHeight[frame], by - y), transform, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the slot as it is, possibly null, without loading or marking it.
     */
    public static final Sprite get(int index) {
        return cache[index];
    }

    /**
     * A cache hit only marks the slot. Frame sizes are read as unsigned bytes, so a stored -56
     * becomes 200. The image comes from actorPng(index/10), entry index%10; index 23 uses
     * actorPng2, entry 3. Any exception returns null without caching, so a later call tries again.
     */
    public static Sprite load(int index) {
        if (index == 0) {
            System.out.println("");
        }

        if (cache[index] != null) {
            inUse[index] = true;
            return cache[index];
        }

        Sprite sprite = new Sprite();
        sprite.index = index;

        try {
            InputStream is = GameMIDlet.openResourceStream("/res/t.bin", index);
            GameMIDlet.readShort(is); // skipped header value

            sprite.frameCount = GameMIDlet.readShort(is);
            sprite.frameX = new short[sprite.frameCount];
            sprite.frameY = new short[sprite.frameCount];
            sprite.frameWidth = new short[sprite.frameCount];
            sprite.frameHeight = new short[sprite.frameCount];

            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.frameX[i] = GameMIDlet.readShort(is);
                sprite.frameY[i] = GameMIDlet.readShort(is);
                sprite.frameWidth[i] = GameMIDlet.readByte(is);
                if (sprite.frameWidth[i] < 0) {
                    sprite.frameWidth[i] += 256;
                }
                sprite.frameHeight[i] = GameMIDlet.readByte(is);
                if (sprite.frameHeight[i] < 0) {
                    sprite.frameHeight[i] += 256;
                }
            }
            sprite.image = GameMIDlet.loadImage("/res/actorPng" + index / 10
                    + ".bin", index % 10);
            sprite.imageWidth = sprite.image.getWidth();
            sprite.imageHeight = sprite.image.getHeight();

            cache[index] = sprite;
            inUse[index] = true;

            is.close();

            System.gc();

            return sprite;
        }
        catch (Exception e) {
            return null;
        }
    }

}
