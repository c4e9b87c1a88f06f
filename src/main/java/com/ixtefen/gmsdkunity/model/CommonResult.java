/*
 * Adds a public generic data field to BaseResult; it stays null until the caller sets it.
 */
package com.ixtefen.gmsdkunity.model;

/** A result with a data payload. */
public class CommonResult<T> extends BaseResult {
    public T data;
}
