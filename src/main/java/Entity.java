/*
 * Parses one binary sprite-sheet block and draws from it. loadModules reads modules (rectangles of
 * a sheet image), then frames made of transformed module pieces with optional key/value pairs and
 * hit points, then animations as lists of frame indices. loadImages decodes the images through an
 * Actor for the palette in `palette`. drawFrame and drawModule turn an animation step or a frame
 * number into a frame, replacing out-of-range indices with 0, and paint draws each piece of that
 * frame with drawRegion. freeData and freeImages drop the parsed tables and the images separately.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (rectangles of the sheet images), frames (module placements around an
 * anchor) and animations (frame sequences). GameCanvas keeps 48 of them in entities[].
 */
public final class Entity
{
    // drawRegion transform after a horizontal or a vertical mirror of a piece with transform t
    private static final byte[] MIRROR_H = { 2, 3, 0, 1, 5, 4, 7, 6 };
    /**
     * Both tables use the MIDP Sprite transform numbering, where 4 to 7 are the transforms that
     * turn a region by 90 or 270 degrees.
     */
    private static final byte[] MIRROR_V = { 1, 0, 3, 2, 6, 7, 4, 5 };

    /**
     * Each animation is a list of frame indices, one per step.
     */
    public short[][] animations;
    public short[] frameWidths;
    public short[] frameHeights;
    public short[] moduleWidths;
    public short[] moduleHeights;
    public int frameCount;
    /**
     * frameKeys and frameValues are parallel per frame and stay null for a frame with no pairs;
     * hitPointsX/Y likewise stay null for a frame with no points.
     */
    public short[][] frameKeys;
    public short[][] frameValues;
    public byte[][] hitPointsX;
    public byte[][] hitPointsY;
    /**
     * The palette variant handed to loadPack by loadImages, so it has to be set before loadImages
     * is called.
     */
    public int palette;
    public Actor imageSet;

    /**
     * Per module: the index of the image it is cut from in the Actor's current variant, plus the
     * region's top-left corner.
     */
    private byte[] moduleImages;
    private short[] moduleX;
    private short[] moduleY;
    // per frame: module, dx, dy and transform of each piece
    private short[][] pieceModules;
    private short[][] pieceX;
    private short[][] pieceY;
    private byte[][] pieceTransforms;
    /**
     * Per frame: the distance from the top-left of the frame box to the anchor, that is, the
     * negated box minimum.
     */
    private short[] offsetsX;
    private short[] offsetsY;

    public Entity()
    {
    }

    private static int readU8(byte[] data, int pos)
    {
        return data[pos] & 255;
    }

    private static int readU16(byte[] data, int pos)
    {
        return data[pos] & 255 | (data[pos + 1] & 255) << 8;
    }

    private static short readS16(byte[] data, int pos)
    {
        return (short) readU16(data, pos);
    }

