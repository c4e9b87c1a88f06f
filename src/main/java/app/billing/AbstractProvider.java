package app.billing;

public abstract class AbstractProvider {

    public interface ProviderKey {
    }

    /**
     * Always returns null, and being final, subclasses cannot supply a key.
     */
    protected final ProviderKey getKey() {
        return null;
    }
}
