/*
 * Holds the state of one channel: its id, type, environment, lifecycle state, member list, login
 * credentials and network configs, plus the filters applied to remote members. After each
 * membership change, and after applyLogin, a cached list of member ids without the local id is
 * rebuilt. getRemoteMemberIds then narrows that cache by the exclusion set and the optional allow
 * set. The cache and both id sets are never edited in place; each is replaced by a new
 * unmodifiable collection in a volatile field, so readers always work on whole snapshots. Call
 * applyLogin before the filter methods, because they drop the local id as it stands at call time.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import protocommon.Common;

import prototcp.Signalingservice;

class ChannelSession {
    private String channelId;
    private ChannelType channelType = ChannelType.SFU;
    private ChannelEnvType envType = ChannelEnvType.SIMPLE;
    private ChannelCallback callback;
    private volatile com.ixtefen.android.vodka.model.ChannelState state = com.ixtefen.android.vodka.model.ChannelState.CHANNEL_STATE_IDLE;
    private String localMemberId = "";
    private boolean ready = false;

    /**
     * Copy-on-write, so the loops here and callers of getMembers can iterate while another thread
     * adds or removes members. addMember skips ids already present, but updateMembers adds one
     * entry per account id as given.
     */
    private final List<MemberInfo> members = new CopyOnWriteArrayList<>();
    /**
     * Member ids other than localMemberId, in member order. It is recomputed by
     * rebuildRemoteMemberIds and read only through getRemoteMemberIds.
     */
    private volatile List<String> remoteMemberIds = Collections.emptyList();

    /**
     * Ids hidden from getRemoteMemberIds whatever the allow set says. The set never holds a null
     * id, an empty id, or the local id as it was when the id was added.
     */
    private volatile Set<String> excludedIds = Collections.emptySet();
    /**
     * When true the allow set is ignored; when false only ids in allowedIds pass. updateAllowedIds
     * keeps this true whenever allowedIds is empty.
     */
    private volatile boolean allowAll = true;
    private volatile Set<String> allowedIds = Collections.emptySet();

    private long startTime;
    private Signalingservice.JoinChannelResp joinResponse;
    private com.ixtefen.android.vodka.model.VodkaNetConfigs netConfigs;
    private String signalingIp;
    private int signalingPort;
    private String token;

    /**
     * Recomputes the cache from members. For example, members [a, b, c] with local id b give [a,
     * c]; while the local id is still empty, every member is kept.
     */
    private void rebuildRemoteMemberIds() {
        if (members.isEmpty()) {
            remoteMemberIds = Collections.emptyList();
            return;
        }
        List<String> memberIds = new ArrayList<>(members.size());
        for (MemberInfo member : members) {
            String memberId = member.getMemberID();
            if (!memberId.equals(localMemberId)) {
                memberIds.add(memberId);
            }
        }
        remoteMemberIds = memberIds.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(memberIds);
    }

    /**
     * Builds a new set from the current snapshot, so a reader holding the old set is unaffected.
     * Null ids, empty ids and the current local id are skipped. The field is reassigned only when
     * at least one id was actually added or removed.
     */
    private void updateExcludedIds(List<String> ids, boolean add) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Set<String> next = new HashSet<>(excludedIds);
        boolean changed = false;
        for (String id : ids) {
            if (id == null || id.isEmpty()) {
                continue;
            }
            if (id.equals(localMemberId)) {
                continue;
            }
            if (add) {
                changed |= next.add(id);
            } else {
                changed |= next.remove(id);
            }
        }
        if (!changed) {
            return;
        }
        excludedIds = next.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(next);
    }

    /**
     * Removes the first member with a matching id, and rebuilds the remote cache only when
     * something was removed; an unknown id does nothing.
     */
    void removeMember(String memberId) {
        MemberInfo found = null;
        for (MemberInfo member : members) {
            if (member.getMemberID().equals(memberId)) {
                found = member;
                break;
            }
        }
        if (found != null) {
            members.remove(found);
            rebuildRemoteMemberIds();
        }
    }

    void setCallback(ChannelCallback callback) {
        this.callback = callback;
    }

    void setEnvType(ChannelEnvType envType) {
        this.envType = envType == null ? ChannelEnvType.SIMPLE : envType;
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    void setState(com.ixtefen.android.vodka.model.ChannelState state) {
        this.state = state;
    }

    void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    void setJoinResponse(Signalingservice.JoinChannelResp joinResponse) {
        this.joinResponse = joinResponse;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * A null id becomes empty, and the cache is rebuilt at once so the local member drops out of
     * the remote list. A null loginData keeps the previous signaling address, token and configs.
     */
    void applyLogin(String localMemberId, com.ixtefen.android.vodka.model.LoginResponseData loginData) {
        this.localMemberId = localMemberId == null ? "" : localMemberId;
        rebuildRemoteMemberIds();
        if (loginData == null) {
            return;
        }
        this.signalingIp = loginData.signalingIP;
        this.signalingPort = loginData.signalingPort;
        this.token = loginData.token;
        this.netConfigs = loginData.netConfigs;
    }

    /**
     * Replaces the whole membership with the account ids of channelInfo. A reader running between
     * clear and the adds can see an empty or partial list.
     */
    void updateMembers(Signalingservice.ChannelInfo channelInfo) {
        members.clear();
        for (String accountId : channelInfo.getAccountIdsList()) {
            members.add(new MemberInfo(accountId));
        }
        rebuildRemoteMemberIds();
    }

    /**
     * Example: allowIds [localId, "", x] with selectAll false gives allowAll false and {x}.
     * Passing allowIds [localId] or null leaves nothing, which falls back to allowing everyone,
     * just as selectAll does.
     */
    void updateAllowedIds(List<String> allowIds, boolean selectAll) {
        if (selectAll) {
            allowAll = true;
            allowedIds = Collections.emptySet();
            return;
        }
        Set<String> next = new HashSet<>();
        if (allowIds != null) {
            for (String id : allowIds) {
                if (id == null || id.isEmpty()) {
                    continue;
                }
                if (id.equals(localMemberId)) {
                    continue;
                }
                next.add(id);
            }
        }
        if (next.isEmpty()) {
            allowAll = true;
            allowedIds = Collections.emptySet();
            return;
        }
        allowAll = false;
        allowedIds = Collections.unmodifiableSet(next);
    }

    /**
     * Adds a member only when no entry has the same id, so repeated calls with one id don't
     * duplicate it.
     */
    void addMember(String memberId) {
        for (MemberInfo member : members) {
            if (member.getMemberID().equals(memberId)) {
                return;
            }
        }
        members.add(new MemberInfo(memberId));
        rebuildRemoteMemberIds();
    }

    /**
     * Entries from account infos come first, with their platform; then each bare account id that
     * has no info gets an empty platform. For example, infos [a on p] and ids [a, b] give [a/p,
     * b/""]. A null channelInfo gives an empty list.
     */
    List<com.ixtefen.android.vodka.model.VoiceAccountInfo> buildAccountList(Signalingservice.ChannelInfo channelInfo) {
        List<com.ixtefen.android.vodka.model.VoiceAccountInfo> accounts = new ArrayList<>();
        if (channelInfo == null) {
            return accounts;
        }

        Set<String> added = new HashSet<>();
        if (channelInfo.getAccountInfosCount() > 0) {
            for (Common.VoiceAccountInfo info : channelInfo.getAccountInfosList()) {
                String accountId = info.getAccountId();
                accounts.add(new com.ixtefen.android.vodka.model.VoiceAccountInfo(accountId, info.getPlatform()));
                added.add(accountId);
            }
        }

        for (String accountId : channelInfo.getAccountIdsList()) {
            if (!added.contains(accountId)) {
                accounts.add(new com.ixtefen.android.vodka.model.VoiceAccountInfo(accountId, ""));
            }
        }
        return accounts;
    }

    void clearCallback() {
        this.callback = null;
    }

    /**
     * Returns the time since setStartTime and clears it, so only the first call after a start
     * reports a value. Example: start 1000 and now 1500 give 500, and a later call gives 0. A
     * clock earlier than start is clamped to 0.
     */
    long consumeElapsed(long nowMs) {
        long start = startTime;
        startTime = 0L;
        return start > 0L ? Math.max(0L, nowMs - start) : 0L;
    }

    String getLocalMemberId() {
        return localMemberId;
    }

    ChannelCallback getCallback() {
        return callback;
    }

    ChannelEnvType getEnvType() {
        return envType;
    }

    String getChannelId() {
        return channelId;
    }

    com.ixtefen.android.vodka.model.ChannelState getState() {
        return state;
    }

    ChannelType getChannelType() {
        return channelType;
    }

    Signalingservice.JoinChannelResp getJoinResponse() {
        return joinResponse;
    }

    com.ixtefen.android.vodka.model.VodkaNetConfigs getNetConfigs() {
        return netConfigs;
    }

    String getToken() {
        return token;
    }

    List<String> getMemberIds() {
        List<String> memberIds = new ArrayList<>();
        for (MemberInfo member : members) {
            memberIds.add(member.getMemberID());
        }
        return memberIds;
    }

    List<MemberInfo> getMembers() {
        return members;
    }

    /**
     * Uses only the first configured report address; returns null when configs are missing or the
     * list is empty.
     */
    String getReportAddress() {
        if (netConfigs == null) {
            return null;
        }
        List<String> reportAddresses = netConfigs.getReportAddresses();
        return reportAddresses.isEmpty() ? null : reportAddresses.get(0);
    }

    String getSignalingIp() {
        return signalingIp;
    }

    int getSignalingPort() {
        return signalingPort;
    }

    /**
     * Each volatile field is read once into a local, so one pass filters against a single snapshot
     * of every set. With no exclusions and allowAll true, the cache itself is returned. Example:
     * remote [a, b, c], excluded {b}, allowAll false and allowed {a, b} give [a].
     */
    List<String> getRemoteMemberIds() {
        List<String> all = remoteMemberIds;
        if (all.isEmpty()) {
            return all;
        }

        Set<String> excluded = excludedIds;
        boolean isAllow = allowAll;
        Set<String> whitelist = allowedIds;
        if (excluded.isEmpty() && isAllow) {
            return all;
        }

        List<String> filtered = new ArrayList<>(all.size());
        for (String memberId : all) {
            if (excluded.contains(memberId)) {
                continue;
            }
            if (!isAllow && !whitelist.contains(memberId)) {
                continue;
            }
            filtered.add(memberId);
        }
        return filtered.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(filtered);
    }

    boolean hasSignalingCredentials() {
        return signalingIp != null && !signalingIp.isEmpty()
                && token != null && !token.isEmpty();
    }

    boolean isEventReportEnabled() {
        return netConfigs != null && netConfigs.isEventReportEnable();
    }

    boolean isReady() {
        return ready;
    }

    boolean isReportEnabled() {
        return netConfigs != null && netConfigs.isReportEnable();
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void addExcluded(String memberId) {
        updateExcludedIds(Collections.singletonList(memberId), true);
    }

    void removeExcluded(String memberId) {
        updateExcludedIds(Collections.singletonList(memberId), false);
    }
}
