package com.ixtefen.android.vodka;

import logging.Logger;

import report.ReportUploader;

import util.LogFormat;

/**
 * Upload results only reach the log, with the text sanitized first. No state changes either way.
 */
class ReportUploadListener implements ReportUploader.Callback {

  final SignalingEventListener signalingListener;

  ReportUploadListener(SignalingEventListener signalingListener) {
    this.signalingListener = signalingListener;
  }

  @Override
  public void onFailure(String message) {
    Logger.warn("Report File Upload failed: %s", LogFormat.sanitize(message));
  }

  @Override
  public void onSuccess(String response) {
    Logger.info("Report File Upload response: %s", LogFormat.sanitize(response));
  }
}
