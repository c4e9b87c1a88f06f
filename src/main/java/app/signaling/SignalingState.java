package app.signaling;

import logging.Logger;

import java.util.EnumSet;
import java.util.Set;

/**
 * Signaling State with State Machine Control
 *
 * Valid transitions:
 *   DISCONNECTED   -> CONNECTING
 *   CONNECTING     -> AUTHENTICATING, DISCONNECTED, CLOSED
 *   AUTHENTICATING -> READY, DISCONNECTED, CLOSED
 *   READY          -> JOINING, DISCONNECTED, CLOSED
 *   JOINING        -> JOINED, DISCONNECTED, CLOSED
 *   JOINED         -> DISCONNECTED, CLOSED
 *
 * CLOSED is terminal.
 */
public enum SignalingState {
  /**
   * Declaration order matters. isReadyOrLater and isJoinedOrLater compare ordinals, so CLOSED
   * counts as both, and a constant added after READY would count as ready.
   */
  DISCONNECTED,
  CONNECTING,
  AUTHENTICATING,
  READY,
  JOINING,
  JOINED,
  CLOSED;

  // Valid target states for each source state.
  private static final Set<SignalingState> fromDisconnected = EnumSet.of(SignalingState.CONNECTING);
  private static final Set<SignalingState> fromConnecting =
      EnumSet.of(SignalingState.AUTHENTICATING, SignalingState.DISCONNECTED, SignalingState.CLOSED);
  private static final Set<SignalingState> fromAuthenticating =
      EnumSet.of(SignalingState.READY, SignalingState.DISCONNECTED, SignalingState.CLOSED);
  private static final Set<SignalingState> fromReady =
      EnumSet.of(SignalingState.JOINING, SignalingState.DISCONNECTED, SignalingState.CLOSED);
  private static final Set<SignalingState> fromJoining =
      EnumSet.of(SignalingState.JOINED, SignalingState.DISCONNECTED, SignalingState.CLOSED);
  private static final Set<SignalingState> fromJoined =
      EnumSet.of(SignalingState.DISCONNECTED, SignalingState.CLOSED);

  /**
   * Perform a state transition with validation.
   * Returns the new state if the transition is valid, otherwise stays in the current state.
   */
  public static SignalingState transition(SignalingState from, SignalingState to) {
    // An invalid transition is logged and ignored, not thrown. Callers detect it by comparing the
    // result with the requested state. A same-state request such as READY -> READY is invalid,
    // because no set contains its own source.
    if (from.canTransitionTo(to)) {
      Logger.tag("SignalingState").debug("State transition: %s -> %s", from, to);
      return to;
    }
    Logger.tag("SignalingState").warn("Invalid state transition: %s -> %s, " +
        "staying in %s", from, to, from);
    return from;
  }

  /**
   * Check if this state can transition to the target state.
   */
  public boolean canTransitionTo(SignalingState targetState) {
    // EnumSet.contains(null) is false, so a null target is rejected. A null source throws
    // NullPointerException.
    switch (this) {
      case DISCONNECTED:
        return fromDisconnected.contains(targetState);
      case CONNECTING:
        return fromConnecting.contains(targetState);
      case AUTHENTICATING:
        return fromAuthenticating.contains(targetState);
      case READY:
        return fromReady.contains(targetState);
      case JOINING:
        return fromJoining.contains(targetState);
      case JOINED:
        return fromJoined.contains(targetState);
      default:
        // Terminal state - cannot transition out once CLOSED.
        return false;
    }
  }

  /**
   * Returns true if in a room (JOINING or JOINED state).
   */
  public boolean isInRoom() {
    return this == JOINING || this == JOINED;
  }

  /**
   * Returns true if JOINED or later (JOINED or CLOSED).
   */
  public boolean isJoinedOrLater() {
    // This is also true for CLOSED, even when the session never reached JOINED.
    return ordinal() >= JOINED.ordinal();
  }

  /**
   * Returns true if in an active session (not DISCONNECTED or CLOSED).
   */
  public boolean isActive() {
    // CONNECTING through JOINED count as active.
    return this != DISCONNECTED && this != CLOSED;
  }

  /**
   * Returns true if READY or later (READY, JOINING, JOINED or CLOSED).
   */
  public boolean isReadyOrLater() {
    return ordinal() >= READY.ordinal();
  }
}
