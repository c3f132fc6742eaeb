package unnamed;

public final class SimpleEntity extends BaseEntity {
    public SimpleEntity(int id) {
        super(id);
    }
}
