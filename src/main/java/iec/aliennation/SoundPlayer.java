/*
 * Loads one audio resource into a looping Player whose volume also starts and stops playback. The
 * constructor realizes and prefetches the player and keeps its VolumeControl. A failure is printed
 * and leaves the control unset, after which setVolume returns at once.
 */
package iec.aliennation;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

  private Player player;
  private VolumeControl volumeControl;

  public SoundPlayer(String s) {
    InputStream inputstream = getClass().getResourceAsStream(s);
    if (inputstream == null)
      System.out.println("Error happens: InputStream not found " + s);
    try {
      // The sound flag picks the content type: MIDI when on, MPEG when off.
      if (GameConfig.soundOn)
        player = Manager.createPlayer(inputstream, "audio/midi");
      else
        player = Manager.createPlayer(inputstream, "audio/mpeg");
      player.realize();
      player.addPlayerListener(this);
      player.prefetch();
      // The high loop count keeps the track repeating through long sessions.
      player.setLoopCount(9999);
      volumeControl = (VolumeControl) player.getControl("VolumeControl");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void playerUpdate(Player p, String event, Object data) {
  }

  public final void setVolume(int vol) {
    if (volumeControl == null)
      return;
    volumeControl.setLevel(vol);
    try {
      // Level 0 stops playback. Any other level starts it unless it is already started, so
      // setVolume doubles as play and pause.
      if (volumeControl.getLevel() == 0) {
        player.stop();
      } else if (volumeControl.getLevel() != 0 && player.getState() != Player.STARTED) {
        try {
          player.start();
        } catch (MediaException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception exception) {
    }
  }

}
