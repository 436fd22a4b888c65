import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frame drawn from a region of a shared image. Flip bit 0x2 mirrors horizontally and bit
 * 0x1 mirrors vertically.
 */
public class TileSprite extends SpriteBase {
    static final short[] FLIP_FLAGS;
    private static int initialSeed;
    Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short originX;
    public short originY;
    public short frameIndex;
    public short duration;
    public byte flipBits;
    short srcX;
    short srcY;

    /**
     * Copies layout and timing fields only. The target keeps its own image, srcX and srcY.
     */
    void copyTo(final TileSprite tileSprite) {
        tileSprite.offsetX = this.offsetX;
        tileSprite.offsetY = this.offsetY;
        tileSprite.width = this.width;
        tileSprite.height = this.height;
        tileSprite.originX = this.originX;
        tileSprite.originY = this.originY;
        tileSprite.frameIndex = this.frameIndex;
        tileSprite.duration = this.duration;
        tileSprite.flipBits = this.flipBits;
    }

    public int getFlippedX(final int n) {
        // Mirroring moves the left edge to the negated right edge. For example, offsetX 2 and
        // width 10 give -12.
        return ((n & 0x2) == 0x0) ? this.offsetX : (-(this.offsetX + this.width));
    }

    public int getFlippedY(final int n) {
        return ((n & 0x1) == 0x0) ? this.offsetY : (-(this.offsetY + this.height));
    }

    /**
     * The array holds n*n2 cells stored row by row. Flag 3 (both mirrors) equals reversing the
     * whole array.
     */
    static void transformInts(final int[] array, final int n, final int n2, final int n3) {
        if (n3 == 3) {
            reverseInts(array, n, n2);
            return;
        }
        if ((n3 & 0x2) != 0x0) {
            mirrorRowsInts(array, n, n2);
        }
        if ((n3 & 0x1) != 0x0) {
            flipColumnsInts(array, n, n2);
        }
    }

    /**
     * Uses the array length, not n and n2, so the array must be exactly n*n2 long.
     */
    static void reverseInts(final int[] array, final int n, final int n2) {
        int i = 0;
        int n3 = array.length - 1;
        while (i < n3) {
            final int n4 = array[i];
            array[i] = array[n3];
            array[n3] = n4;
            ++i;
            --n3;
        }
    }

    static void mirrorRowsInts(final int[] array, final int n, final int n2) {
        int n3 = 0;
        final int n4 = n & 0xFFFFFFFF;
        for (int i = 0; i < n2; ++i) {
            int j = n3;
            int n5 = n3 + n4 - 1;
            // The middle cell of an odd-length row is left in place.
            for (int n6 = n4 >>> 1, k = 0; k < n6; ++k) {
                final int n7 = array[j];
                array[j] = array[n5];
                array[n5] = n7;
                ++j;
                --n5;
            }
            n3 += n4;
        }
    }

    static void flipColumnsInts(final int[] array, final int n, final int n2) {
        for (int i = 0; i < n; ++i) {
            int n3 = i;
            // Starts at the same column in the last row and steps one row width per swap.
            int n4 = i + n * (n2 - 1);
            for (int n5 = n2 >>> 1, j = 0; j < n5; ++j) {
                final int n6 = array[n3];
                array[n3] = array[n4];
                array[n4] = n6;
                n3 += n;
                n4 -= n;
            }
        }
    }

    static void transformBytes(final byte[] array, final int n, final int n2, final int n3) {
        if (n3 == 3) {
            reverseBytes(array, n, n2);
            return;
        }
        if ((n3 & 0x2) != 0x0) {
            mirrorRowsBytes(array, n, n2);
        }
        if ((n3 & 0x1) != 0x0) {
            flipColumnsBytes(array, n, n2);
        }
    }

    static void reverseBytes(final byte[] array, final int n, final int n2) {
        int i = 0;
        int n3 = array.length - 1;
        while (i < n3) {
            final byte b = array[i];
            array[i] = array[n3];
            array[n3] = b;
            ++i;
            --n3;
        }
    }

    static void mirrorRowsBytes(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        final int n4 = n & 0xFFFFFFFF;
        for (int i = 0; i < n2; ++i) {
            int j = n3;
            int n5 = n3 + n4 - 1;
            for (int n6 = n4 >>> 1, k = 0; k < n6; ++k) {
                final byte b = array[j];
                array[j] = array[n5];
                array[n5] = b;
                ++j;
                --n5;
            }
            n3 += n4;
        }
    }

    static void flipColumnsBytes(final byte[] array, final int n, final int n2) {
        for (int i = 0; i < n; ++i) {
            int n3 = i;
            int n4 = i + n * (n2 - 1);
            for (int n5 = n2 >>> 1, j = 0; j < n5; ++j) {
                final byte b = array[n3];
                array[n3] = array[n4];
                array[n4] = b;
                n3 += n;
                n4 -= n;
            }
        }
    }

    public void draw(final Graphics graphics, final int n, final int n2, final int n3) {
        final int n4 = n + (((n3 & 0x2) == 0x0) ? this.offsetX : (-(this.offsetX + this.width)));
        final int n5 = n2 + (((n3 & 0x1) == 0x0) ? this.offsetY : (-(this.offsetY + this.height)));
        final short width = this.width;
        final short height = this.height;
        final short srcX = this.srcX;
        final short srcY = this.srcY;
        // Drawing is skipped for an empty or negative-size region.
        if (width > 0 && height > 0) {
            // Anchor 20 is TOP|LEFT, so the flipped offset is the top-left corner. n3 is passed as
            // the drawRegion transform.
            graphics.drawRegion(this.image, srcX, srcY, (int)width, (int)height, n3, n4, n5, 20);
        }
    }

    /**
     * Every sprite in the array shares the same loaded image.
     */
    static void loadImages(final TileSprite[] array, final int n, final byte[] array2, final DataInputStream dataInputStream) {
        final Image loadImageById = ImageLoader.loadImageById(n, array2);
        for (int i = 0; i < array.length; ++i) {
            array[i].image = loadImageById;
        }
    }

    void readFrameData(final short[] array) {
        this.offsetX = array[0];
        this.offsetY = array[1];
        this.srcX = array[2];
        this.srcY = array[3];
        this.width = array[4];
        this.height = array[5];
        this.originX = array[6];
        this.originY = array[7];
        // Bit 15 of array[8] carries the flip. Its low 15 bits are the frame index.
        this.frameIndex = (short)(array[8] & 0x7FFF);
        this.duration = array[9];
        this.flipBits = (byte)((array[8] & 0xFFFF) >>> 15);
    }

    public TileSprite copy() {
        ImageLoader.touch();
        return new TileSpriteCopy(this);
    }

    public boolean isStatic() {
        return false;
    }

    public void onFrame(final int n) {
    }

    public static void advanceAll(final TileSprite[] array) {
        // An empty array is left alone. Only the first element decides whether the whole array is
        // replaced by copies.
        if (array.length <= 0 || array[0].isStatic()) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = array[i].copy();
        }
    }

    static {
        FLIP_FLAGS = new short[] { 0, 16384, 8192, 24576 };
        TileSprite.initialSeed = 55524;
    }

    TileSprite() {
    }
}
