/*
 * Plays one track at a time like AudioPlayer but without rewinding. Its stop also deallocates the
 * current player, releasing its resources, so the next play has to prefetch it again.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class DeallocatingAudioPlayer extends MidiPreloadPlayer
{
  public DeallocatingAudioPlayer(int trackCount)
  {
    super(trackCount);
  }

  public void play(int index, int loopCount)
  {
    try {
      // Nothing starts while volume is zero or below, or while isPlaying() reports true.
      if (this.volume <= 0) return;
      if (isPlaying()) {
        return;
      }
      if (this.currentTrack >= 0) {
        stop();
      }
      VolumeControl control = (VolumeControl)this.players[index]
        .getControl("VolumeControl");
      if (control != null) {
        control.setLevel(this.volume);
      }
      this.players[index].prefetch();

      // There is no seek to 0 here. A track that was just deallocated is prefetched again above.
      this.players[index].setLoopCount(loopCount);
      this.players[index].start();

      this.currentTrack = index;
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  public void stop()
  {
    try {
      if (isPlaying())
      {
        this.players[this.currentTrack].stop();
        while (this.players[this.currentTrack].getState() == Player.STARTED)
        {
          System.out.println("wait..");
        }
      }

      // Runs even when nothing is playing, so a player still named by currentTrack is released
      // before the index is cleared to -1.
      if ((this.currentTrack >= 0) && (this.players[this.currentTrack] != null))
      {
        this.players[this.currentTrack].deallocate();
      }

      this.currentTrack = -1;
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }
}
