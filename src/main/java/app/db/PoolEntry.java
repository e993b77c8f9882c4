package app.db;

/**
 * PoolEntry interface. Pools hold entries.
 */
public interface PoolEntry {
    /**
     * Id value named NONE. Compare getId() against it, not against the literal -1.
     */
    public int NONE = -1;

    /** The id of this entry. */
    public int getId();

    /** Sets the id of this entry. */
    public void setId(int id);

    /** The name of this entry. */
    public String getName();

    public boolean isActive();
}
