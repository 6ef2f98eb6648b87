package co.mellevel.lib.net.auth;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.F;

public class StringConverterFactory extends retrofit2.j.a_2 {
  static final MediaType textPlainType = MediaType.parse("text/plain");

  @Override
  public retrofit2.j<ResponseBody, ?> a(
      Type type,
      Annotation[] annotations,
      F retrofit) {
    if (String.class.equals(type)) {
      return new StringResponseConverter(this);
    }

    return null;
  }

  @Override
  public retrofit2.j<?, RequestBody> a(
      Type type,
      Annotation[] parameterAnnotations,
      Annotation[] methodAnnotations,
      F retrofit) {
    if (String.class.equals(type)) {
      return new StringRequestConverter(this);
    }

    return null;
  }
}
