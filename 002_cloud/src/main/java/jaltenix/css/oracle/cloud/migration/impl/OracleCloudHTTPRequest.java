/*
 * Base for HTTP calls to an Oracle Cloud environment. It gives subclasses a Basic authorization
 * header built from the environment's credentials, a response stream decoded by content encoding,
 * and URLs joined from the environment's base URL and a resource path.
 */
package jaltenix.css.oracle.cloud.migration.impl;

import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public abstract class OracleCloudHTTPRequest {
  protected final OracleCloudEnvironment mEnvironment;

  public OracleCloudHTTPRequest(OracleCloudEnvironment pEnvironment) {
    mEnvironment = pEnvironment;
  }

  protected String getAuthHeader() {
    // The username and password are joined with a colon, encoded as UTF-8 and then as Base64, as
    // HTTP Basic authentication requires.
    String authorization = String.format("%s:%s", mEnvironment.getUsername(), mEnvironment.getPassword());
    return String.format("Basic %s", Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)));
  }

  protected InputStream getResponseStream(InputStream responseStream, String encoding) throws IOException {
    // Buffered and marked so that the bytes read while checking the gzip header can be given back.
    InputStream bufferedStream = new BufferedInputStream(responseStream);
    // Sixteen bytes cover the ten-byte gzip header that GZIPInputStream reads in its constructor,
    // so reset can rewind past it.
    bufferedStream.mark(16);
    InputStream decodedStream = bufferedStream;
    try {
      if (encoding != null && encoding.contains("gzip")) {
        decodedStream = new GZIPInputStream(bufferedStream);
      } else if (encoding != null && encoding.contains("deflate")) {
        decodedStream = new InflaterInputStream(bufferedStream);
      }

      return decodedStream;
    } catch (ZipException e) {
      // A response labeled gzip that lacks a valid header is returned undecoded from its first
      // byte instead of failing the call.
      bufferedStream.reset();
      return bufferedStream;
    }
  }

  protected String getFullUrl(String pResourceUrl) {
    String resourcePath = pResourceUrl;

    // One leading slash is dropped because getBaseUrl ends with one; for a URL x and a resource /r
    // the result is x/r.
    if (pResourceUrl.startsWith("/"))
      resourcePath = pResourceUrl.substring(1);

    return String.format("%s%s", getBaseUrl(), resourcePath);
  }

  protected String getBaseUrl() {
    String baseUrl = mEnvironment.getUrl();

    if (!baseUrl.endsWith("/"))
      baseUrl = baseUrl + "/";

    return baseUrl;
  }
}
