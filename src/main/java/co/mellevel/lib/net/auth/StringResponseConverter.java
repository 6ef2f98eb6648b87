/*
 * Reads the entire response body into a String; string() also closes the body.
 */
package co.mellevel.lib.net.auth;

import java.io.IOException;

import okhttp3.ResponseBody;

class StringResponseConverter implements retrofit2.Converter<ResponseBody, String> {
  @Override
  public String convert(ResponseBody value) throws IOException {
    return value.string();
  }
}
