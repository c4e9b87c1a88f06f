/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.ixtefen.gmsdkunity.features;

public abstract class BaseFeature {
}
