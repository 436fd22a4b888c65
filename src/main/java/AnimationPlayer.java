/*
 * Plays looping, timed segments from an AnimationSet. setFrame decodes a packed frameTable entry.
 * advance spends time on segments and moves posX/posY by the change in segment offset. paint draws
 * the segment chosen since the last paint. Offsets add up within each loop, so lastX/lastY hold
 * the offset already applied. Before setFrame, advance only copies posX/posY to prevX/prevY, and
 * paint draws nothing.
 */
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
    /**
     * A positive count counts down to a stop, a negative count repeats forever, and zero means
     * stopped.
     */
    private byte loopCount;
    /**
     * Highest segment priority passed since the last paint.
     */
    private byte minPriority;
    /**
     * Bit 0x4 swaps the axes; 0x2 negates the x offset change and 0x1 negates the y offset change.
     */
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

    public void setFrame(final int animation) {
        this.currentFrame = (short)animation;
        // Bits 0-9 hold the segment count, bits 10-15 a signed loop count (-32..31), and bits
        // 16-31 the index of the first segment in frameData and segmentData.
        final int entry = this.frames.frameTable[animation];
        this.frameCount = (char)(entry & 0x3FF);
        this.dataOffset = (char)(entry >>> 16);
        this.loopCount = (byte)(entry << 16 >> 26);
        this.initSegment(0);
        // Zeroed after initSegment so the first advance moves the position by segment 0's whole
        // offset, e.g. (5, -3).
        this.lastX = 0;
        this.lastY = 0;
    }

    public int getElapsed() {
        int elapsed = this.fraction;
        if (this.frameCount > '\0') {
            // Sums the durations of all segments before the current one; e.g. durations 4 and 6
            // before segment 2, plus fraction 3, give 13.
            for (int segmentIndex = this.segmentIndex; --segmentIndex >= 0; elapsed += this.frames.segmentDurations[this.frames.segmentData[this.dataOffset + segmentIndex] & 0x3F]) {}
        }
        return elapsed;
    }

    public void initSegment(final int segmentIndex) {
        // In frameData, bits 22-31 hold the image index, bits 12-21 the signed x offset and bits
        // 2-11 the signed y offset (-512..511), and nonzero bits 0-1 ask for interpolation.
        final int data = this.frames.frameData[this.dataOffset + segmentIndex];
        final int x = data << 10 >> 22;
        final int y = data << 20 >> 22;
        this.fraction = '\0';
        this.lastX = (short)x;
        this.lastY = (short)y;
        this.lastSegment = (this.segmentIndex = (short)segmentIndex);
        // segmentData bits 6-7 hold the priority 0..3; bits 0-5 index segmentDurations.
        this.minPriority = (byte)(this.frames.segmentData[this.dataOffset + this.lastSegment] >> 6 & 0x3);
    }

    public boolean advance(final int time) {
        if (this.loopCount == 0) {
            this.prevX = this.posX;
            this.prevY = this.posY;
            return false;
        }
        if (this.frameCount == '\0') {
            return false;
        }
        int remaining = time + this.fraction;
        int lastSegment = this.segmentIndex;
        char duration;
        while (remaining >= (duration = this.frames.segmentDurations[this.frames.segmentData[this.dataOffset + this.segmentIndex] & 0x3F])) {
            remaining -= duration;
            if (++this.segmentIndex == this.frameCount) {
                if (this.loopCount > 0 && --this.loopCount == 0) {
                    // last loop finished: stay on the final segment
                    --this.segmentIndex;
                    remaining = duration;
                    break;
                }
                this.segmentIndex = 0;
                // Offsets restart each loop, so subtracting the last segment's offset (the loop's
                // total move) keeps the next difference continuous instead of jumping back.
                final int last = this.frames.frameData[this.dataOffset + (this.frameCount - 1)];
                this.lastX -= (short)(last << 10 >> 22);
                this.lastY -= (short)(last << 20 >> 22);
            }
            final int priority = this.frames.segmentData[this.dataOffset + this.segmentIndex] >> 6 & 0x3;
            // Ties go to the later segment; priority 3 ends the walk at once and leaves any extra
            // time in fraction for the next call.
            if (this.minPriority <= priority) {
                this.minPriority = (byte)priority;
                lastSegment = this.segmentIndex;
                if (priority == 3) {
                    break;
                }
            }
        }
        final int data = this.frames.frameData[this.dataOffset + this.segmentIndex];
        int x = data << 10 >> 22;
        int y = data << 20 >> 22;
        // Interpolates only if the segment asks for it and another segment will follow, so never
        // on the last segment of the final loop.
        if ((data & 0x3) > 0 && this.loopCount != 0 && (this.segmentIndex + 1 != this.frameCount || this.loopCount != 1)) {
            int baseX;
            int baseY;
            int nextSegment;
            if (this.segmentIndex + 1 == this.frameCount) {
                // The next loop's segment 0 starts from this segment's position, so segment 0's
                // offset is added to x.
                baseX = x;
                baseY = y;
                nextSegment = 0;
            }
            else {
                baseX = 0;
                baseY = 0;
                nextSegment = this.segmentIndex + 1;
            }
            final int next = this.frames.frameData[this.dataOffset + nextSegment];
            final int nextX = baseX + (next << 10 >> 22);
            final int nextY = baseY + (next << 20 >> 22);
            // Q12 share of the segment elapsed; e.g. x 10, target 30 and 5 of 20 time units give
            // progress 1024 and x 15.
            final int progress = (remaining << 12) / duration;
            x += (nextX - x) * progress >> 12;
            y += (nextY - y) * progress >> 12;
        }
        final int dx = x - this.lastX;
        final int dy = y - this.lastY;
        this.fraction = (char)remaining;
        this.lastX = (short)x;
        this.lastY = (short)y;
        this.lastSegment = (short)lastSegment;
        this.prevX = this.posX;
        this.prevY = this.posY;
        // e.g. flipMode 6 (axis swap plus 0x2) does posX += dy and posY -= dx.
        if (this.flipMode == 0) {
            this.posX += (short)dx;
            this.posY += (short)dy;
        }
        else if ((this.flipMode & 0x4) == 0x0) {
            this.posX += (short)(((this.flipMode & 0x2) == 0x0) ? dx : (-dx));
            this.posY += (short)(((this.flipMode & 0x1) == 0x0) ? dy : (-dy));
        }
        else {
            this.posX += (short)(((this.flipMode & 0x1) == 0x0) ? dy : (-dy));
            this.posY += (short)(((this.flipMode & 0x2) == 0x0) ? dx : (-dx));
        }
        return this.loopCount != 0;
    }

    public void paint(final Graphics graphics) {
        if (this.frames == null || this.frameCount == '\0') {
            return;
        }
        final int frame = this.frames.frameData[this.dataOffset + this.lastSegment] >>> 22;
        this.frames.paint(graphics, frame, this.posX, this.posY, this.flipMode);
        // Lets the next advance pick the segment to show afresh.
        this.minPriority = 0;
    }

    public void paintAt(final Graphics graphics, final int x, final int y, final int flip) {
        // The XOR and the addition are undone after drawing, leaving flipMode and the position
        // exactly as before.
        this.posX += (short)x;
        this.posY += (short)y;
        this.flipMode ^= (byte)flip;
        this.paint(graphics);
        this.posX -= (short)x;
        this.posY -= (short)y;
        this.flipMode ^= (byte)flip;
    }
}
