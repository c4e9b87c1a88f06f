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

    /**
     * Tells observers that the provided data changed; no observer registers with this provider,
     * so there is no one to tell.
     */
    protected void notifyChanged() {
    }
}