    /**
     * Layout, all numbers little-endian: a u16 module count and 9 bytes per module (image, x, y,
     * width, height); a u16 frame count, then for each frame a u8 piece count with 7 bytes per
     * piece, a u8 key count with 4 bytes per key, and a u8 hit count with 2 bytes per hit; finally
     * a u16 animation count with a u8 step count and 3 bytes per step.
     */
    public void loadModules(byte[] data, int off)
    {
        int pos = off;
        int count = readU16(data, pos);
        pos += 2;
        moduleImages = new byte[count];
        moduleX = new short[count];
        moduleY = new short[count];
        moduleWidths = new short[count];
        moduleHeights = new short[count];
        for (int i = 0; i < count; i++)
        {
            moduleImages[i] = data[pos];
            moduleX[i] = (short) readU16(data, pos + 1);
            moduleY[i] = (short) readU16(data, pos + 3);
            moduleWidths[i] = (short) readU16(data, pos + 5);
            moduleHeights[i] = (short) readU16(data, pos + 7);
            pos += 9;
        }

        frameCount = readU16(data, pos);
        pos += 2;
        pieceModules = new short[frameCount][];
        pieceX = new short[frameCount][];
        pieceY = new short[frameCount][];
        pieceTransforms = new byte[frameCount][];
        offsetsX = new short[frameCount];
        offsetsY = new short[frameCount];
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        frameKeys = new short[frameCount][];
        frameValues = new short[frameCount][];
        hitPointsX = new byte[frameCount][];
        hitPointsY = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++)
        {
            int pieces = readU8(data, pos++);
            pieceModules[f] = new short[pieces];
            pieceX[f] = new short[pieces];
            pieceY[f] = new short[pieces];
            pieceTransforms[f] = new byte[pieces];
            // The frame box is the union of the drawn pieces, relative to the anchor.
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            for (int i = 0; i < pieces; i++)
            {
                int m = readU16(data, pos);
                int dx = readS16(data, pos + 2);
                int dy = readS16(data, pos + 4);
                int t = data[pos + 6] & 7;
                pos += 7;
                pieceModules[f][i] = (short) m;
                pieceX[f][i] = (short) dx;
                pieceY[f][i] = (short) dy;
                pieceTransforms[f][i] = (byte) t;
                // The piece keeps the index as read; only the box measurement falls back to module
                // 0, and with no modules the piece adds a 0x0 box.
                if (m >= count)
                    m = 0;
                int w = count == 0 ? 0 : moduleWidths[m];
                int h = count == 0 ? 0 : moduleHeights[m];
                // Example: a 16x8 module with transform 5 at dx -4, dy -10 counts as 8x16, giving
                // a box from (-4,-10) to (4,6), offsets (4,10) and a size of 8x16.
                if (t >= 4)
                {
                    int swap = w;
                    w = h;
                    h = swap;
                }
                // The first piece seeds the box, so the anchor is not forced inside it; a frame
                // with no pieces keeps a 0x0 box with zero offsets.
                if (i == 0 || dx < minX)
                    minX = dx;
                if (i == 0 || dy < minY)
                    minY = dy;
                if (i == 0 || dx + w > maxX)
                    maxX = dx + w;
                if (i == 0 || dy + h > maxY)
                    maxY = dy + h;
            }
            offsetsX[f] = (short) -minX;
            offsetsY[f] = (short) -minY;
            frameWidths[f] = (short) (maxX - minX);
            frameHeights[f] = (short) (maxY - minY);

            // A zero count leaves this frame's key arrays null, so readers must check for null.
            int keys = readU8(data, pos++);
            if (keys > 0)
            {
                frameKeys[f] = new short[keys];
                frameValues[f] = new short[keys];
                for (int i = 0; i < keys; i++)
                {
                    frameKeys[f][i] = readS16(data, pos);
                    frameValues[f][i] = readS16(data, pos + 2);
                    pos += 4;
                }
            }

            int hits = readU8(data, pos++);
            if (hits > 0)
            {
                hitPointsX[f] = new byte[hits];
                hitPointsY[f] = new byte[hits];
                for (int i = 0; i < hits; i++)
                {
                    hitPointsX[f][i] = data[pos];
                    hitPointsY[f][i] = data[pos + 1];
                    pos += 2;
                }
            }
        }

