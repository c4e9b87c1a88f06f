/*
 * Receives Binder transactions for the IGamesCallbacks interface and unmarshals each one's
 * arguments from the Parcel in a fixed order. Seventeen codes are forwarded to the matching
 * GamesCallbacks method, one code per method. Subclasses implement those methods, while
 * dispatchTransaction is final, so the wire layout is fixed here. Every recognised code except
 * 5016 calls ParcelHelper.checkEnd after its reads, and then a no-exception header is written to
 * the reply. Unknown codes return false without touching the reply.
 */
package app.games.callbacks;

import app.recall.InterfaceStub;
import app.recall.ParcelHelper;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

import match.ParticipantResult;
import player.PlayerResult;
import game.GameRef;
import gameinfo.GameInfo;

/**
 * Abstract because the seventeen callback methods are left to subclasses; only the transaction
 * decoding is done here.
 */
public abstract class GamesCallbacksStub extends InterfaceStub implements GamesCallbacks {
  public GamesCallbacksStub() {
    // Hands the fully qualified IGamesCallbacks descriptor to InterfaceStub; it is the only
    // per-interface value the base class receives here.
    super("com.google.android.gms.games.internal.IGamesCallbacks");
  }

  // Unmarshals each callback transaction; codes without a callback only consume their arguments.
  @Override
  protected final boolean dispatchTransaction(int what, Parcel data, Parcel reply, int flags) {
    // Cases are matched by value, so their order in the switch is not numeric and does not matter:
    // 8001, 6001 and 19002 appear after larger codes. Each code may appear only once, because Java
    // rejects duplicate case labels.
    switch (what) {
      // Each label is written in hex with its decimal value beside it, for example 0x1389 is
      // 1·4096 + 3·256 + 8·16 + 9 = 5001.
      case 0x1389: // 5001
        // Parcel reads are positional. The int must be read before the string because the sender
        // wrote them in that order, and swapping the two reads would misinterpret the bytes.
        int num = data.readInt();
        String s5001 = data.readString();
        // checkEnd comes after the last read of the case, so it sees the position left once every
        // argument has been consumed.
        ParcelHelper.checkEnd(data);
        break;
      case 0x138a: // 5002
        // readTyped is given DataHolder's CREATOR to rebuild the object from the parcel, and the
        // cast narrows the helper's return value to DataHolder.
        DataHolder data5002 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        // The callback runs only after checkEnd has returned, so a subclass never sees arguments
        // from a transaction whose remaining data was not checked first.
        onRoomsLoaded(data5002);
        break;
      case 0x138b: // 5003
        int status = data.readInt();
        String s5003 = data.readString();
        ParcelHelper.checkEnd(data);
        // 5001 has the same int-then-string layout as 5003, but only 5003 is forwarded. Here the
        // int becomes onRequestResult's statusCode and the string becomes its requestId.
        onRequestResult(status, s5003);
        break;
      case 0x138c: // 5004
        DataHolder data5004 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        onEventsLoaded(data5004);
        break;
      case 0x138d: // 5005
        // The two holders are read back to back. The first read becomes onTwoDataLoaded's first
        // argument and the second read becomes its second.
        DataHolder data5005_one = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        DataHolder data5005_two = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        onTwoDataLoaded(data5005_one, data5005_two);
        break;
      case 0x138e: // 5006
        DataHolder data5006 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        onQuestsLoaded(data5006);
        break;
      case 0x138f: // 5007
        DataHolder data5007 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        onAchievementsLoaded(data5007);
        break;
      case 0x1390: // 5008
        DataHolder data5008 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        // 5008 is delivered through the general onDataLoaded method.
        onDataLoaded(data5008);
        break;
      case 0x1391: // 5009
        // 5009, 5010 and 5011 share this layout: each reads one DataHolder and then calls
        // checkEnd.
        DataHolder notifData5009 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1392: // 5010
        DataHolder notifData5010 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1393: // 5011
        DataHolder notifData5011 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1398: // 5016
        // 5016 has no arguments. Nothing is read, and checkEnd is not called before onSignedOut
        // runs, unlike every other recognised code.
        onSignedOut();
        break;
      case 0x1399: // 5017
        DataHolder data5017 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x139a: // 5018
        DataHolder data5018 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x139b: // 5019
        DataHolder data5019 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x139c: // 5020
        int num5020 = data.readInt();
        String s5020 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x139d: // 5021
        DataHolder data5021 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x139e: // 5022
        DataHolder data5022 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x139f: // 5023
        DataHolder data5023 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a0: // 5024
        DataHolder data5024 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a1: // 5025
        DataHolder data5025 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a2: // 5026
        DataHolder data5026 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        // The string array follows the holder in the parcel, so createStringArray must come
        // second. The same holder-then-array layout repeats for 5026 through 5031.
        String[] data5026_s = data.createStringArray();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a3: // 5027
        DataHolder data5027 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        String[] data5027_s = data.createStringArray();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a4: // 5028
        DataHolder data5028 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        String[] data5028_s = data.createStringArray();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a5: // 5029
        DataHolder data5029 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        String[] data5029_s = data.createStringArray();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a6: // 5030
        DataHolder data5030 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        String[] data5030_s = data.createStringArray();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a7: // 5031
        DataHolder data5031 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        String[] data5031_s = data.createStringArray();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a8: // 5032
        // 5032 carries a GameRef, rebuilt through GameRef's own CREATOR instead of DataHolder's.
        GameRef gameRef = (GameRef) ParcelHelper.readTyped(data, GameRef.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13a9: // 5033
        // This case reads two ints and then a string, and the three reads must stay in this order
        // to line up with the payload.
        int num5033_one = data.readInt();
        int num5033_two = data.readInt();
        String s5033 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13aa: // 5034
        int num5034 = data.readInt();
        String s5034 = data.readString();
        // ParcelHelper.skip runs after the string and before checkEnd. The same pattern of read,
        // then skip, then checkEnd appears in 19002, and skip alone is used in 24002.
        ParcelHelper.skip(data);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13ab: // 5035
        DataHolder data5035 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13ac: // 5036
        int num5036 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x13ad: // 5037
        DataHolder data5037 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13ae: // 5038
        DataHolder data5038 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13af: // 5039
        DataHolder data5039 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x13b0: // 5040
        int num5040 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x2329: // 9001
        DataHolder data9001 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2af9: // 11001
        int num11001 = data.readInt();
        // 11001 pairs an int with a Bundle read through Bundle.CREATOR. 8002, 10005, 12015 and
        // 20020 use the same int-then-Bundle layout.
        Bundle gameData11001 = (Bundle) ParcelHelper.readTyped(data, Bundle.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2ee1: // 12001
        DataHolder data12001 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        // In the 12001 to 12017 block, 12001, 12004, 12005, 12011, 12012 and 12017 are forwarded.
        // 12006, 12007, 12008, 12014 and 12016 only read a holder, and 12015 reads an int and a
        // Bundle.
        onSnapshotsLoaded(data12001);
        break;
      case 0x36b1: // 14001
        // 14001 is the only case that reads an array of DataHolders. Parcel.createTypedArray reads
        // a length and then that many elements, and returns null when the length is negative.
        DataHolder[] dataHolders14001 = data.createTypedArray(DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x3a99: // 15001
        DataHolder invites = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        // The invitation holder is passed unchanged to onInvitationsLoaded.
        onInvitationsLoaded(invites);
        break;
      case 0x426a: // 17002
        int num17002 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e22: // 20002
        DataHolder data20002 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e23: // 20003
        DataHolder data20003 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e24: // 20004
        DataHolder data20004 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e25: // 20005
        DataHolder data20005 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e26: // 20006
        DataHolder data20006 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e27: // 20007
        DataHolder data20007 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e28: // 20008
        DataHolder data20008 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e29: // 20009
        DataHolder data20009 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e2c: // 20012
        // 20012 carries a Status rebuilt through Status.CREATOR, the same type that 25003 and
        // 25004 read.
        Status status23004 = (Status) ParcelHelper.readTyped(data, Status.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e33: // 20019
        int num20019 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e34: // 20020
        int num20020 = data.readInt();
        Bundle gameData20020 = (Bundle) ParcelHelper.readTyped(data, Bundle.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x59d9: // 23001
        // 23001 through 23005 each carry exactly one int.
        int snapshots23001 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x59da: // 23002
        int num23002 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x59db: // 23003
        int num23003 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x59dc: // 23004
        int num23004 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x59dd: // 23005
        int num23005 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x5dc2: // 24002
        // 24002 reads nothing itself: skip is its only step before checkEnd.
        ParcelHelper.skip(data);
        ParcelHelper.checkEnd(data);
        break;
      case 0x61aa: // 25002
        // 25002 carries one string. 6001, 6002, 8009, 8010 and 10002 share this single-string
        // layout.
        String data25002 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x61ab: // 25003
        Status status25003 = (Status) ParcelHelper.readTyped(data, Status.CREATOR);
        String data25003 = data.readString();
        ParcelHelper.checkEnd(data);
        // The Status is read before the string, matching the parameter order of onStatusResult.
        onStatusResult(status25003, data25003);
        break;
      case 0x61ac: // 25004
        Status status25004 = (Status) ParcelHelper.readTyped(data, Status.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x61ad: // 25005
        int num25005 = data.readInt();
        // The int precedes the PlayerResult, which is rebuilt through PlayerResult.CREATOR.
        PlayerResult playerResult25005 = (PlayerResult) ParcelHelper.readTyped(data, PlayerResult.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x61ae: // 25006
        int num25006 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f41: // 8001
        DataHolder scores8001 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        // Scores reach onScoresLoaded as a single holder. The other codes from 8002 to 8010 are
        // read but not forwarded.
        onScoresLoaded(scores8001);
        break;
      case 0x1f42: // 8002
        int num8002 = data.readInt();
        Bundle gameData8002 = (Bundle) ParcelHelper.readTyped(data, Bundle.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f43: // 8003
        DataHolder data8003 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f44: // 8004
        DataHolder data8004 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f45: // 8005
        DataHolder data8005 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f46: // 8006
        DataHolder data8006 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f47: // 8007
        int num8007 = data.readInt();
        String s8007 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f48: // 8008
        DataHolder data8008 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f49: // 8009
        String data8009 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x1f4a: // 8010
        String data8010 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x2711: // 10001
        DataHolder data10001 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2712: // 10002
        String data10002 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x2713: // 10003
        DataHolder data10003 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2714: // 10004
        DataHolder data10004 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2715: // 10005
        int num10005 = data.readInt();
        Bundle gameData10005 = (Bundle) ParcelHelper.readTyped(data, Bundle.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2716: // 10006
        DataHolder data10006 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2ee5: // 12005
        DataHolder data12005 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        // 12005 forwards its holder to onLeaderboardsLoaded.
        onLeaderboardsLoaded(data12005);
        break;
      case 0x2ee6: // 12006
        DataHolder data12006 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2ee7: // 12007
        DataHolder data12007 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2ee8: // 12008
        DataHolder invitations12008 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2eee: // 12014
        DataHolder data12014 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2eef: // 12015
        int num12015 = data.readInt();
        Bundle gameData12015 = (Bundle) ParcelHelper.readTyped(data, Bundle.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2ef0: // 12016
        DataHolder data12016 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x2ef1: // 12017
        // 12017 has the longest payload: a holder, a string and three ParticipantResults, read in
        // that order.
        DataHolder results = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        String data12017 = data.readString();
        ParticipantResult player1 = (ParticipantResult) ParcelHelper.readTyped(data, ParticipantResult.CREATOR);
        ParticipantResult player2 = (ParticipantResult) ParcelHelper.readTyped(data, ParticipantResult.CREATOR);
        ParticipantResult player3 = (ParticipantResult) ParcelHelper.readTyped(data, ParticipantResult.CREATOR);
        ParcelHelper.checkEnd(data);
        // Arguments go to onMultiResult in read order, so player1 becomes the first
        // ParticipantResult parameter and player3 the last.
        onMultiResult(results, data12017, player1, player2, player3);
        break;
      case 0x2eeb: // 12011
        DataHolder players = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        onPlayersLoaded(players);
        break;
      case 0x2eec: // 12012
        int gamesStatus = data.readInt();
        String s12012 = data.readString();
        ParcelHelper.checkEnd(data);
        // The int read first becomes gamesStatus and the string read second becomes the name. 5003
        // has the same layout but goes to onRequestResult.
        onStatusMessage(gamesStatus, s12012);
        break;
      case 0x1771: // 6001
        String data6001 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x1772: // 6002
        String data6002 = data.readString();
        ParcelHelper.checkEnd(data);
        break;
      case 0x32c9: // 13001
        DataHolder data13001 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x32ca: // 13002
        int num13002 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x2ee4: // 12004
        DataHolder data12004 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        // 12004 reads a holder and then one ParticipantResult, whereas 12017 reads three
        // ParticipantResults after a string.
        ParticipantResult participantResult = (ParticipantResult) ParcelHelper.readTyped(data, ParticipantResult.CREATOR);
        ParcelHelper.checkEnd(data);
        onMatchLoaded(data12004, participantResult);
        break;
      case 0x4a3a: // 19002
        int num19002 = data.readInt();
        // As in 5034, skip follows the int and precedes checkEnd.
        ParcelHelper.skip(data);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4a39: // 19001
        int num19001 = data.readInt();
        // 19001 pairs an int with a GameInfo built from GameInfo.CREATOR, while 19008 to 19010
        // carry only an int.
        GameInfo info = (GameInfo) ParcelHelper.readTyped(data, GameInfo.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4e21: // 20001
        DataHolder data20001 = (DataHolder) ParcelHelper.readTyped(data, DataHolder.CREATOR);
        ParcelHelper.checkEnd(data);
        break;
      case 0x4a40: // 19008
        int num19008 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x4a41: // 19009
        int num19009 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      case 0x4a42: // 19010
        int num19010 = data.readInt();
        ParcelHelper.checkEnd(data);
        break;
      default:
        // Returning false tells the caller that this method did not recognise the code, and the
        // reply is left untouched.
        return false;
    }
    // writeNoException writes the header that Parcel.readException on the calling side expects for
    // a call that completed normally. It is reached only when the case finished without throwing.
    reply.writeNoException();
    // true marks the transaction as handled, both for forwarded codes and for codes whose
    // arguments are only read.
    return true;
  }
}
