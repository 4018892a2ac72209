package unnamed;

import javax.microedition.lcdui.Graphics;

/*** base of the screens that the canvas shows ***/
public abstract class BaseScreen {

	// load what the screen shows
	public void start() { }


	// free it
	public void release() { }


	public abstract boolean setup();

	public abstract void silence();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void handleKey(int keyCode);

	public abstract void showMenu(boolean externalMenu);

}
