/*
 * Single-method interface that yields an Object from each provide call.
 */
package app.recall;

public interface ValueProvider {
    Object provide();
}
