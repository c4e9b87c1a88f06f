/*
 * Performs one blocking login request that tells the client where to reach the signaling service.
 * majorLogin builds a protobuf request from the config, the account id and device filter values,
 * encodes it with CodecUtils and posts it through the shared HttpClientHolder client. It then
 * decodes and parses the reply into a host, port, token and net configs. Exceptions raised after
 * the region is read are returned as a LoginResponseResult rather than thrown, and results for
 * answered requests carry the HTTP status and elapsed milliseconds.
 */
package app.signaling;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import logging.Logger;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import app.rtc.util.CodecUtils;
import app.rtc.util.DeviceInfo;
import app.rtc.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import protocommon.Common;

import renviro.Http;

/**
 * Major login client for Vodka SDK
 * Handles the major login request to retrieve signaling service information
 */
public class MajorLoginClient {
  private final VodkaConfig config;
  /**
   * Updated in place by each successful login rather than replaced, and its own log level decides
   * whether it is logged.
   */
  private final VodkaNetConfigs netConfigs = new VodkaNetConfigs();
  private final String sdkVersion;

  public MajorLoginClient(VodkaConfig config, String sdkVersion) {
    this.config = config;
    this.sdkVersion = sdkVersion;
  }

  /**
   * Helper method to create ParamFilterValue
   */
  private Common.SDK.ParamFilterValue createFilterValue(
      Common.SDK.EParamFilterType filterType, String value) {
    return Common.SDK.ParamFilterValue.newBuilder()
        .setParamFilterType(filterType)
        .setValue(value)
        .build();
  }

