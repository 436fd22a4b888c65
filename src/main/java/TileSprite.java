/*
 * Describes one drawable region of a shared image: a source rectangle, an offset from an anchor
 * point, and per-frame values read from a packed short array. draw places the region around the
 * anchor and passes the flip value to drawRegion as its transform, mirroring the offset to match.
 * Static helpers apply the same flips in place to row-major int or byte grids. advanceAll replaces
 * each sprite in an array with its copy.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSprite extends SpriteBase {
    /**
     * Indexed by a 0..3 flip value; entry 3 is entries 1 and 2 OR-ed together.
     */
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
     * Copies placement, size, origin, frame index, duration and flip bit; the target's image and
     * srcX/srcY stay unchanged.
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

    /**
     * Bit 0x2 reflects the span [offsetX, offsetX+width) about the anchor; e.g. offsetX -4 and
     * width 16 give -12 when mirrored.
     */
    public int getFlippedX(final int flip) {
        return ((flip & 0x2) == 0x0) ? this.offsetX : (-(this.offsetX + this.width));
    }

    public int getFlippedY(final int flip) {
        return ((flip & 0x1) == 0x0) ? this.offsetY : (-(this.offsetY + this.height));
    }

    /**
     * The array holds width*height cells stored row by row. Flag 3 (both mirrors) equals reversing
     * the whole array.
     */
    static void transformInts(final int[] array, final int width, final int height, final int flip) {
        if (flip == 3) {
            reverseInts(array, width, height);
            return;
        }
        // Other values act through bits 0x2 and 0x1 alone, so 7 runs both steps separately and 0
        // or 4 leaves the grid unchanged.
        if ((flip & 0x2) != 0x0) {
            mirrorRowsInts(array, width, height);
        }
        if ((flip & 0x1) != 0x0) {
            flipColumnsInts(array, width, height);
        }
    }

    /**
     * Uses the array length, not width and height, so the array must be exactly width*height long.
     */
    static void reverseInts(final int[] array, final int width, final int height) {
        int i = 0;
        int j = array.length - 1;
        while (i < j) {
            final int cell = array[i];
            array[i] = array[j];
            array[j] = cell;
            ++i;
            --j;
        }
    }

    /**
     * Reverses each row in place; e.g. width 5 swaps columns 0/4 and 1/3 and keeps column 2.
     */
    static void mirrorRowsInts(final int[] array, final int width, final int height) {
        int rowStart = 0;
        for (int row = 0; row < height; ++row) {
            int left = rowStart;
            int right = rowStart + width - 1;
            for (int half = width >>> 1, k = 0; k < half; ++k) {
                final int cell = array[left];
                array[left] = array[right];
                array[right] = cell;
                ++left;
                --right;
            }
            rowStart += width;
        }
    }

    /**
     * Reverses each column in place; bottom starts in the last row, e.g. column 1 of a 4-wide,
     * 3-high grid starts at 9 and pairs with 1.
     */
    static void flipColumnsInts(final int[] array, final int width, final int height) {
        for (int column = 0; column < width; ++column) {
            int top = column;
            int bottom = column + width * (height - 1);
            for (int half = height >>> 1, k = 0; k < half; ++k) {
                final int cell = array[top];
                array[top] = array[bottom];
                array[bottom] = cell;
                top += width;
                bottom -= width;
            }
        }
    }

    /**
     * Byte-array counterpart of transformInts with the same flip rules.
     */
    static void transformBytes(final byte[] array, final int width, final int height, final int flip) {
        if (flip == 3) {
            reverseBytes(array, width, height);
            return;
        }
        if ((flip & 0x2) != 0x0) {
            mirrorRowsBytes(array, width, height);
        }
        if ((flip & 0x1) != 0x0) {
            flipColumnsBytes(array, width, height);
        }
    }

    static void reverseBytes(final byte[] array, final int width, final int height) {
        int i = 0;
        int j = array.length - 1;
        while (i < j) {
            final byte cell = array[i];
            array[i] = array[j];
            array[j] = cell;
            ++i;
            --j;
        }
    }

    static void mirrorRowsBytes(final byte[] array, final int width, final int height) {
        int rowStart = 0;
        for (int row = 0; row < height; ++row) {
            int left = rowStart;
            int right = rowStart + width - 1;
            for (int half = width >>> 1, k = 0; k < half; ++k) {
                final byte cell = array[left];
                array[left] = array[right];
                array[right] = cell;
                ++left;
                --right;
            }
            rowStart += width;
        }
    }

    static void flipColumnsBytes(final byte[] array, final int width, final int height) {
        for (int column = 0; column < width; ++column) {
            int top = column;
            int bottom = column + width * (height - 1);
            for (int half = height >>> 1, k = 0; k < half; ++k) {
                final byte cell = array[top];
                array[top] = array[bottom];
                array[bottom] = cell;
                top += width;
                bottom -= width;
            }
        }
    }

    public void draw(final Graphics graphics, final int x, final int y, final int flip) {
        final int left = x + (((flip & 0x2) == 0x0) ? this.offsetX : (-(this.offsetX + this.width)));
        final int top = y + (((flip & 0x1) == 0x0) ? this.offsetY : (-(this.offsetY + this.height)));
        // Empty regions draw nothing; flip 0..3 map to Sprite.TRANS_NONE, TRANS_MIRROR_ROT180,
        // TRANS_MIRROR and TRANS_ROT180, so 0x2 mirrors left-right and 0x1 flips top-bottom.
        if (this.width > 0 && this.height > 0) {
            // The flipped offset is the top-left corner. flip is passed as the drawRegion
            // transform.
            graphics.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, flip, left, top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the image once by id and gives the same Image instance to every sprite.
     */
    static void loadImages(final TileSprite[] sprites, final int imageId, final byte[] data, final DataInputStream dataInputStream) {
        final Image image = ImageLoader.loadImageById(imageId, data);
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].image = image;
        }
    }

    /**
     * Expects ten shorts: offset x/y, source x/y, width, height, origin x/y, a word with the flip
     * bit at bit 15 and the frame index in its low 15 bits, then duration.
     */
    void readFrameData(final short[] array) {
        this.offsetX = array[0];
        this.offsetY = array[1];
        this.srcX = array[2];
        this.srcY = array[3];
        this.width = array[4];
        this.height = array[5];
        this.originX = array[6];
        this.originY = array[7];
        // e.g. (short)0x8005 gives frameIndex 5 and flipBits 1; masking with 0xFFFF first keeps
        // sign extension out of the shift.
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

    public void onFrame(final int frame) {
    }

    /**
     * Only the first sprite's isStatic decides for the whole array; otherwise every slot is
     * replaced by its own copy(), and an empty array is left alone.
     */
    public static void advanceAll(final TileSprite[] array) {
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
