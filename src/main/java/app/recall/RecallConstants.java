/*
 * Declares an empty final class with no fields or methods.
 */
package app.recall;

public final class RecallConstants {
}
