/*
 * Connects the host canvas to the game. The constructor hands the display to GameUtil, creates a
 * GameEngine and reads the info text resource. update runs GameUtil.initGame on its first eligible
 * call. Each later call ticks a frame and replays queued key codes into GameUtil.processKey. paint
 * binds the graphics to GameUtil and covers the screen with the warning slide in landscape. When
 * the screen returns to portrait, paint resets layout, audio and the game, which restart also does
 * after a half-second pause.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;


public final class SplashCanvas
{

	public static GameDisplay canvas;
	public static String infoTitle;
	public static String infoVersion;
	public static String[] infoLines = new String[4];
	public static String infoA;
	public static String infoB;
	public static String infoC;
	public boolean started = false;
	public ImageHolder warningSlide;
	private boolean wasLandscape = false;
	public int[] queue = new int[100];
	public int queueSize = 0;

	public SplashCanvas(GameDisplay display)
	{
		canvas = display;
		GameUtil.display = display;
		new GameEngine(SDKMIDlet.instance, canvas, null, -6, -7);
		loadConfig();
	}

	public final void loadWarningSlide()
	{
		try
		{
			warningSlide = MaskFactory.load("/warningMessageSlide.png");
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * Does nothing until paint has supplied graphics, the engine is running and the game isn't
	 * suspended. The initGame call uses up its own update without ticking.
	 */
	public final void update(long deltaTime)
	{
		if (GameUtil.currentGraphics == null)
			return;
		if (!GameEngine.engineRunning)
			return;
		if (GameUtil.suspended)
			return;
		if (!started)
		{
			started = true;
			try
			{
				GameUtil.initGame();
			}
			catch (Exception e)
			{
				e.getMessage();
				e.printStackTrace();
			}
			return;
		}
		GameUtil.tickFrame();
		for (int i = 0; i < queueSize; i++)
		{
			// Queued keys are handed over in the order they arrived, and each slot is zeroed.
			GameUtil.processKey(queue[i]);
			queue[i] = 0;
		}
		queueSize = 0;
	}

	public final void paint(CanvasGraphics g)
	{
		g.fillRect(-4, -4, 2, 2);
		if (GameUtil.layoutPending && !GameController.ready)
			GameController.drawProgress();
		// A new graphics object is recorded and the mask is reset to null.
		if (GameUtil.currentGraphics != g)
		{
			GameUtil.currentGraphics = g;
			GameUtil.setMask((ImageHolder)null);
		}
		// Landscape orientation: show the warning slide instead of the game
		if (canvas.getWidth() > canvas.getHeight())
		{

			g.setColor(0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			if (warningSlide != null)
				g.drawImage(warningSlide, (canvas.getWidth() - warningSlide.getWidth()) / 2, (canvas.getHeight() - warningSlide.getHeight()) / 2, 0);
			wasLandscape = true;
		} else
		if (canvas.getWidth() < canvas.getHeight() && wasLandscape)
		{
			// The reset runs once per switch back to portrait, because wasLandscape is cleared
			// afterwards.
			GameUtil.layoutPhase = 0;
			GameUtil.layoutPending = true;
			AudioPlayer.stopPlayback();
			AudioPlayer.applyEnabled();
			GameController.resetGame();
			wasLandscape = false;
		}
	}

	// the game is paused: its sound stops (restart lays it out again).
	public final void pause()
	{
		AudioPlayer.stopPlayback();
	}

	public final void restart()
	{
		if (GameUtil.suspended)
			return;
		GameUtil.layoutPhase = 0;
		GameUtil.layoutPending = true;
		try
		{
			Thread.sleep(500L);
		}
		catch (Exception _ex)
		{
		}
		AudioPlayer.stopPlayback();
		AudioPlayer.applyEnabled();
		GameController.resetGame();
	}

	public final void pressKey(int keyCode, long time)
	{
		// Skipped when the key's bit is already set in GameUtil.keyMask.
		if ((GameUtil.keyMask & GameUtil.keyBit(keyCode)) != 0)
			return;
		GameUtil.pressKey(keyCode);
	}

	public final void queueRelease(int keyCode, long time)
	{
		// Holds up to 100 keys between drains in update; a full queue drops the key.
		if (queueSize < queue.length)
		{
			queue[queueSize] = keyCode;
			queueSize++;
		}
	}

	public final void loadConfig()
	{

		try
		{
			InputStream in = getClass().getResourceAsStream("/xjoysinfo.txt");
			readLine(in);
			infoTitle = valueAfterColon(readLine(in));
			valueAfterColon(readLine(in));
			valueAfterColon(readLine(in));
			infoVersion = valueAfterColon(readLine(in));
			System.out.println(infoVersion);
			valueAfterColon(readLine(in));
			valueAfterColon(readLine(in)).equals("true");
			for (int i = 0; i < infoLines.length; i++)
				infoLines[i] = readLine(in);

			infoA = readLine(in);
			infoB = readLine(in);
			infoC = readLine(in);

			System.out.println(infoA);
			System.out.println(infoB);
			System.out.println(infoC);
			in.close();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Reads up to '\n' and drops every '\r'. It returns "" for a blank line, null only at end of
	 * stream with no bytes, and "x" if reading throws.
	 */
	public static final String readLine(InputStream in)
            throws IOException
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n') 
			{
				if (b != '\r')
					baos.write(b);
			}
			baos.close();
			byte data[];
			if ((data = baos.toByteArray()).length > 0)
				return decodeUtf(data);
			if (b != -1) 
				return "";
			return null;
		}
		catch (Exception ex)
		{
			return "x";
		}
	}

	// Prefixes the bytes with their length so DataInputStream can read them as modified UTF-8
	public static final String decodeUtf(byte data[])
    {
		if (data == null)
			return null;
		try
        {
			int dataLen;
			// Example: a 5-byte line gives the prefix 0, 5. Malformed UTF data makes readUTF
			// throw, and the method returns null.
			byte temp[] = new byte[(dataLen = data.length) + 2];
			temp[0] = (byte)(dataLen >>> 8);
			temp[1] = (byte)dataLen;
			System.arraycopy(data, 0, temp, 2, dataLen);
			ByteArrayInputStream stream = new ByteArrayInputStream(temp);
			return (new DataInputStream(stream)).readUTF();
		}
		catch (Exception _ex)
		{
			return null;
		}
    }

	public final String valueAfterColon(String line)
	{
		// Without a colon, indexOf gives -1 and the whole line is returned. With "key: v" the
		// result is " v", keeping the space.
		return line.substring(line.indexOf(":") + 1);
	}

}
