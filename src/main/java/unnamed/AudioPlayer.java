/*
 * Plays game sounds by two routes kept in static state. Id 0 goes to the MediaManager created by
 * init. Every other id is played by a single MMAPI Player built from an in-memory copy of its
 * file. init must run first, because it allocates the name table that registerFile fills and the
 * readers index, and because id 0 and playSoundInBackground call manager without a null check. The
 * streams for ids 1 to 26 load on the first non-zero playSound. The enabled flag gates playSound
 * and is passed to the manager by applyEnabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
{
  /**
   * Created by init. It handles id 0 in playSound and every id in playSoundInBackground, and the
   * stop methods flush it.
   */
  public static MediaManager manager;
  public static boolean enabled = true;
  /**
   * Holds the value last handed over by applyEnabled, so a change to enabled reaches the manager
   * only at the next applyEnabled call.
   */
  public static boolean wasEnabled = false;
  private static AudioPlayer instance;
  public static String[] fileNames;
  /**
   * The one Player for ids other than 0. Each new sound closes it and replaces it.
   */
  private static Player player;
  /**
   * Slot id - 1 holds the bytes of file id, for ids 1 to 26. It stays null until the first
   * loadStreams.
   */
  public static ByteArrayInputStream[] streams = null;

  /**
   * Both readers take the name registered for id, so registerFile must have filled that slot
   * first.
   */
  public final byte[] loadResource(int id)
  {
    new StringBuffer("PMAudio.loadResource() id: ").append(fileNames[id]).toString();
    return GameUtil.readFile(fileNames[id]);
  }

  public static final byte[] readResource(int id)
  {
    return GameUtil.readFile(fileNames[id]);
  }

  public static final void init(int count)
  {
    manager = MediaManager.create();
    instance = new AudioPlayer();
    manager.listener = instance;
    fileNames = new String[count];
  }

  /**
   * Adds .mid for type 1, .wav for type 6 and .amr for type 7, and leaves the name bare for any
   * other type. The returned -4 is the same on every call.
   */
  public static final int registerFile(int id, String name, int type, int reserved)
  {
    if (type == 1)
      name = new StringBuffer(String.valueOf(name)).append(".mid").toString();
    else if (type == 6)
      name = new StringBuffer(String.valueOf(name)).append(".wav").toString();
    else if (type == 7)
      name = new StringBuffer(String.valueOf(name)).append(".amr").toString();
    fileNames[id] = name;
    return -4;
  }

  public static final void loadStreams()
  {
    try
    {
      streams = new ByteArrayInputStream[26];
      for (int i = 1; i < 27; i++)
      {
        byte[] data = readResource(i);
        streams[(i - 1)] = new ByteArrayInputStream(data, 0, data.length);
      }
    }
    catch (Exception e)
    {
      // If a read fails partway, streams stays allocated with its later slots null. It is not
      // reloaded, because playSound loads only while streams is null.
      System.out.println(new StringBuffer("Exception ").append(e.getMessage()).toString());
    }
  }

  public static final boolean playSound(int id, int loopCount)
  {
    if (!enabled)
      return false;
    System.out.println(new StringBuffer("filename ").append(fileNames[id]).toString());
    if (id != 0)
      try
      {
        if (streams == null)
          loadStreams();

        // these ids are stored as AMR, all others as MIDI
        String mimeType;
        if ((id == 12) || (id == 15) || (id == 4) || (id == 9) || (id == 6) || (id == 25) || (id == 23) || (id == 26) || (id == 10) || (id == 13) || (id == 16) || (id == 19) || (id == 22) || (id == 17) || (id == 18) || (id == 24) || (id == 2) || (id == 7) || (id == 11) || (id == 14))
          mimeType = "audio/amr";
        else
          mimeType = "audio/midi";
        stopPlayback();
        // State 0 is Player.CLOSED, so only a player that is not yet closed gets closed here.
        if ((player != null) && (player.getState() != 0))
        {
          player.close();
          player = null;
        }
        // reset rewinds to the stream's mark, which is its start when nothing has marked it, so
        // the same bytes play again on each call. For example, id 12 uses streams[11].
        streams[(id - 1)].reset();
        player = Manager.createPlayer(streams[(id - 1)], mimeType);
        player.realize();
        player.prefetch();
        player.setLoopCount(loopCount);
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl")) != null)
          volumeControl.setLevel(30);
        player.start();
      }
      catch (Throwable t)
      {
        System.err.println(new StringBuffer("Exception in a.sSoundEffectPlay: ").append(t).toString());
      }
    else if (id == 0)
    {
      manager.setLoops(loopCount);
      manager.setVolume(100);
      manager.play(id);
    }
    return true;
  }

  /**
   * Starts a new thread on each call and returns true at once, without checking enabled.
   */
  public static final boolean playSoundInBackground(final int id, final int loops)
  {
    new Thread() {
      private final int loopCount;
      private final int soundIndex;

      {
        loopCount = loops;
        soundIndex = id;
      }

      public final void run()
      {
        AudioPlayer.manager.setLoops(this.loopCount);
        // Sets volume 100 for id 0, 30 for ids 3 and 8, and 50 for any other id.
        if (this.soundIndex == 0)
          AudioPlayer.manager.setVolume(100);
        else if ((this.soundIndex == 3) || (this.soundIndex == 8))
          AudioPlayer.manager.setVolume(30);
        else
          AudioPlayer.manager.setVolume(50);
        AudioPlayer.manager.play(this.soundIndex);
      }
    }
    .start();
    return true;
  }

  /**
   * Each of the three stop methods closes the player if it is open and flushes the manager if
   * there is one. They differ only in the order of these steps.
   */
  public static final void stopSound()
  {
    if ((player != null) && (player.getState() != 0))
    {
      player.close();
      player = null;
    }
    if (manager != null)
      manager.flush();
  }

  public static final void stopPlayback()
  {
    if (manager != null)
      manager.flush();
    if ((player != null) && (player.getState() != 0))
    {
      player.close();
      player = null;
    }
  }

  public static final void stopAndRelease(int id)
  {
    if ((player != null) && (player.getState() != 0))
    {
      player.close();
      player = null;
    }
    if (manager != null)
      manager.flush();
  }

  public static final void applyEnabled()
  {
    // Only a real change is sent. wasEnabled is updated even while manager is null, so a change
    // made before init is never sent.
    if ((wasEnabled != enabled) && (manager != null))
      manager.setEnabled(enabled);
    wasEnabled = enabled;
  }
}
