import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Billy extends MIDlet
{
	private GameScreen canvas;
	private static Billy instance=null;

	public void startApp()		//called before canvas is viewed - also when focus returns
	{
		
		// startApp also runs each time focus returns, so the screen is built and started only on
		// the first call; later calls undo what pauseApp did.
		if(instance == null)
		{
			instance = this;
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame();
		}
		else
			canvas.showNotify();
	}

	public void pauseApp()
	{
		notifyPaused();
		canvas.hideNotify();
	}
	
	public void destroyApp(boolean unconditional)
	{
		
	}
	
	public static void shutdown()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
