/*
 * Adds nothing to MidiStreamPlayer; its constructor passes the track count straight through.
 */
package unnamed;

public final class MidiStreamPlayerMode3 extends MidiStreamPlayer {
    public MidiStreamPlayerMode3(int trackCount) {
        super(trackCount);
    }
}
