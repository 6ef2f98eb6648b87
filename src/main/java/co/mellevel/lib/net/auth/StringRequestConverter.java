package co.mellevel.lib.net.auth;

import okhttp3.RequestBody;

class StringRequestConverter implements retrofit2.Converter<String, RequestBody> {
  final StringConverterFactory factory;

  StringRequestConverter(StringConverterFactory factory) {
    this.factory = factory;
  }

  @Override
  public RequestBody convert(String value) {
    return RequestBody.create(StringConverterFactory.textPlainType, value);
  }
}
