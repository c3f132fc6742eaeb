/*
 * Audio player subclass that only passes its track count on.
 */
package unnamed;

public final class DeallocatingAudioPlayerMode5 extends DeallocatingAudioPlayer {
    public DeallocatingAudioPlayerMode5(int trackCount) {
        super(trackCount);
    }
}
