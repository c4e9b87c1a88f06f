/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.ixtefen.android.vodka;

public abstract class VodkaModule {}
