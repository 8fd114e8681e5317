import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture: the images of one image pack, in one or more palette variants. Font glyph sheets
 * use variants 0 (normal), 1 (highlighted) and 2 (title). A sprite sheet keeps its images in one
 * too (Entity.imageSet).
 */
public final class Actor
{
    // tRNS chunk making palette index 0 transparent, inserted when bit 7 of the palette count is set
    private static final byte[] TRANSPARENT_CHUNK = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };

    public int width;
    public int height;

    // images[variant][image]
    Image[][] images;
    int variant;

    public Actor()
    {
    }

    // the flag is false at every call site and has no effect
    public void load(byte[] data, int off, boolean flag)
    {
        loadPack(data, off, -1);
    }

    // Reads an image pack. A palette of -1 decodes every palette variant; otherwise only that
    // palette (0 when out of range) is decoded, as the single variant 0.
    void loadPack(byte[] data, int off, int palette)
    {
        int pos = off;
        int count = data[pos] & 127;
        boolean transparent = (data[pos] & 128) != 0;
        int size = data[pos + 1] & 255 | (data[pos + 2] & 255) << 8;
        pos += 3;
        int palettes = pos;
        pos += count * size;
        int header = pos;
        int trailer = pos + 33;
        pos += 45;
        int imageCount = data[pos++] & 255;
        int[] starts = new int[imageCount];
        int[] lengths = new int[imageCount];
        for (int i = 0; i < imageCount; i++)
        {
            lengths[i] = data[pos] & 255 | (data[pos + 1] & 255) << 8;
            starts[i] = pos + 2;
            pos += 2 + lengths[i];
        }

        int first = 0;
        int variants = count == 0 ? 1 : count;
        if (palette >= 0)
        {
            first = palette < count ? palette : 0;
            variants = 1;
        }
        int extra = transparent ? TRANSPARENT_CHUNK.length : 0;
        images = new Image[variants][imageCount];
        for (int v = 0; v < variants; v++)
        {
            int p = palettes + (first + v) * size;
            int plte = count == 0 ? 0 : size;
            for (int i = 0; i < imageCount; i++)
            {
                byte[] png = new byte[33 + plte + extra + lengths[i] + 12];
                System.arraycopy(data, header, png, 0, 33);
                System.arraycopy(data, p, png, 33, plte);
                System.arraycopy(TRANSPARENT_CHUNK, 0, png, 33 + plte, extra);
                System.arraycopy(data, starts[i], png, 33 + plte + extra, lengths[i]);
                System.arraycopy(data, trailer, png, 33 + plte + extra + lengths[i], 12);
                images[v][i] = Image.createImage(png, 0, png.length);
            }
        }
        variant = 0;
        // IHDR width and height, big-endian, after the 8-byte signature and the chunk's length and type
        width = readIntBE(data, header + 16);
        height = readIntBE(data, header + 20);
    }

    private static int readIntBE(byte[] data, int pos)
    {
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8
                | data[pos + 3] & 255;
    }

    // selects palette variant k; out of range gives 0
    public void setFrame(int k)
    {
        variant = k < 0 || k >= images.length ? 0 : k;
    }

    public void selectPalette(int k)
    {
        setFrame(k);
    }

    // draws image 0 of the current variant; the graphics clip applies
    public void draw(Graphics g, int x, int y, int anchor)
    {
        if (images[variant].length > 0)
            g.drawImage(images[variant][0], x, y, anchor);
    }
}
