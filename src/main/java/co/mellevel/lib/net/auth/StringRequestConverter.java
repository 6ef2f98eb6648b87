/*
 * Wraps a String as a text/plain request body, encoded as UTF-8 because the media type names no
 * charset.
 */
package co.mellevel.lib.net.auth;

import okhttp3.RequestBody;

class StringRequestConverter implements retrofit2.Converter<String, RequestBody> {
  @Override
  public RequestBody convert(String value) {
    return RequestBody.create(StringConverterFactory.textPlainType, value);
  }
}
