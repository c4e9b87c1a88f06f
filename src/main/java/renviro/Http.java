package renviro;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import protocommon.Common;

public final class Http {
  private Http() {}
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
  public interface CSReportedUploadRespOrBuilder extends
      MessageLiteOrBuilder {
  }
  public static final class CSReportedUploadResp extends
      GeneratedMessageLite<
          CSReportedUploadResp, CSReportedUploadResp.Builder> implements
      CSReportedUploadRespOrBuilder {
    private CSReportedUploadResp() {
    }
    public static CSReportedUploadResp parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSReportedUploadResp parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSReportedUploadResp parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSReportedUploadResp parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSReportedUploadResp parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSReportedUploadResp parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSReportedUploadResp parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSReportedUploadResp parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSReportedUploadResp parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static CSReportedUploadResp parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSReportedUploadResp parseFrom(CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSReportedUploadResp parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(CSReportedUploadResp prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          CSReportedUploadResp, Builder> implements
        CSReportedUploadRespOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {

      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new CSReportedUploadResp();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = null;
            // Encoded field layout for the lite runtime
            String info =
                "\u0000\u0000";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<CSReportedUploadResp> parser = PARSER;
          if (parser == null) {
            synchronized (CSReportedUploadResp.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<CSReportedUploadResp>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }

    private static final CSReportedUploadResp DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new CSReportedUploadResp();
      GeneratedMessageLite.registerDefaultInstance(
          CSReportedUploadResp.class, DEFAULT_INSTANCE);
    }

    public static CSReportedUploadResp getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<CSReportedUploadResp> PARSER;

    public static com.google.protobuf.Parser<CSReportedUploadResp> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface CSReportedUploadReqOrBuilder extends
      MessageLiteOrBuilder {

    String getReporter();
    ByteString
        getReporterBytes();

    ByteString getAudioData();
  }
  public static final class CSReportedUploadReq extends
      GeneratedMessageLite<
          CSReportedUploadReq, CSReportedUploadReq.Builder> implements
      CSReportedUploadReqOrBuilder {
    private CSReportedUploadReq() {
      reporter_ = "";
      audioData_ = ByteString.EMPTY;
    }
    public static final int REPORTER_FIELD_NUMBER = 1;
    private String reporter_;
    @Override
    public String getReporter() {
      return reporter_;
    }
    @Override
    public ByteString
        getReporterBytes() {
      return ByteString.copyFromUtf8(reporter_);
    }
    private void setReporter(
        String value) {
      value.getClass();
  
      reporter_ = value;
    }
    private void clearReporter() {
      
      reporter_ = getDefaultInstance().getReporter();
    }
    private void setReporterBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      reporter_ = value.toStringUtf8();
    }

    public static final int AUDIO_DATA_FIELD_NUMBER = 2;
    private ByteString audioData_;
    @Override
    public ByteString getAudioData() {
      return audioData_;
    }
    private void setAudioData(ByteString value) {
      value.getClass(); // NOPMD
    
      audioData_ = value;
    }
    private void clearAudioData() {
      
      audioData_ = getDefaultInstance().getAudioData();
    }

    public static CSReportedUploadReq parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSReportedUploadReq parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSReportedUploadReq parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSReportedUploadReq parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSReportedUploadReq parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSReportedUploadReq parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSReportedUploadReq parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSReportedUploadReq parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSReportedUploadReq parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static CSReportedUploadReq parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSReportedUploadReq parseFrom(CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSReportedUploadReq parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(CSReportedUploadReq prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          CSReportedUploadReq, Builder> implements
        CSReportedUploadReqOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @Override
      public String getReporter() {
        return instance.getReporter();
      }
      @Override
      public ByteString
          getReporterBytes() {
        return instance.getReporterBytes();
      }
      public Builder setReporter(
          String value) {
        copyOnWrite();
        instance.setReporter(value);
        return this;
      }
      public Builder clearReporter() {  copyOnWrite();
        instance.clearReporter();
        return this;
      }
      public Builder setReporterBytes(
          ByteString value) {
        copyOnWrite();
        instance.setReporterBytes(value);
        return this;
      }

      @Override
      public ByteString getAudioData() {
        return instance.getAudioData();
      }
      public Builder setAudioData(ByteString value) {
        copyOnWrite();
        instance.setAudioData(value);
        return this;
      }
      public Builder clearAudioData() {  copyOnWrite();
        instance.clearAudioData();
        return this;
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {

      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new CSReportedUploadReq();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "reporter_",
              "audioData_",
            };
            // Encoded field layout for the lite runtime
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002" +
                "\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<CSReportedUploadReq> parser = PARSER;
          if (parser == null) {
            synchronized (CSReportedUploadReq.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<CSReportedUploadReq>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }

    private static final CSReportedUploadReq DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new CSReportedUploadReq();
      GeneratedMessageLite.registerDefaultInstance(
          CSReportedUploadReq.class, DEFAULT_INSTANCE);
    }

    public static CSReportedUploadReq getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<CSReportedUploadReq> PARSER;

    public static com.google.protobuf.Parser<CSReportedUploadReq> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface CSMajorLoginRespOrBuilder extends
      MessageLiteOrBuilder {

    String getToken();
    ByteString
        getTokenBytes();

    String getVoiceServiceAddress();
    ByteString
        getVoiceServiceAddressBytes();

    int getServerTimestamp();

    boolean hasSdkParams();
    Common.SDKParams getSdkParams();

    List<Common.SDK.Value> 
        getValuesList();
    Common.SDK.Value getValues(int index);
    int getValuesCount();
  }
  public static final class CSMajorLoginResp extends
      GeneratedMessageLite<
          CSMajorLoginResp, CSMajorLoginResp.Builder> implements
      CSMajorLoginRespOrBuilder {
    private CSMajorLoginResp() {
      token_ = "";
      voiceServiceAddress_ = "";
      values_ = emptyProtobufList();
    }
    public static final int TOKEN_FIELD_NUMBER = 1;
    private String token_;
    @Override
    public String getToken() {
      return token_;
    }
    @Override
    public ByteString
        getTokenBytes() {
      return ByteString.copyFromUtf8(token_);
    }
    private void setToken(
        String value) {
      value.getClass(); // NOPMD
      
      token_ = value;
    }
    private void clearToken() {
      
      token_ = getDefaultInstance().getToken();
    }
    private void setTokenBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      token_ = value.toStringUtf8();
    }

    public static final int VOICE_SERVICE_ADDRESS_FIELD_NUMBER = 2;
    private String voiceServiceAddress_;
    @Override
    public String getVoiceServiceAddress() {
      return voiceServiceAddress_;
    }
    @Override
    public ByteString
        getVoiceServiceAddressBytes() {
      return ByteString.copyFromUtf8(voiceServiceAddress_);
    }
    private void setVoiceServiceAddress(
        String value) {
      value.getClass(); // NOPMD
      
      voiceServiceAddress_ = value;
    }
    private void clearVoiceServiceAddress() {
      
      voiceServiceAddress_ = getDefaultInstance().getVoiceServiceAddress();
    }
    private void setVoiceServiceAddressBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      voiceServiceAddress_ = value.toStringUtf8();
    }

    public static final int SERVER_TIMESTAMP_FIELD_NUMBER = 3;
    private int serverTimestamp_;
    @Override
    public int getServerTimestamp() {
      return serverTimestamp_;
    }
    private void setServerTimestamp(int value) {
      
      serverTimestamp_ = value;
    }
    private void clearServerTimestamp() {
      
      serverTimestamp_ = 0;
    }

    public static final int SDK_PARAMS_FIELD_NUMBER = 4;
    private Common.SDKParams sdkParams_;
    @Override
    public boolean hasSdkParams() {
      return sdkParams_ != null;
    }
    @Override
    public Common.SDKParams getSdkParams() {
      return sdkParams_ == null ? Common.SDKParams.getDefaultInstance() : sdkParams_;
    }
    private void setSdkParams(Common.SDKParams value) {
      value.getClass();  // 检查null
  sdkParams_ = value;
      
      }
    private void mergeSdkParams(Common.SDKParams value) {
      value.getClass();  // 检查是否为null
  if (sdkParams_ != null && sdkParams_ != Common.SDKParams.getDefaultInstance()) {
        sdkParams_ =
          Common.SDKParams.newBuilder(sdkParams_).mergeFrom(value).buildPartial();
      } else {
        sdkParams_ = value;
      }
      
    }
    private void clearSdkParams() {  sdkParams_ = null;
      
    }

    public static final int VALUES_FIELD_NUMBER = 5;
    private Internal.ProtobufList<Common.SDK.Value> values_;
    @Override
    public List<Common.SDK.Value> getValuesList() {
      return values_;
    }
    public List<? extends Common.SDK.ValueOrBuilder>
        getValuesOrBuilderList() {
      return values_;
    }
    @Override
    public int getValuesCount() {
      return values_.size();
    }
    @Override
    public Common.SDK.Value getValues(int index) {
      return values_.get(index);
    }
    public Common.SDK.ValueOrBuilder getValuesOrBuilder(
        int index) {
      return values_.get(index);
    }
    private void ensureValuesIsMutable() {
      Internal.ProtobufList<Common.SDK.Value> tmp = values_;
      if (!tmp.isModifiable()) {
        values_ =
            GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setValues(
        int index, Common.SDK.Value value) {
      value.getClass(); // NOPMD
      ensureValuesIsMutable();
      values_.set(index, value);
    }
    private void addValues(Common.SDK.Value value) {
      value.getClass(); // NOPMD
      ensureValuesIsMutable();
      values_.add(value);
    }
    private void addValues(
        int index, Common.SDK.Value value) {
      value.getClass(); // NOPMD
      ensureValuesIsMutable();
      values_.add(index, value);
    }
    private void addAllValues(
        Iterable<? extends Common.SDK.Value> values) {
      ensureValuesIsMutable();
      AbstractMessageLite.addAll(
          values, values_);
    }
    private void clearValues() {
      values_ = emptyProtobufList();
    }
    private void removeValues(int index) {
      ensureValuesIsMutable();
      values_.remove(index);
    }

    public static CSMajorLoginResp parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSMajorLoginResp parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSMajorLoginResp parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSMajorLoginResp parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSMajorLoginResp parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSMajorLoginResp parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSMajorLoginResp parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSMajorLoginResp parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSMajorLoginResp parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static CSMajorLoginResp parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSMajorLoginResp parseFrom(CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSMajorLoginResp parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(CSMajorLoginResp prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          CSMajorLoginResp, Builder> implements
        CSMajorLoginRespOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @Override
      public String getToken() {
        return instance.getToken();
      }
      @Override
      public ByteString
          getTokenBytes() {
        return instance.getTokenBytes();
      }
      public Builder setToken(
          String value) {
        copyOnWrite();
        instance.setToken(value);
        return this;
      }
      public Builder clearToken() {  copyOnWrite();
        instance.clearToken();
        return this;
      }
      public Builder setTokenBytes(
          ByteString value) {
        copyOnWrite();
        instance.setTokenBytes(value);
        return this;
      }

      @Override
      public String getVoiceServiceAddress() {
        return instance.getVoiceServiceAddress();
      }
      @Override
      public ByteString
          getVoiceServiceAddressBytes() {
        return instance.getVoiceServiceAddressBytes();
      }
      public Builder setVoiceServiceAddress(
          String value) {
        copyOnWrite();
        instance.setVoiceServiceAddress(value);
        return this;
      }
      public Builder clearVoiceServiceAddress() {  copyOnWrite();
        instance.clearVoiceServiceAddress();
        return this;
      }
      public Builder setVoiceServiceAddressBytes(
          ByteString value) {
        copyOnWrite();
        instance.setVoiceServiceAddressBytes(value);
        return this;
      }

      @Override
      public int getServerTimestamp() {
        return instance.getServerTimestamp();
      }
      public Builder setServerTimestamp(int value) {
        copyOnWrite();
        instance.setServerTimestamp(value);
        return this;
      }
      public Builder clearServerTimestamp() {  copyOnWrite();
        instance.clearServerTimestamp();
        return this;
      }

      @Override
      public boolean hasSdkParams() {
        return instance.hasSdkParams();
      }
      @Override
      public Common.SDKParams getSdkParams() {
        return instance.getSdkParams();
      }
      public Builder setSdkParams(Common.SDKParams value) {
        copyOnWrite();
        instance.setSdkParams(value);
        return this;
        }
      public Builder setSdkParams(
          Common.SDKParams.Builder builderForValue) {
        copyOnWrite();
        instance.setSdkParams(builderForValue.build());
        return this;
      }
      public Builder mergeSdkParams(Common.SDKParams value) {
        copyOnWrite();
        instance.mergeSdkParams(value);
        return this;
      }
      public Builder clearSdkParams() {  copyOnWrite();
        instance.clearSdkParams();
        return this;
      }

      @Override
      public List<Common.SDK.Value> getValuesList() {
        return java.util.Collections.unmodifiableList(
            instance.getValuesList());
      }
      @Override
      public int getValuesCount() {
        return instance.getValuesCount();
      }
      @Override
      public Common.SDK.Value getValues(int index) {
        return instance.getValues(index);
      }
      public Builder setValues(
          int index, Common.SDK.Value value) {
        copyOnWrite();
        instance.setValues(index, value);
        return this;
      }
      public Builder setValues(
          int index, Common.SDK.Value.Builder builderForValue) {
        copyOnWrite();
        instance.setValues(index, builderForValue.build());
        return this;
      }
      public Builder addValues(Common.SDK.Value value) {
        copyOnWrite();
        instance.addValues(value);
        return this;
      }
      public Builder addValues(
          int index, Common.SDK.Value value) {
        copyOnWrite();
        instance.addValues(index, value);
        return this;
      }
      public Builder addValues(
          Common.SDK.Value.Builder builderForValue) {
        copyOnWrite();
        instance.addValues(builderForValue.build());
        return this;
      }
      public Builder addValues(
          int index, Common.SDK.Value.Builder builderForValue) {
        copyOnWrite();
        instance.addValues(index, builderForValue.build());
        return this;
      }
      public Builder addAllValues(
          Iterable<? extends Common.SDK.Value> values) {
        copyOnWrite();
        instance.addAllValues(values);
        return this;
      }
      public Builder clearValues() {  copyOnWrite();
        instance.clearValues();
        return this;
      }
      public Builder removeValues(int index) {
        copyOnWrite();
        instance.removeValues(index);
        return this;
      }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {

      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new CSMajorLoginResp();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "token_",
              "voiceServiceAddress_",
              "serverTimestamp_",
              "sdkParams_",
              "values_",
              Common.SDK.Value.class,
            };
            // Encoded field layout for the lite runtime
            String info =
                "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0001\u0000\u0001\u0208\u0002\u0208" +
                "\u0003\u000b\u0004\t\u0005\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<CSMajorLoginResp> parser = PARSER;
          if (parser == null) {
            synchronized (CSMajorLoginResp.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<CSMajorLoginResp>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }

    private static final CSMajorLoginResp DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new CSMajorLoginResp();
      GeneratedMessageLite.registerDefaultInstance(
          CSMajorLoginResp.class, DEFAULT_INSTANCE);
    }

    public static CSMajorLoginResp getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<CSMajorLoginResp> PARSER;

    public static com.google.protobuf.Parser<CSMajorLoginResp> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface CSMajorLoginReqOrBuilder extends
      MessageLiteOrBuilder {

    String getAppKey();
    ByteString
        getAppKeyBytes();

    String getAppSecret();
    ByteString
        getAppSecretBytes();

    String getAccountId();
    ByteString
        getAccountIdBytes();

    String getRegion();
    ByteString
        getRegionBytes();

    List<Common.SDK.ParamFilterValue> 
        getFilterValuesList();
    Common.SDK.ParamFilterValue getFilterValues(int index);
    int getFilterValuesCount();

    int getServerId();
  }
  public static final class CSMajorLoginReq extends
      GeneratedMessageLite<
          CSMajorLoginReq, CSMajorLoginReq.Builder> implements
      CSMajorLoginReqOrBuilder {
    private CSMajorLoginReq() {
      appKey_ = "";
      appSecret_ = "";
      accountId_ = "";
      region_ = "";
      filterValues_ = emptyProtobufList();
    }
    public static final int APP_KEY_FIELD_NUMBER = 1;
    private String appKey_;
    @Override
    public String getAppKey() {
      return appKey_;
    }
    @Override
    public ByteString
        getAppKeyBytes() {
      return ByteString.copyFromUtf8(appKey_);
    }
    private void setAppKey(
        String value) {
      value.getClass(); // NOPMD
      
      appKey_ = value;
    }
    private void clearAppKey() {
      
      appKey_ = getDefaultInstance().getAppKey();
    }
    private void setAppKeyBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      appKey_ = value.toStringUtf8();
    }

    public static final int APP_SECRET_FIELD_NUMBER = 2;
    private String appSecret_;
    @Override
    public String getAppSecret() {
      return appSecret_;
    }
    @Override
    public ByteString
        getAppSecretBytes() {
      return ByteString.copyFromUtf8(appSecret_);
    }
    private void setAppSecret(
        String value) {
      value.getClass(); // NOPMD
      
      appSecret_ = value;
    }
    private void clearAppSecret() {
      
      appSecret_ = getDefaultInstance().getAppSecret();
    }
    private void setAppSecretBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      appSecret_ = value.toStringUtf8();
    }

    public static final int ACCOUNT_ID_FIELD_NUMBER = 3;
    private String accountId_;
    @Override
    public String getAccountId() {
      return accountId_;
    }
    @Override
    public ByteString
        getAccountIdBytes() {
      return ByteString.copyFromUtf8(accountId_);
    }
    private void setAccountId(
        String value) {
      value.getClass(); // NOPMD
      
      accountId_ = value;
    }
    private void clearAccountId() {
      
      accountId_ = getDefaultInstance().getAccountId();
    }
    private void setAccountIdBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      accountId_ = value.toStringUtf8();
    }

    public static final int REGION_FIELD_NUMBER = 4;
    private String region_;
    @Override
    public String getRegion() {
      return region_;
    }
    @Override
    public ByteString
        getRegionBytes() {
      return ByteString.copyFromUtf8(region_);
    }
    private void setRegion(
        String value) {
      value.getClass(); // NOPMD
      
      region_ = value;
    }
    private void clearRegion() {
      
      region_ = getDefaultInstance().getRegion();
    }
    private void setRegionBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      region_ = value.toStringUtf8();
    }

    public static final int FILTER_VALUES_FIELD_NUMBER = 5;
    private Internal.ProtobufList<Common.SDK.ParamFilterValue> filterValues_;
    @Override
    public List<Common.SDK.ParamFilterValue> getFilterValuesList() {
      return filterValues_;
    }
    public List<? extends Common.SDK.ParamFilterValueOrBuilder>
        getFilterValuesOrBuilderList() {
      return filterValues_;
    }
    @Override
    public int getFilterValuesCount() {
      return filterValues_.size();
    }
    @Override
    public Common.SDK.ParamFilterValue getFilterValues(int index) {
      return filterValues_.get(index);
    }
    public Common.SDK.ParamFilterValueOrBuilder getFilterValuesOrBuilder(
        int index) {
      return filterValues_.get(index);
    }
    private void ensureFilterValuesIsMutable() {
      Internal.ProtobufList<Common.SDK.ParamFilterValue> tmp = filterValues_;
      if (!tmp.isModifiable()) {
        filterValues_ =
            GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setFilterValues(
        int index, Common.SDK.ParamFilterValue value) {
      value.getClass(); // NOPMD
      ensureFilterValuesIsMutable();
      filterValues_.set(index, value);
    }
    private void addFilterValues(Common.SDK.ParamFilterValue value) {
      value.getClass(); // NOPMD
      ensureFilterValuesIsMutable();
      filterValues_.add(value);
    }
    private void addFilterValues(
        int index, Common.SDK.ParamFilterValue value) {
      value.getClass(); // NOPMD
      ensureFilterValuesIsMutable();
      filterValues_.add(index, value);
    }
    private void addAllFilterValues(
        Iterable<? extends Common.SDK.ParamFilterValue> values) {
      ensureFilterValuesIsMutable();
      AbstractMessageLite.addAll(
          values, filterValues_);
    }
    private void clearFilterValues() {
      filterValues_ = emptyProtobufList();
    }
    private void removeFilterValues(int index) {
      ensureFilterValuesIsMutable();
      filterValues_.remove(index);
    }

    public static final int SERVER_ID_FIELD_NUMBER = 6;
    private int serverId_;
    @Override
    public int getServerId() {
      return serverId_;
    }
    private void setServerId(int value) {
      
      serverId_ = value;
    }
    private void clearServerId() {
      
      serverId_ = 0;
    }

    public static CSMajorLoginReq parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSMajorLoginReq parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSMajorLoginReq parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSMajorLoginReq parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSMajorLoginReq parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static CSMajorLoginReq parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CSMajorLoginReq parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSMajorLoginReq parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSMajorLoginReq parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static CSMajorLoginReq parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CSMajorLoginReq parseFrom(CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static CSMajorLoginReq parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(CSMajorLoginReq prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          CSMajorLoginReq, Builder> implements
        CSMajorLoginReqOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @Override
      public String getAppKey() {
        return instance.getAppKey();
      }
      @Override
      public ByteString
          getAppKeyBytes() {
        return instance.getAppKeyBytes();
      }
      public Builder setAppKey(
          String value) {
        copyOnWrite();
        instance.setAppKey(value);
        return this;
      }
      public Builder clearAppKey() {  copyOnWrite();
        instance.clearAppKey();
        return this;
      }
      public Builder setAppKeyBytes(
          ByteString value) {
        copyOnWrite();
        instance.setAppKeyBytes(value);
        return this;
      }

      @Override
      public String getAppSecret() {
        return instance.getAppSecret();
      }
      @Override
      public ByteString
          getAppSecretBytes() {
        return instance.getAppSecretBytes();
      }
      public Builder setAppSecret(
          String value) {
        copyOnWrite();
        instance.setAppSecret(value);
        return this;
      }
      public Builder clearAppSecret() {  copyOnWrite();
        instance.clearAppSecret();
        return this;
      }
      public Builder setAppSecretBytes(
          ByteString value) {
        copyOnWrite();
        instance.setAppSecretBytes(value);
        return this;
      }

      @Override
      public String getAccountId() {
        return instance.getAccountId();
      }
      @Override
      public ByteString
          getAccountIdBytes() {
        return instance.getAccountIdBytes();
      }
      public Builder setAccountId(
          String value) {
        copyOnWrite();
        instance.setAccountId(value);
        return this;
      }
      public Builder clearAccountId() {  copyOnWrite();
        instance.clearAccountId();
        return this;
      }
      public Builder setAccountIdBytes(
          ByteString value) {
        copyOnWrite();
        instance.setAccountIdBytes(value);
        return this;
      }

      @Override
      public String getRegion() {
        return instance.getRegion();
      }
      @Override
      public ByteString
          getRegionBytes() {
        return instance.getRegionBytes();
      }
      public Builder setRegion(
          String value) {
        copyOnWrite();
        instance.setRegion(value);
        return this;
      }
      public Builder clearRegion() {  copyOnWrite();
        instance.clearRegion();
        return this;
      }
      public Builder setRegionBytes(
          ByteString value) {
        copyOnWrite();
        instance.setRegionBytes(value);
        return this;
      }

      @Override
      public List<Common.SDK.ParamFilterValue> getFilterValuesList() {
        return java.util.Collections.unmodifiableList(
            instance.getFilterValuesList());
      }
      @Override
      public int getFilterValuesCount() {
        return instance.getFilterValuesCount();
      }
      @Override
      public Common.SDK.ParamFilterValue getFilterValues(int index) {
        return instance.getFilterValues(index);
      }
      public Builder setFilterValues(
          int index, Common.SDK.ParamFilterValue value) {
        copyOnWrite();
        instance.setFilterValues(index, value);
        return this;
      }
      public Builder setFilterValues(
          int index, Common.SDK.ParamFilterValue.Builder builderForValue) {
        copyOnWrite();
        instance.setFilterValues(index, builderForValue.build());
        return this;
      }
      public Builder addFilterValues(Common.SDK.ParamFilterValue value) {
        copyOnWrite();
        instance.addFilterValues(value);
        return this;
      }
      public Builder addFilterValues(
          int index, Common.SDK.ParamFilterValue value) {
        copyOnWrite();
        instance.addFilterValues(index, value);
        return this;
      }
      public Builder addFilterValues(
          Common.SDK.ParamFilterValue.Builder builderForValue) {
        copyOnWrite();
        instance.addFilterValues(builderForValue.build());
        return this;
      }
      public Builder addFilterValues(
          int index, Common.SDK.ParamFilterValue.Builder builderForValue) {
        copyOnWrite();
        instance.addFilterValues(index, builderForValue.build());
        return this;
      }
      public Builder addAllFilterValues(
          Iterable<? extends Common.SDK.ParamFilterValue> values) {
        copyOnWrite();
        instance.addAllFilterValues(values);
        return this;
      }
      public Builder clearFilterValues() {  copyOnWrite();
        instance.clearFilterValues();
        return this;
      }
      public Builder removeFilterValues(int index) {
        copyOnWrite();
        instance.removeFilterValues(index);
        return this;
      }

      @Override
      public int getServerId() {
        return instance.getServerId();
      }
      public Builder setServerId(int value) {
        copyOnWrite();
        instance.setServerId(value);
        return this;
      }
      public Builder clearServerId() {  copyOnWrite();
        instance.clearServerId();
        return this;
      }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {

      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new CSMajorLoginReq();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "appKey_",
              "appSecret_",
              "accountId_",
              "region_",
              "filterValues_",
              Common.SDK.ParamFilterValue.class,
              "serverId_",
            };
            // Encoded field layout for the lite runtime
            String info =
                "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0001\u0000\u0001\u0208\u0002\u0208" +
                "\u0003\u0208\u0004\u0208\u0005\u001b\u0006\u000b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<CSMajorLoginReq> parser = PARSER;
          if (parser == null) {
            synchronized (CSMajorLoginReq.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<CSMajorLoginReq>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }

    private static final CSMajorLoginReq DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new CSMajorLoginReq();
      GeneratedMessageLite.registerDefaultInstance(
          CSMajorLoginReq.class, DEFAULT_INSTANCE);
    }

    public static CSMajorLoginReq getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<CSMajorLoginReq> PARSER;

    public static com.google.protobuf.Parser<CSMajorLoginReq> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }


}
