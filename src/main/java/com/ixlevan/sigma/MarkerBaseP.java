/*
 * Declares an empty abstract class with no members, with all warnings suppressed.
 */
package com.ixlevan.sigma;

@SuppressWarnings("ALL")
public abstract class MarkerBaseP {}
