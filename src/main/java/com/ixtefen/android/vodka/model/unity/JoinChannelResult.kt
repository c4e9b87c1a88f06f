/*
 * Result of joining a channel: the channel's info plus its member list.
 */
package com.ixtefen.android.vodka.model.unity

data class JoinChannelResult(
    var channelInfo: ChannelInfo,
    var members: List<MemberInfo>,
) : BaseResult()
