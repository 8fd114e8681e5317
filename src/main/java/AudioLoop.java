/**
 * The audio thread's Runnable. GameCanvas starts the thread itself.
 */
public final class AudioLoop implements Runnable
{
    private final GameCanvas canvas;

    public AudioLoop(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        GameCanvas.audioLoop();
    }
}
