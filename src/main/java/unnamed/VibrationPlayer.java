package unnamed;

/**
 * A MidiStreamPlayer with no added behaviour; the track count goes straight to super.
 */
public final class VibrationPlayer extends MidiStreamPlayer {
    public VibrationPlayer(int trackCount) {
        super(trackCount);
    }
}
