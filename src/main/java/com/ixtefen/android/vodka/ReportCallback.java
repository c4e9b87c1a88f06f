/*
 * Callback for report progress, which is started, succeeded or failed, with a message.
 */
package com.ixtefen.android.vodka;

public interface ReportCallback {

  void onStateChanged(ReportState state, String message);

  enum ReportState {
    STARTED,
    SUCCESS,
    FAILED
  }
}
