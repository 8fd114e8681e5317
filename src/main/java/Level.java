import javax.microedition.lcdui.Graphics;

/**
 * The drawing target: the Graphics of the current paint and the clip rectangle last set on it (or
 * that the Graphics had when it was given).
 */
public final class Level
{
    public Graphics graphics;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public Level()
    {
    }

    // the clip that g has now counts as the last one set
    public void setGraphics(Graphics g)
    {
        graphics = g;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(x, y, width, height);
    }

    // puts back the clip rectangle last given to setClip
    public void clear()
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
