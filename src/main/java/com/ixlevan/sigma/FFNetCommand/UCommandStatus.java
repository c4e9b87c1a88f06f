/*
 * Declaration order fixes the codes at 0, 1 and 2, so inserting a constant shifts every code after
 * it.
 */
package com.ixlevan.sigma.FFNetCommand;

/**
 * Outcome of a network command. The ordinal is what Unity receives as the error code.
 */
public enum UCommandStatus {
    CMD_STATUS_SUCCESSFUL,
    CMD_STATUS_FAILED,
    CMD_STATUS_ERROE_NULL_RESULT
}
