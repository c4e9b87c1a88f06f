// Stand-in for Play Games services' multiplayer participant result (play-services-games-v2 is not
// served). GamesCallbacks only names the type.
package match;

public final class ParticipantResult {
}
