package unnamed;

public final class BoundedList extends MidiStreamPlayer {
    public BoundedList(int maxSize) {
        super(maxSize);
    }
}
