/*
 * Holds one mutable member id; data-class equals and hashCode follow memberID, so changing it
 * changes both.
 */
package com.ixtefen.android.vodka.model.unity

data class MemberInfo(var memberID: String)
