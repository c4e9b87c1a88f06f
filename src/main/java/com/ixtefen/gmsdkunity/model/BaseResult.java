/*
 * Mutable result base with public fields for serializers to read; a new instance holds code 0 and
 * a null message.
 */
package com.ixtefen.gmsdkunity.model;

import errors.ErrorReason;

/** What every message to the game carries: a result code (0 = success) and a message. */
public class BaseResult {
    public int resultCode;
    public String message;

    public BaseResult() {
    }

    public void setMSDKError(ErrorReason error) {
        resultCode = error.getCode();
        message = error.getMessage();
    }
}