  /**
   * Build filter values for the MajorLogin request
   */
  private List<Common.SDK.ParamFilterValue> buildFilterValues() {
    // Builds nine filters in a fixed order from config and DeviceInfo without checking them. A
    // null value would make the protobuf builder throw, and majorLogin's catch turns that into a
    // failure result.
    List<Common.SDK.ParamFilterValue> filters = new ArrayList<>();

    // REGION - Geographic identifier from config
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_REGION,
        config.getRegion()));

    // SYSTEM_VERSION - OS version
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_SYSTEM_VERSION,
        DeviceInfo.getOsVersion()));

    // CPU_ARC - CPU architecture
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_CPU_ARC,
        DeviceInfo.getPrimaryAbi()));

    // CPU_CHIP - CPU model/chip name
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_CPU_CHIP,
        DeviceInfo.getCpuModel()));

    // PHONE_COMPANY - Device manufacturer
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_PHONE_COMPANY,
        DeviceInfo.getManufacturer()));

    // PHONE_MODEL - Device model
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_PHONE_MODEL,
        DeviceInfo.getModel()));

    // DEVICE_ID - Device identifier
    // Replace spaces with underscores
    String deviceIdWithUnderscores = DeviceInfo.getDeviceDescription().replace(' ', '_');
    // Only spaces are changed, so "abc def" becomes "abc_def" and all other characters pass
    // through.
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_DEVICE_ID,
        deviceIdWithUnderscores));

    // SDK_VERSION - SDK version
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_SDK_VERSION,
        sdkVersion));

    // SDK_PLATFORM - Platform identifier
    filters.add(createFilterValue(
        Common.SDK.EParamFilterType.EParamFilterType_SDK_PLATFORM,
        DeviceInfo.getPlatformName()));

    return filters;
  }

  /**
   * Verbose logging follows the config's log level after normalization: levels at or below Debug
   * turn it on, and a null config turns it off.
   */
  private boolean isVerboseLogging() {
    return config != null &&
        VodkaLogLevel.Companion.normalize(config.getLogLevel()) <= VodkaLogLevel.Debug.getValue();
  }

  /**
   * This is a separate switch driven by the log level in the server-provided net configs, so it
   * can differ from the config's level.
   */
  private boolean isNetConfigLogging() {
    return netConfigs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
  }

  /**
   * Returns the class name plus the sanitized message, or only the class name when the message is
   * null, so the log never shows a bare "null".
   */
  private static String describeException(Exception e) {
    String message = e.getLocalizedMessage();
    if (message == null) {
      return e.getClass().getSimpleName();
    }
    return e.getClass().getSimpleName() + ": " + StringUtils.sanitizeForLog(message);
  }

  /**
   * Perform major login to get signaling service address
   * @param accountId Account identifier
   * @return LoginResponseResult
   */
  public LoginResponseResult majorLogin(String accountId) {
    // This read happens outside the try block, so a null config throws to the caller instead of
    // becoming a failure result.
    String region = config.getRegion();

    try {
      // Build protobuf request
      Http.CSMajorLoginReq.Builder reqBuilder = Http.CSMajorLoginReq.newBuilder();
      reqBuilder.setAppKey(config.getAppKey());
      reqBuilder.setAppSecret(config.getAppSecret());
      reqBuilder.setServerId(config.getServerId());
      reqBuilder.setAccountId(accountId);
      reqBuilder.setRegion(region);
      reqBuilder.addAllFilterValues(buildFilterValues());
      Http.CSMajorLoginReq request = reqBuilder.build();

      // Only the secret is masked here; the other request fields are logged as given.
      if (isVerboseLogging()) {
        Logger.debug(
            "MajorLogin Request: appKey=%s, appSecret=%s, accountId=%s, region=%s, serverId=%d, filterValueCount=%d",
            request.getAppKey(),
            StringUtils.maskSecret(request.getAppSecret()),
            request.getAccountId(),
            request.getRegion(),
            request.getServerId(),
            request.getFilterValuesCount());
      }

      // Build HTTP request
      RequestBody requestBody = RequestBody.create(
          CodecUtils.encode(request.toByteArray()),
          MediaType.get("application/octet-stream"));

      // Posted to the configured server URL with a fixed X-GA header. A malformed URL makes the
      // builder throw, and the catch below handles it.
      Request httpRequest = new Request.Builder()
          .url(config.getServerUrl())
          .header("X-GA", "v1 1")
          .post(requestBody)
          .build();

      // Timing starts just before the call, so elapsed times include the network round trip and,
      // on success, body decoding and parsing.
      long startTimeMs = System.currentTimeMillis();
      // Try-with-resources closes the response, and its body, on every return path from this
      // block.
      try (Response httpResponse = HttpClientHolder.execute(httpRequest)) {
        if (isVerboseLogging()) {
          Logger.debug("MajorLogin Response: %s", StringUtils.sanitizeForLog(httpResponse.toString()));
        }

        if (httpResponse.isSuccessful()) {
          // A successful status with no body still fails, as MAJOR_LOGIN_FAILED carrying the real
          // status code.
          if (httpResponse.body() == null) {
            long responseTimeMs = System.currentTimeMillis();
            return new LoginResponseResult(
                ErrorCode.MAJOR_LOGIN_FAILED,
                "Response body is null",
                null,
                httpResponse.code(),
                responseTimeMs - startTimeMs);
          }
          // HTTP success, parse response
          byte[] responseBytes = CodecUtils.decode(httpResponse.body().bytes());
          // parseFrom throws on bytes that are not a valid CSMajorLoginResp, and the outer catch
          // turns that into MAJOR_LOGIN_FAILED.
          Http.CSMajorLoginResp response = Http.CSMajorLoginResp.parseFrom(responseBytes);

          if (isVerboseLogging()) {
            Logger.debug(
                "MajorLogin Success: token=%s, voiceServiceAddress=%s, serverTimestamp=%d, valueCount=%d",
                StringUtils.maskSecret(response.getToken()),
                StringUtils.sanitizeForLog(response.getVoiceServiceAddress()),
                response.getServerTimestamp(),
                response.getValuesCount());
          }

          // Update net configs from response
          netConfigs.updateData(response);

          // Parse voice service address to extract IP and port
          String voiceServiceAddress = response.getVoiceServiceAddress();
          String[] ipPort = voiceServiceAddress.split(":");
          if (ipPort.length != 2) {
            long responseTimeMs = System.currentTimeMillis();
            return new LoginResponseResult(
                ErrorCode.INVALID_PARAMETER,
                "Invalid server address format. Expected format: <IP>:<Port>",
                null,
                httpResponse.code(),
                responseTimeMs - startTimeMs);
          }

          String token = response.getToken();
          String serverAddress = ipPort[0];
          // A non-numeric port throws NumberFormatException, which reaches the outer catch and
          // yields MAJOR_LOGIN_FAILED.
          int serverPort = Integer.parseInt(ipPort[1]);

          Logger.info(
              "Vodka init successful, signaling service address: %s, port: %d",
              StringUtils.sanitizeForLog(serverAddress), serverPort);

          if (isNetConfigLogging()) {
            Logger.debug(
                "Vodka init net configs: %s",
                StringUtils.sanitizeForLog(netConfigs.toString()));
          }

          long responseTimeMs = System.currentTimeMillis();
          // The success result carries host, port, token and the updated net configs, and its
          // elapsed time is taken after the logging above.
          LoginResponseData data = new LoginResponseData(serverAddress, serverPort, token, netConfigs);
          return new LoginResponseResult(
              ErrorCode.SUCCESS, "suc", data, httpResponse.code(), responseTimeMs - startTimeMs);
        } else {
          // HTTP error
          long responseTimeMs = System.currentTimeMillis();
          // Any status outside 2xx ends here, with the code and reason phrase placed in the
          // message.
          return new LoginResponseResult(
              ErrorCode.INVALID_PARAMETER,
              "Request failed: " + httpResponse.code() + " - " + httpResponse.message(),
              null,
              httpResponse.code(),
              responseTimeMs - startTimeMs);
        }
      }
    } catch (Exception e) {
      // Catches any Exception from building, sending, decoding or parsing. The result is built
      // from only the error code and the exception message, which may be null.
      Logger.error("MajorLogin request failed: %s", describeException(e));
      return new LoginResponseResult(
          ErrorCode.MAJOR_LOGIN_FAILED,
          e.getLocalizedMessage());
    }
  }
}
