/*
 * Concrete AbstractProvider that adds nothing, inheriting getKey and the empty notifyChanged.
 */
package app.billing;

public final class DefaultProvider extends AbstractProvider {
}
