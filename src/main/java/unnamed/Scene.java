/*
 * Base class for screens run by GameCanvas, which calls update and draw each frame and the hooks
 * on scene change, visibility change and key press.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
	public boolean active = false;
	
	/**
	 * A scene returning false is activated by setScene but never becomes current.
	 */
	public abstract boolean isReady();

	public void onExit()
	{}

	public void activate()
	{
		active = true;
	}

	public void deactivate()
	{
		active = false;
	}

	public void onVisibilityChanged(boolean visible)
	{}

	public void onKeyPressed(int keyCode)
	{}

	public abstract void update();

	public abstract void draw(Graphics g);
}
