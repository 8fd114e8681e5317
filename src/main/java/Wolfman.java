import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Wolfman extends MIDlet
{
	private GameCanvas canvas;

	protected void startApp()
	{
		Display display = Display.getDisplay(this);
		// The first start creates the canvas and its game thread; later starts only show it again.
		if (canvas == null)
		{
			canvas = new GameCanvas(this, display);
			display.setCurrent(canvas);
			new Thread(canvas).start();
			return;
		}
		display.setCurrent(canvas);
	}

	protected void pauseApp()
	{
		GameCanvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.destroyGame();
	}
}
