/*
 * Wraps the outcome of a login request: an error code and message, the optional LoginResponseData
 * payload, and an HTTP-style response code with the call duration. Shorter constructors chain into
 * the full one, filling missing parts with null and zeros.
 */
package com.ixtefen.android.vodka.model;

import java.util.Objects;

public class LoginResponseResult {
    public final ErrorCode code;
    public final String msg;
    public final LoginResponseData data;
    public final int responseCode;
    public final long durationTime;

    /**
     * Error-only form: data is null, and responseCode and durationTime are 0.
     */
    public LoginResponseResult(ErrorCode code, String msg) {
        this(code, msg, null);
    }

    public LoginResponseResult(ErrorCode code, String msg, LoginResponseData data) {
        this(code, msg, data, 0, 0);
    }

    public LoginResponseResult(ErrorCode code, String msg, LoginResponseData data, int responseCode, long durationTime) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.responseCode = responseCode;
        this.durationTime = durationTime;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LoginResponseResult that = (LoginResponseResult) o;
        // Only code, msg and data take part in equality, so two results that differ only in
        // responseCode or durationTime compare equal and hash alike.
        return code == that.code &&
               Objects.equals(msg, that.msg) &&
               Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, msg, data);
    }

    /**
     * Success is judged from code alone; data may still be null when this returns true.
     */
    public boolean isSuccess() {
        return code == ErrorCode.SUCCESS;
    }

    @Override
    public String toString() {
        return "LoginResponseResult{" +
               "code=" + code +
               ", msg='" + msg + '\'' +
               ", data=" + data +
               ", responseCode=" + responseCode +
               ", durationTime=" + durationTime +
               '}';
    }
}
