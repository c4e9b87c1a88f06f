/*
 * TaskCallback implementation that declares no members, adding no behaviour of its own.
 */
package app.playservices;

final class EmptyCallback implements TaskCallback {
}
