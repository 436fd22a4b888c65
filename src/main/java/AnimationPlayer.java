import javax.microedition.lcdui.Graphics;

public class AnimationPlayer extends SpriteBase
{
    private AnimationSet frames;
    private short currentFrame;
    private char frameCount;
    private char dataOffset;
    private char fraction;
    private short segmentIndex;
    private short lastSegment;
    private short lastX;
    private short lastY;
    private byte loopCount;
    private byte minPriority;
    public byte flipMode;
    public byte alignment;
    public short posX;
    public short posY;
    public short prevX;
    public short prevY;

    public AnimationPlayer() {
        this.currentFrame = -1;
        this.alignment = -1;
    }

    public AnimationPlayer(final AnimationSet frames) {
        this.currentFrame = -1;
        this.alignment = -1;
        this.frames = frames;
    }

    public void setFrame(final int n) {
        this.currentFrame = (short)n;
        final int n2 = this.frames.frameTable[n];
        this.frameCount = (char)(n2 & 0x3FF);
        this.dataOffset = (char)(n2 >>> 16);
        this.loopCount = (byte)(n2 << 16 >> 26);
        this.initSegment(0);
        this.lastX = 0;
        this.lastY = 0;
    }

    public int getElapsed() {
        int n = this.fraction;
        if (this.frameCount > '\0') {
            for (int segmentIndex = this.segmentIndex; --segmentIndex >= 0; n += this.frames.segmentDurations[this.frames.segmentData[this.dataOffset + segmentIndex] & 0x3F]) {}
        }
        return n;
    }

    public void initSegment(final int segmentIndex) {
        final int n = this.frames.frameData[this.dataOffset + segmentIndex];
        final int n2 = n << 10 >> 22;
        final int n3 = n << 20 >> 22;
        this.fraction = '\0';
        this.lastX = (short)n2;
        this.lastY = (short)n3;
        this.lastSegment = (this.segmentIndex = (short)segmentIndex);
        this.minPriority = (byte)(this.frames.segmentData[this.dataOffset + this.lastSegment] >> 6 & 0x3);
    }

    public boolean advance(final int n) {
        if (this.loopCount == 0) {
            this.prevX = this.posX;
            this.prevY = this.posY;
            return false;
        }
        if (this.frameCount == '\0') {
            return false;
        }
        int n2 = n + this.fraction;
        int lastSegment = this.segmentIndex;
        char c;
        while (n2 >= (c = this.frames.segmentDurations[this.frames.segmentData[this.dataOffset + this.segmentIndex] & 0x3F])) {
            n2 -= c;
            if (++this.segmentIndex == this.frameCount) {
                if (this.loopCount > 0 && --this.loopCount == 0) {
                    // last loop finished: stay on the final segment
                    --this.segmentIndex;
                    n2 = c;
                    break;
                }
                this.segmentIndex = 0;
                final int n3 = this.frames.frameData[this.dataOffset + (this.frameCount - '\u0001')];
                this.lastX -= (short)(n3 << 10 >> 22);
                this.lastY -= (short)(n3 << 20 >> 22);
            }
            final int n4 = this.frames.segmentData[this.dataOffset + this.segmentIndex] >> 6 & 0x3;
            if (this.minPriority <= n4) {
                this.minPriority = (byte)n4;
                lastSegment = this.segmentIndex;
                if (n4 == 3) {
                    break;
                }
            }
        }
        final int n5 = this.frames.frameData[this.dataOffset + this.segmentIndex];
        int n6 = n5 << 10 >> 22;
        int n7 = n5 << 20 >> 22;
        if ((n5 & 0x3) > 0 && this.loopCount != 0 && (this.segmentIndex + 1 != this.frameCount || this.loopCount != 1)) {
            int n8;
            int n9;
            int nextSegment;
            if (this.segmentIndex + 1 == this.frameCount) {
                n8 = n6;
                n9 = n7;
                nextSegment = 0;
            }
            else {
                n8 = 0;
                n9 = 0;
                nextSegment = this.segmentIndex + 1;
            }
            final int n10 = this.frames.frameData[this.dataOffset + nextSegment];
            final int n11 = n8 + (n10 << 10 >> 22);
            final int n12 = n9 + (n10 << 20 >> 22);
            final int n13 = (n2 << 12) / (int)c;
            n6 += (n11 - n6) * n13 >> 12;
            n7 += (n12 - n7) * n13 >> 12;
        }
        final int n14 = n6 - this.lastX;
        final int n15 = n7 - this.lastY;
        this.fraction = (char)n2;
        this.lastX = (short)n6;
        this.lastY = (short)n7;
        this.lastSegment = (short)lastSegment;
        this.prevX = this.posX;
        this.prevY = this.posY;
        if (this.flipMode == 0) {
            this.posX += (short)n14;
            this.posY += (short)n15;
        }
        else if ((this.flipMode & 0x4) == 0x0) {
            this.posX += (short)(((this.flipMode & 0x2) == 0x0) ? n14 : (-n14));
            this.posY += (short)(((this.flipMode & 0x1) == 0x0) ? n15 : (-n15));
        }
        else {
            this.posX += (short)(((this.flipMode & 0x1) == 0x0) ? n15 : (-n15));
            this.posY += (short)(((this.flipMode & 0x2) == 0x0) ? n14 : (-n14));
        }
        return this.loopCount != 0;
    }

    public void paint(final Graphics graphics) {
        if (this.frames == null || this.frameCount == '\0') {
            return;
        }
        final int n = this.frames.frameData[this.dataOffset + this.lastSegment] >>> 22;
        this.frames.paint(graphics, n, this.posX, this.posY, this.flipMode);
        this.minPriority = 0;
    }

    public void paintAt(final Graphics graphics, final int n, final int n2, final int n3) {
        this.posX += (short)n;
        this.posY += (short)n2;
        final AnimationPlayer animationPlayer = this;
        animationPlayer.flipMode ^= (byte)n3;
        this.paint(graphics);
        this.posX -= (short)n;
        this.posY -= (short)n2;
        this.flipMode ^= (byte)n3;
    }
}
