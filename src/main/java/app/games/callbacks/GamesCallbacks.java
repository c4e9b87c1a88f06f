/*
 * Declares the seventeen callbacks a remote process delivers to this app over Binder, each
 * carrying one result: mostly DataHolder row sets, sometimes with a status code, a Status, a name
 * string or ParticipantResult values. GamesCallbacksStub decodes incoming transactions and invokes
 * these methods with the arguments already unmarshalled.
 */
package app.games.callbacks;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

import match.ParticipantResult;

public interface GamesCallbacks extends IInterface {
  void onRoomsLoaded(DataHolder data);
  void onRequestResult(int statusCode, String requestId);
  void onEventsLoaded(DataHolder data);
  void onTwoDataLoaded(DataHolder one, DataHolder two);
  void onQuestsLoaded(DataHolder data);
  void onAchievementsLoaded(DataHolder data);
  void onSignedOut();
  void onStatusResult(Status status, String name);
  void onScoresLoaded(DataHolder scores);
  void onLeaderboardsLoaded(DataHolder data);
  /**
   * The three ParticipantResult values arrive in the order the stub reads them from the parcel.
   */
  void onMultiResult(DataHolder results, String name, ParticipantResult one, ParticipantResult two, ParticipantResult three);
  void onPlayersLoaded(DataHolder data);
  void onStatusMessage(int gamesStatus, String name);
  void onDataLoaded(DataHolder data);
  void onMatchLoaded(DataHolder data, ParticipantResult result);
  void onSnapshotsLoaded(DataHolder snapshots);
  void onInvitationsLoaded(DataHolder invitations);
}
