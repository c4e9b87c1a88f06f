/*
 * Receives the result of a PCM report file upload and only logs it, with the response or error
 * text passed through the sanitizer first. Neither outcome changes any SDK state.
 */
package com.ixtefen.android.vodka;

import logging.Logger;

import app.rtc.PcmDumpUploader;

import app.rtc.util.StringUtils;

class ReportUploadListener implements PcmDumpUploader.UploadCallback {

  final SignalingEventListener signalingListener;

  ReportUploadListener(SignalingEventListener signalingListener) {
    this.signalingListener = signalingListener;
  }

  @Override
  public void onFailure(String message) {
    Logger.warn("Report File Upload failed: %s", StringUtils.sanitize(message));
  }

  @Override
  public void onSuccess(String response) {
    Logger.info("Report File Upload response: %s", StringUtils.sanitize(response));
  }
}
