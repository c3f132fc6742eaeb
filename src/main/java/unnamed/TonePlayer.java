package unnamed;

/**
 * Adds nothing to MidiStreamPlayer; it only hands the track count to its constructor.
 */
public final class TonePlayer extends MidiStreamPlayer {
    public TonePlayer(int trackCount) {
        super(trackCount);
    }
}
