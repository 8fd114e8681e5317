import javax.microedition.lcdui.Graphics;

/**
 * The drawing target: the Graphics of the current paint and the clip rectangle last set on it.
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

    public void setGraphics(Graphics g)
    {
        graphics = g;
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
