package app.playservices;

/**
 * Marks what a pending result's task hands on when it completes (EmptyCallback hands on nothing).
 */
interface TaskCallback {
}
