package unnamed;

public final class SimpleEntity extends DeallocatingAudioPlayer {
    public SimpleEntity(int id) {
        super(id);
    }
}
