/*
 * Lets Retrofit send and receive String bodies unchanged. String request parameters become
 * text/plain bodies, and String responses are read whole. Returning null for any other type makes
 * Retrofit try the next registered factory.
 */
package co.mellevel.lib.net.auth;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class StringConverterFactory extends Converter.Factory {
  static final MediaType textPlainType = MediaType.parse("text/plain");

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(
      Type type,
      Annotation[] annotations,
      Retrofit retrofit) {
    if (String.class.equals(type)) {
      return new StringResponseConverter();
    }

    return null;
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(
      Type type,
      Annotation[] parameterAnnotations,
      Annotation[] methodAnnotations,
      Retrofit retrofit) {
    if (String.class.equals(type)) {
      return new StringRequestConverter();
    }

    return null;
  }
}
