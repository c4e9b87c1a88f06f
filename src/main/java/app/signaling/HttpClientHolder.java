/*
 * Holds one OkHttpClient, built once when the class is initialized and shared by every caller of
 * execute and getHttpClient. Each call passes through a logging interceptor whose lines are
 * sanitized and written at debug level under the OkHttp tag. The whole call, from start to the end
 * of the response body, is limited to 30 seconds.
 */
package app.signaling;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.logging.HttpLoggingInterceptor;

import logging.Logger;

import app.rtc.util.StringUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public abstract class HttpClientHolder {

  private static final OkHttpClient httpClient = createHttpClient();

  private static OkHttpClient createHttpClient() {
    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(HttpClientHolder::logHttpMessage);
    loggingInterceptor.redactHeader("Authorization");
    loggingInterceptor.redactHeader("authorization");
    // Header redaction only matters at HEADERS level or higher, because BASIC logs just the
    // request and response lines and no headers.
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
    return new OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .callTimeout(30, TimeUnit.SECONDS)
        .build();
  }

  public static Response execute(Request request) throws IOException {
    return httpClient.newCall(request).execute();
  }

  public static OkHttpClient getHttpClient() {
    return httpClient;
  }

  private static void logHttpMessage(String message) {
    Logger.tag("OkHttp").debug(StringUtils.sanitizeForLog(message));
  }
}
