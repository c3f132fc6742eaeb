/*
 * Loads animation definitions by id from a packed resource, caches them in a 70-slot static table,
 * and draws frames by placing parts from a Sprite image bank. Each frame is a run of ticks, each
 * tick names a part group, and each group lists sprite parts with signed x/y offsets. load fills a
 * cache slot and marks it used. resetUsage clears the marks except for persistent ids, and
 * releaseUnused then frees every unmarked entry before asking Sprite to do the same. The intended
 * cycle is resetUsage, then load for each animation still needed, then releaseUnused.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import tjge.GameMIDlet;

public class Animation {
    /**
     * Indexed directly by animation id, so an id outside 0..69 throws an array index exception in
     * load, getCached and the usage loops.
     */
    public static Animation[] cache = new Animation[70];
    /**
     * Set by load and cleared by resetUsage for non-persistent ids; releaseUnused frees every
     * cached entry whose flag is still false.
     */
    private static boolean[] loaded = new boolean[70];
    /**
     * Sprite resource id recorded per animation slot; reset to -1 for non-persistent slots so that
     * restorePersistent only re-marks sprites of persistent slots.
     */
    private static int[] resIds = new int[70];
    protected int id;
    public byte[] frameDx;
    public byte[] frameDy;
    public byte[] frameTimes;
    public byte[] frameKinds;
    private short groupCount;
    /**
     * The four part arrays run in parallel: group g has partCounts[g] parts, and part i of it is
     * partIds[g][i] drawn at offset (partXs[g][i], partYs[g][i]).
     */
    private short[] partCounts;
    private short[][] partIds;
    private byte[][] partXs;
    private byte[][] partYs;
    private short frameCount;
    /**
     * frameLengths[f] is the number of ticks in frame f and the length of frameParts[f]; a tick
     * passed to drawFrameFlags must be below it.
     */
    private short[] frameLengths;
    /**
     * frameParts[f][t] is the part group shown at tick t of frame f, stored as 0..255 by load.
     */
    private short[][] frameParts;
    private short resourceId;
    private Sprite imageBank;
    public short originX;
    public short originY;
    public short width;
    public short height;

    
    private Animation() {
    }

    public final short getFrameCount() {
        return this.frameCount;
    }

    public final short getFrameLength(int frameIndex) {
        return this.frameLengths[frameIndex];
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIndex, int tick) {
        drawFrameFlags(g, x, y, frameIndex, tick, 1073742144);
    }

    /**
     * frameIndex packs the frame number into its low 16 bits and mirror flags into bit 31 (x) and
     * bit 30 (y); each part's offset is negated on a flagged axis before drawing.
     */
    public final void drawFrameFlags(Graphics g, int x, int y, int frameIndex, int tick, int bound) {
        int flipX = frameIndex & Integer.MIN_VALUE;
        int flipY = frameIndex & 1073741824;
        // For example, frameIndex 0x80000003 selects frame 3 with the x flag set; the mask strips
        // both flag bits before indexing.
        int partGroup = this.frameParts[frameIndex & '\uffff'][tick];

        for(int i = 0; i < this.partCounts[partGroup]; ++i) {
            // Only the low 24 bits of a stored part id are used, so high bits in the data cannot
            // clash with the flip flags OR'd in below.
            int partIndex = this.partIds[partGroup][i] & 16777215;
            int offsetX = this.partXs[partGroup][i];
            if (flipX != 0) {
                offsetX = -offsetX;
            }

            int offsetY = this.partYs[partGroup][i];
            if (flipY != 0) {
                offsetY = -offsetY;
            }

            // The flip bits go to the image bank along with the part index, so the part is drawn
            // with the same flags whose offsets were mirrored here.
            this.imageBank.drawFrame(g, x + offsetX, y + offsetY, partIndex | flipX | flipY, bound);
        }

    }

    /**
     * Starts a usage pass: persistent ids keep their marks and resource ids, all others must be
     * loaded again before releaseUnused or they get freed.
     */
    public static void resetUsage() {
        for(int i = 0; i < loaded.length; ++i) {
            if (!isPersistent(i)) {
                loaded[i] = false;
                resIds[i] = -1;
            }
        }

        Sprite.resetUsage();
    }

    // Animations that stay loaded when the others are unloaded.
    private static boolean isPersistent(int id) {
        return id == 0 || id == 13 || id == 39 || id == 37 || id == 29 || id == 16 || id == 6 || id == 56 || id == 14 || id == 42 || id == 43 || id == 9 || id == 54 || id == 60 || id == 61;
    }

    /**
     * Frees animations that load did not mark since the last resetUsage, then re-marks the sprites
     * of persistent slots just before Sprite frees its own unused entries.
     */
    public static void releaseUnused() {
        for(int i = 0; i < loaded.length; ++i) {
            if (!loaded[i] && cache[i] != null) {
                cache[i].clear();
                cache[i] = null;
            }
        }

        restorePersistent();
        Sprite.releaseUnused();
    }

    private static final void restorePersistent() {
        for(int i = 0; i < loaded.length; ++i) {
            if (isPersistent(i)) {
                Sprite.markUsed(resIds[i]);
            }
        }

    }

    /**
     * Drops every array and the image bank; the object can no longer draw, which is why
     * releaseUnused removes it from the cache right after.
     */
    public final void clear() {
        this.frameDx = null;
        this.frameDy = null;
        this.frameTimes = null;
        this.frameKinds = null;

        int i;
        for(i = 0; i < this.frameParts.length; ++i) {
            this.frameParts[i] = null;
        }

        this.frameParts = null;

        for(i = 0; i < this.partIds.length; ++i) {
            this.partIds[i] = null;
            this.partXs[i] = null;
            this.partYs[i] = null;
        }

        this.partIds = null;
        this.partXs = null;
        this.partYs = null;
        this.partCounts = null;
        this.frameLengths = null;
        this.imageBank = null;
    }

    public static Animation getCached(int id) {
        return cache[id];
    }

    /**
     * A cache hit only re-marks the slot and its sprite. A miss reads entry id of the resource: a
     * skipped byte, the sprite id, the part groups, the frames with their tick lists, then origin
     * and size. Any exception prints its trace and returns null.
     */
    public static Animation load(int id) {
        short resId;
        if (cache[id] != null) {
            loaded[id] = true;
            resId = cache[id].resourceId;
            resIds[id] = resId;
            Sprite.markUsed(resId);
            return cache[id];
        } else {
            Animation anim = new Animation();

            try {
                InputStream is = GameMIDlet.openResourceStream("/res/a.bin", id);
                GameMIDlet.readByte(is);
                anim.resourceId = GameMIDlet.readByte(is);
                resIds[id] = anim.resourceId;
                anim.id = id;
                anim.groupCount = GameMIDlet.readShort(is);
                anim.partCounts = new short[anim.groupCount];
                anim.partIds = new short[anim.groupCount][];
                anim.partXs = new byte[anim.groupCount][];
                anim.partYs = new byte[anim.groupCount][];

                int i;
                int j;
                for(i = 0; i < anim.groupCount; ++i) {
                    anim.partCounts[i] = GameMIDlet.readShort(is);
                    anim.partIds[i] = new short[anim.partCounts[i]];
                    anim.partXs[i] = new byte[anim.partCounts[i]];
                    anim.partYs[i] = new byte[anim.partCounts[i]];

                    for(j = 0; j < anim.partCounts[i]; ++j) {
                        anim.partIds[i][j] = GameMIDlet.readShort(is);
                        anim.partXs[i][j] = GameMIDlet.readByte(is);
                        anim.partYs[i][j] = GameMIDlet.readByte(is);
                    }
                }

                anim.frameCount = GameMIDlet.readShort(is);
                anim.frameDx = new byte[anim.frameCount];
                anim.frameDy = new byte[anim.frameCount];
                anim.frameTimes = new byte[anim.frameCount];
                anim.frameKinds = new byte[anim.frameCount];
                anim.frameLengths = new short[anim.frameCount];
                anim.frameParts = new short[anim.frameCount][];

                for(i = 0; i < anim.frameCount; ++i) {
                    anim.frameDx[i] = GameMIDlet.readByte(is);
                    anim.frameDy[i] = GameMIDlet.readByte(is);
                    anim.frameTimes[i] = GameMIDlet.readByte(is);
                    anim.frameKinds[i] = GameMIDlet.readByte(is);
                    anim.frameLengths[i] = GameMIDlet.readShort(is);
                    anim.frameParts[i] = new short[anim.frameLengths[i]];

                    for(j = 0; j < anim.frameLengths[i]; ++j) {
                        // readByte yields a signed byte, so adding 256 maps negatives back to
                        // 128..255; for example -2 becomes 254.
                        anim.frameParts[i][j] = GameMIDlet.readByte(is);
                        if (anim.frameParts[i][j] < 0) {
                            anim.frameParts[i][j] += 256;
                        }
                    }
                }

                anim.originX = GameMIDlet.readShort(is);
                anim.originY = GameMIDlet.readShort(is);
                anim.width = GameMIDlet.readShort(is);
                anim.height = GameMIDlet.readShort(is);
                cache[id] = anim;
                is.close();
                // The image bank is loaded only after the stream is closed; the slot is marked
                // used last.
                anim.imageBank = Sprite.load(anim.resourceId);
                loaded[id] = true;
                return anim;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