        int anims = readU16(data, pos);
        pos += 2;
        animations = new short[anims][];
        for (int a = 0; a < anims; a++)
        {
            int steps = readU8(data, pos++);
            animations[a] = new short[steps];
            for (int i = 0; i < steps; i++)
            {
                animations[a][i] = (short) readU16(data, pos);
                // The step's tick count is not used.
                pos += 3;
            }
        }
    }

    public void loadImages(byte[] data, int off)
    {
        imageSet = new Actor();
        // Replaces any earlier image set; a palette outside the pack's range decodes variant 0.
        imageSet.loadPack(data, off, palette);
    }

    public boolean hasImages()
    {
        return imageSet != null;
    }

    public void freeImages()
    {
        imageSet = null;
    }

    /**
     * The images stay loaded; with frameCount at 0, the frame-size queries return 0 and the draw
     * calls return at once.
     */
    public void freeData()
    {
        animations = null;
        frameWidths = null;
        frameHeights = null;
        moduleWidths = null;
        moduleHeights = null;
        frameCount = 0;
        frameKeys = null;
        frameValues = null;
        hitPointsX = null;
        hitPointsY = null;
        moduleImages = null;
        moduleX = null;
        moduleY = null;
        pieceModules = null;
        pieceX = null;
        pieceY = null;
        pieceTransforms = null;
        offsetsX = null;
        offsetsY = null;
    }

    // frame index of an animation step; out-of-range animations, steps and frames give 0
    public int frameIndex(int anim, int step)
    {
        // Example: with animations {{3,7}} and frameCount 5, frameIndex(0,1) gives 7, which
        // validFrame turns into 0, and frameIndex(2,0) falls back to animation 0 and gives 3.
        if (animations == null || animations.length == 0)
            return 0;
        if (anim < 0 || anim >= animations.length)
            anim = 0;
        short[] steps = animations[anim];
        if (steps.length == 0)
            return 0;
        if (step < 0 || step >= steps.length)
            step = 0;
        return validFrame(steps[step]);
    }

    private int validFrame(int frame)
    {
        return frame < 0 || frame >= frameCount ? 0 : frame;
    }

    /**
     * Returns the number of steps in the animation, not the number of frames; Sprite.update wraps
     * its step counter with it.
     */
    public int frameCount(int anim)
    {
        if (animations == null || animations.length == 0)
            return 0;
        if (anim < 0 || anim >= animations.length)
            anim = 0;
        return animations[anim].length;
    }

    public int frameWidth(int anim, int step)
    {
        // The guard keeps an empty sheet from indexing its zero-length frame tables.
        return frameCount == 0 ? 0 : frameWidths[frameIndex(anim, step)];
    }

    public int frameHeight(int anim, int step)
    {
        return frameCount == 0 ? 0 : frameHeights[frameIndex(anim, step)];
    }

    public int frameOffsetX(int frame)
    {
        return frameCount == 0 ? 0 : offsetsX[validFrame(frame)];
    }

    public int frameOffsetY(int frame)
    {
        return frameCount == 0 ? 0 : offsetsY[validFrame(frame)];
    }

    public int getModuleWidth(int module)
    {
        if (moduleWidths.length == 0)
            return 0;
        return moduleWidths[module < 0 || module >= moduleWidths.length ? 0 : module];
    }

    public int getModuleHeight(int module)
    {
        if (moduleHeights.length == 0)
            return 0;
        return moduleHeights[module < 0 || module >= moduleHeights.length ? 0 : module];
    }

    // draws step `step` of animation `anim` with its anchor at (x, y); flags bit 0 mirrors it
    // horizontally, bit 1 vertically
    public void drawFrame(Graphics g, int anim, int step, int x, int y, int flags)
    {
        if (frameCount == 0)
            return;
        paint(g, frameIndex(anim, step), x, y, flags);
    }

    // draws frame `frame` (one module per frame in the data) with its anchor at (x, y)
    public void drawModule(Graphics g, int frame, int x, int y, int flags)
    {
        if (frameCount == 0)
            return;
        paint(g, validFrame(frame), x, y, flags);
    }

    /**
     * Pieces are drawn in stored order, each at its offset from (x, y), using the image set's
     * current palette variant.
     */
    private void paint(Graphics g, int frame, int x, int y, int flags)
    {
        if (imageSet == null || moduleWidths.length == 0)
            return;
        Image[] images = imageSet.images[imageSet.variant];
        if (images.length == 0)
            return;
        short[] modules = pieceModules[frame];
        for (int i = 0; i < modules.length; i++)
        {
            int m = modules[i];
            // Only indices past the end fall back to module 0, matching what loadModules measured.
            if (m >= moduleWidths.length)
                m = 0;
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            int t = pieceTransforms[frame][i];
            // drawn size, turned for the 90 and 270 degree transforms
            int dw = t >= 4 ? h : w;
            int dh = t >= 4 ? w : h;
            int dx = pieceX[frame][i];
            int dy = pieceY[frame][i];
            // Mirroring a piece that spans [dx, dx+dw) about the anchor puts it at [-(dx+dw),
            // -dx); for example, dx 2 with width 10 moves from 2..12 to -12..-2.
            if ((flags & 1) != 0)
            {
                dx = -(dx + dw);
                // The transform is mapped as well, so the pixels inside the region flip along with
                // its position.
                t = MIRROR_H[t];
            }
            if ((flags & 2) != 0)
            {
                dy = -(dy + dh);
                t = MIRROR_V[t];
            }
            // The stored image byte is read unsigned, and an index past the variant's images falls
            // back to image 0.
            int image = moduleImages[m] & 255;
            if (image >= images.length)
                image = 0;
            if (w > 0 && h > 0)
                g.drawRegion(images[image], moduleX[m], moduleY[m], w, h, t, x + dx, y + dy,
                        Graphics.TOP | Graphics.LEFT);
        }
    }
}
