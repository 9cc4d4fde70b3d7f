/*
 * Runs a fixed-rate game loop on its own thread over a full-screen canvas and passes update, draw
 * and key events to whichever Scene is current. launch creates the single instance, shows it and
 * starts run. Each frame, run updates the scene, repaints synchronously and sleeps out the rest of
 * the frame, until requestStop sets the stop flag; it then clears the scene and may end the
 * MIDlet. Key codes are folded into the keyState bit mask through a table read from a bundled
 * resource. Static helpers wrap sound playback, big-endian int packing and RecordStore
 * persistence, and they swallow their exceptions.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;

	public Thread thread;
	
	/**
	 * Volatile because requestStop may set it from another thread while run keeps polling it.
	 */
	private volatile boolean stopped;
	/**
	 * Set by hideNotify and showNotify; paused stops scene updates but frames are still repainted.
	 */
	public boolean visible, paused;

	/**
	 * Chosen by requestStop; decides whether run ends by calling notifyDestroyed.
	 */
	private boolean destroyOnExit;
	private MIDlet midlet;

	public Scene currentScene;
	/**
	 * True when the current scene was already active before setScene took it, so on exit it is
	 * deactivated only if setScene itself activated it.
	 */
	private boolean sceneWasActive;
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Bit i stays set while the key at keyMap[i] is held; entries 15 to 18 set two bits together.
	 */
	public short keyState;
	public byte[] keyMap;
	/**
	 * Target milliseconds per frame: 1000 / 15 = 66, about 15 frames per second.
	 */
	public long frameDelay;

	private GameCanvas(MIDlet midlet)
	{
		this.midlet = midlet;
		this.destroyOnExit = true;
		stopped = false;
		paused = false;
		visible = true;
		keyState = 0;

		frameDelay = 1000 / 15;
		setFullScreenMode(true);

		keyMap = readResource("/keymap.bin");
	}

	public static GameCanvas launch(MIDlet midlet)
	{
		instance = new GameCanvas(midlet);
		Display.getDisplay(midlet).setCurrent(instance);
		(instance.thread = new Thread(instance)).start();
		return instance;
	}

	public final void paint(Graphics g)
	{
		if (visible && currentScene != null)
		{
			// Without platform double buffering, the scene draws into an offscreen image of canvas
			// size, created on first use, which is then copied in one call to avoid flicker.
			if (isDoubleBuffered())
				currentScene.draw(g);
			else
			{
				if (buffer == null)
				{
					buffer = Image.createImage(getWidth(), getHeight());
					bufferGraphics = buffer.getGraphics();
				}
				currentScene.draw(bufferGraphics);
				g.drawImage(buffer, 0, 0, 0);
			}
		}
	}

	public final void run()
	{
		long st;
		while (!stopped)
		{
			if (visible)
			{
				st = System.currentTimeMillis();
				if (!paused && currentScene != null)
					currentScene.update();
				repaint();
				// serviceRepaints blocks until paint has run, so the frame time below covers both
				// update and draw.
				serviceRepaints();
				
				long et;
				// For example, a frame that took 20 ms sleeps 46 ms; a frame over 66 ms gets no
				// sleep, so slow frames slow the game down.
				if ((et = System.currentTimeMillis() - st) < frameDelay)
					try
					{
						Thread.sleep(frameDelay - et);
					}
					catch (InterruptedException e) {}
			}
			else
				try
				{
					// While hidden, polls every millisecond until showNotify sets visible or a
					// stop is requested.
					Thread.sleep(1);
				}
				catch (InterruptedException e) {}
		}
		// Resets the flags and runs the current scene's exit hooks; clearing instance lets launch
		// build a fresh canvas.
		paused = false;
		stopped = false;
		setScene(null);
		instance = null;
		if (destroyOnExit)
			midlet.notifyDestroyed();
	}

	/**
	 * Only sets flags, so the loop ends at its next check, after the current frame finishes.
	 */
	public synchronized final void requestStop(boolean killApp)
	{
		destroyOnExit = killApp;
		stopped = true;
	}

	/**
	 * The old scene gets onExit and is then deactivated. The new scene is activated if needed but
	 * becomes current only when isReady is true, otherwise currentScene stays null; a hidden
	 * canvas first tells it that it is invisible.
	 */
	public synchronized final void setScene(Scene scene)
	{
		if (currentScene != null)
		{
			currentScene.onExit();
			if (!sceneWasActive)
				currentScene.deactivate();
			currentScene = null;
		}
		if (scene != null)
		{
			if (!(sceneWasActive = scene.active))
				scene.activate();
			if (scene.isReady())
				if (visible)
					currentScene = scene;
				else
				{
					scene.onVisibilityChanged(false);
					currentScene = scene;
				}
		}
	}

	public final void keyPressed(int keyCode)
	{
		boolean processed = false;
		int i;
		// Scans from 14 down to 0 and stops at the first match, so a code listed twice maps to the
		// higher bit; a match at keyMap[3] sets bit 3, value 8.
		for (i = 14; i >= 0; i--)
			if (keyCode == keyMap[i])
			{
				keyState |= 1 << i;
				processed = true;
				break;
			}
		//the remaining mapped keys each set two key bits at once
		if (!processed)
		{
			// For example, keyMap[15] sets bits 0 and 2 (1 | 4 = 5), and keyMap[18] sets bits 1
			// and 3 (2 | 8 = 10).
			if (keyCode == keyMap[15])
				keyState |= 5;
			else
			if (keyCode == keyMap[16])
				keyState |= 9;
			else
			if (keyCode == keyMap[17])
				keyState |= 6;
			else
			if (keyCode == keyMap[18])
				keyState |= 0xA;
		}

		// The scene gets every key code, mapped or not, but only while the canvas is visible.
		if (visible && currentScene != null)
			currentScene.onKeyPressed(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		boolean processed = false;
		int i;
		for (i = 14; i >= 0; i--)
			if (keyCode == keyMap[i])
			{
				// Scenes get no release event; they see releases only through keyState.
				keyState &= ~(1 << i);
				processed = true;
				break;
			}
		if (!processed)
		{
			// A combined key clears both of its bits, even if a single key sharing one of them is
			// still held.
			if (keyCode == keyMap[15])
				keyState &= ~5;
			else
			if (keyCode == keyMap[16])
				keyState &= ~9;
			else
			if (keyCode == keyMap[17])
				keyState &= ~6;
			else
			if (keyCode == keyMap[18])
				keyState &= ~0xA;
		}
	}

	public final void hideNotify()
	{
		visible = false;
		// showNotify clears paused only when no scene is current; otherwise paused stays true
		// until other code clears it.
		paused = true;
		if (currentScene != null)
			currentScene.onVisibilityChanged(false);
	}

	public final void showNotify()
	{
		visible = true;
		if (currentScene != null)
			currentScene.onVisibilityChanged(true);
		else
			paused = false;
	}

	/**
	 * Returns null when the resource is missing or player creation throws.
	 */
	private Object createPlayer(String blockPath, String mediaType)
	{
		Player p = null;
		InputStream is;
		try
		{
			if ((is = getClass().getResourceAsStream(blockPath)) != null)
				p = Manager.createPlayer(is, mediaType);
		}
		catch (Exception e) {}
		return p;
	}

	private static void startPlayer(Object player, int flags)
	{
		if (player == null)
			return;
		try
		{
			// Only bit 0 is tested, so playSound loops forever (-1) for any odd value and plays
			// once for even values.
			if ((flags & 1) != 0)
				((Player)player).setLoopCount(-1);
			((Player)player).prefetch();
			((Player)player).start();
		}
		catch (Exception e) {}
	}

	private static void stopPlayer(Object player)
	{
		if (player != null)
			try
			{
				((Player)player).stop();
				((Player)player).deallocate();
			}
			catch (Exception e) {}
	}

	public final Object loadSound(String blockPath, String mediaType)
	{
		return createPlayer(blockPath, mediaType);
	}

	public final void playSound(Object sound, int loops)
	{
		startPlayer(sound, loops);
	}

	public final void stopSound(Object sound)
	{
		stopPlayer(sound);
	}

	public final void vibrate(int duration)
	{
		Display.getDisplay(midlet).vibrate(duration);
	}

	public static void writeInt(int value, byte[] buffer, int offset)
	{
		// Big-endian: 0x01020304 is stored as bytes 1, 2, 3, 4.
		buffer[offset] = (byte)(value >>> 24);
		buffer[offset + 1] = (byte)(value >>> 16);
		buffer[offset + 2] = (byte)(value >>> 8);
		buffer[offset + 3] = (byte)value;
	}

	public static int readInt(byte[] buffer, int offset)
	{
		// Masking with 0xFF keeps a negative byte from sign-filling the upper bits; this reverses
		// writeInt.
		return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16) | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}

	public static byte[][] readRecords(String persistentID)
	{
		byte[][] newRecords = null;
		RecordStore rs = null;
		try
		{
			// Opening with false does not create the store, so a missing store returns null, as
			// does any failed read.
			rs = RecordStore.openRecordStore(persistentID, false);
			byte[][] records = new byte[rs.getNumRecords()][];
			int i;

			for (i = 0; i < records.length; i++)
				records[i] = rs.getRecord(i + 1); //record ID numbering in RecordStore starts from 1, not from 0
			newRecords = records;
		}
		catch (Exception e) {}
		closeRecordStore(rs);

		return newRecords;
	}

	public static void writeRecords(String persistentID, byte[][] records)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(persistentID, true);

			// Records within the current count are overwritten and later ones appended; existing
			// records past records.length are left untouched. Writing 3 records over a store of 2
			// sets IDs 1 and 2 and adds the third.
			for (int i = 0; i < records.length; i++) 
				if (rs.getNumRecords() < i + 1) 
					rs.addRecord(records[i], 0, records[i].length);
				else 
					rs.setRecord(i + 1, records[i], 0, records[i].length); //record ID numbering in RecordStore starts from 1, not from 0
		}
		catch (Exception e) {}
		closeRecordStore(rs);
	}

	private static void closeRecordStore(RecordStore rs)
	{
		try
		{
			if (rs != null)
				rs.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static final void readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException
	{
		int l;
		while (length > 0)
		{
			// A stream that ends before length bytes is an error, not an endless loop.
			if ((l = is.read(buffer, offset, length)) < 0)
				throw new EOFException();
			// read may return fewer bytes than asked, so the loop continues from the new offset.
			length -= l;
			offset += l;
		}
	}

	public final byte[] readResource(String loadFrom)
	{
		byte[] data = null;
		InputStream is;
		// Returns null for a missing or empty resource; on an IOException it returns the bytes
		// read so far.
		if ((is = getClass().getResourceAsStream(loadFrom)) != null)
			try
			{
				byte[] bb = new byte[1024];
				int b;
				while ((b = is.read(bb)) != -1)
				{
					// Reallocates on every chunk: a 2500-byte resource read in full 1024-byte
					// chunks grows through 1024, 2048 and 2500.
					byte[] newData = new byte[(data != null ? data.length : 0) + b];
					if (data != null)
						System.arraycopy(data, 0, newData, 0, data.length);
					System.arraycopy(bb, 0, newData, data != null ? data.length : 0, b);
					data = newData;
				}
				is.close();
			}
			catch (IOException e) {}
		return data;
	}
}
