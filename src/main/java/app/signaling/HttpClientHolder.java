package app.signaling;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.logging.HttpLoggingInterceptor;

import b7.a_2;

import app.rtc.util.StringUtils;

import java.util.concurrent.TimeUnit;

public abstract class HttpClientHolder {

  /**
   * This client is built once when the class initializes and is shared by every caller of execute
   * and getHttpClient.
   */
  private static final OkHttpClient httpClient = createHttpClient();

  private static OkHttpClient createHttpClient() {
    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(HttpClientHolder::logHttpMessage);
    loggingInterceptor.c("Authorization");
    loggingInterceptor.c("authorization");
    loggingInterceptor.d(HttpLoggingInterceptor.Level.BASIC);
    return new OkHttpClient.Builder()
        .a(loggingInterceptor)
        .e(30, TimeUnit.SECONDS)
        .c();
  }

  /**
   * The caller owns the returned Response and must close it, as majorLogin does.
   */
  public static Response execute(Request request) {
    return httpClient.e(request).c();
  }

  public static OkHttpClient getHttpClient() {
    return httpClient;
  }

  private static void logHttpMessage(String message) {
    a_2.f("OkHttp").a(StringUtils.sanitizeForLog(message));
  }
}
