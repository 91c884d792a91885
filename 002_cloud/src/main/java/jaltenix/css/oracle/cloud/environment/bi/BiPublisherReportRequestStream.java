package jaltenix.css.oracle.cloud.environment.bi;

import jaltenix.css.core.util.XMLStreamer;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Runs a BI Publisher runReport SOAP call over HTTP and returns the report rows lazily as a
 * Stream. Callers must close the returned stream to release the connection.
 */
public class BiPublisherReportRequestStream {

    private final static FlexLogger LOG = FlexLogger.getLogger(BiPublisherReportRequestStream.class.getName());
    private static final int MAX_CONNECTION_RETRIES = 3;

    private final String mUrl;
    private final String mUsername;
    private final String mPassword;

    public BiPublisherReportRequestStream(String url, String username, String password) {
        this.mUrl = url;
        this.mUsername = username;
        this.mPassword = password;
    }

    /**
     * The request body is built and encoded once and then reused on every retry attempt. A non-200
     * status is thrown and is retried only if its cause chain contains a socket error.
     */
    public <T> Stream<T> streamBIReportOutput(String pReportPath, String pSql, XMLStreamer.RowMapper<T> pRowMapper) throws Exception {
        String methodName = "streamBIReportOutput";

        String inputBody = buildSoapRequest(pReportPath, pSql);
        byte[] inputBodyBytes = inputBody.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = null;
        InputStream responseStream = null;
        Exception lastException = null;

        // Retry loop for transient connection issues
        for (int attempt = 1; attempt <= MAX_CONNECTION_RETRIES; attempt++) {
            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                conn.setRequestProperty("SOAPAction", "runReport");

                conn.setRequestProperty("Accept-Encoding", "gzip");

                conn.setConnectTimeout(30_000);
                conn.setReadTimeout(300_000);

                // The length must equal the byte count of the UTF-8 body, not the character count.
                // Any non-ASCII character in the SQL or the credentials makes the two differ.
                conn.setFixedLengthStreamingMode(inputBodyBytes.length);
                conn.connect();

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(inputBodyBytes);
                }

                int responseCode = conn.getResponseCode();
                // getResponseStream asks for the status again. The first call already read it, so
                // the second returns the same value.
                responseStream = getResponseStream(conn); // input stream for 2xx, error stream otherwise (may be null)

                if (responseCode != 200) {
                    // Reading the error body here also closes that stream. The body is copied into
                    // the exception message so that the server's fault text survives the
                    // disconnect.
                    String errorBody = responseStream != null ? readAll(responseStream) : "(no response body)";
                    throw new RuntimeException("HTTP " + responseCode + " Error Response:\n" + errorBody);
                }

                if (responseStream == null) {
                    throw new RuntimeException("HTTP " + responseCode + " returned no response stream");
                }

                // Success - break out of retry loop
                break;

            } catch (Exception e) {
                lastException = e;

                // Close resources before retry
                if (conn != null) {
                    // The connection is dropped before the next attempt so each retry opens a new
                    // socket. The one left from a failed attempt is never reused.
                    conn.disconnect();
                    conn = null;
                }

                // Check if this is a retryable connection error
                if (attempt < MAX_CONNECTION_RETRIES && isRetryableException(e)) {
                    LOG.logWarning(methodName, e, "Connection attempt {0}/{1} failed, retrying...", attempt, MAX_CONNECTION_RETRIES);
                    FlexCommonUtils.sleep(1000); // Brief pause before retry
                } else {
                    // A non-retryable error, or any error on the last attempt, leaves the method
                    // right here. The check after the loop is then only a backstop.
                    throw e; // Re-throw if not retryable or out of retries
                }
            }
        }

        if (responseStream == null) {
            throw lastException != null ? lastException : new RuntimeException("Failed to establish connection after " + MAX_CONNECTION_RETRIES + " attempts");
        }

        // Final references for lambda capture
        final HttpURLConnection finalConn = conn;
        final InputStream finalResponseStream = responseStream;

        // Parsing starts here, up to the reportBytes element, before onClose is attached. An
        // exception thrown at this point closes the response and the connection itself.
        Stream<T> resultStream;
        try {
            resultStream = streamAndDecodeReport(responseStream, pRowMapper);
        } catch (Exception e) {
            responseStream.close();
            conn.disconnect();
            throw e;
        }

        // Closing the response stream first also closes the GZIP wrapper and the raw socket stream
        // under it. The disconnect is skipped if that close throws.
        return resultStream.onClose(() -> {
            try {
                finalResponseStream.close();
                finalConn.disconnect();
            } catch (IOException e) {
                // ignore failures while closing
            }
        });
    }

    /**
     * Determines if an exception is likely due to a connection issue that may be transient.
     */
    private boolean isRetryableException(Throwable e) {
        // SocketException, e.g. connection reset
        if (e instanceof SocketException) {
            return true;
        }
        // SocketTimeoutException
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        // Check cause chain
        if (e.getCause() != null) {
            return isRetryableException(e.getCause());
        }
        return false;
    }

    private InputStream getResponseStream(HttpURLConnection conn) throws IOException {
        String methodName = "getResponseStream";
        int status = conn.getResponseCode();
        InputStream responseStream = (status >= 200 && status < 300)
                ? conn.getInputStream()
                : conn.getErrorStream();

        if (responseStream == null) {
            LOG.logWarning(methodName, "No response stream available for HTTP status {0}", status);
            return null;
        }

        // Decode the body according to the Content-Encoding header. The stream is buffered and
        // marked so that the bytes read while checking the gzip header can be given back.
        responseStream = new BufferedInputStream(responseStream);
        responseStream.mark(16);
        InputStream decodedStream = responseStream;
        String encoding = conn.getContentEncoding();

        try {
            // The check uses contains rather than equals, so a header such as "x-gzip" also
            // selects GZIP.
            if (encoding != null && encoding.contains("gzip")) {
                // The GZIPInputStream constructor reads the header at once. A body that is not
                // really gzip fails here and is caught below.
                decodedStream = new GZIPInputStream(responseStream);
            } else if (encoding != null && encoding.contains("deflate")) {
                decodedStream = new InflaterInputStream(responseStream); // Zip + headers
            }

            return decodedStream;
        } catch (ZipException e ) {
            LOG.logSevere(methodName, e, "ResponseStream encoding mismatch - falling back to unencoded stream");
            // For the deflate branch this fallback does not apply. The InflaterInputStream
            // constructor reads nothing, so a bad body fails later, during parsing.
            responseStream.reset();
            return responseStream;
        }
    }

    /**
     * Every value is XML-escaped before it is substituted, because the template uses %s
     * placeholders inside element text. A sizeOfDataChunkDownload of -1 asks for the whole report
     * in one response.
     */
    private String buildSoapRequest(String reportPath, String sql) {
        return """
                 <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"
                                  xmlns:rep="http://xmlns.oracle.com/oxp/service/v2">
                  <soapenv:Header/>
                  <soapenv:Body>
                    <rep:runReport>
                      <rep:reportRequest>
                        <rep:reportAbsolutePath>%s</rep:reportAbsolutePath>
                        <rep:byPassCache>true</rep:byPassCache>
                        <rep:attributeFormat>xml</rep:attributeFormat>
                        <rep:sizeOfDataChunkDownload>-1</rep:sizeOfDataChunkDownload>
                        <rep:parameterNameValues>
                          <rep:listOfParamNameValues>
                            <rep:item>
                              <rep:name>sql</rep:name>
                              <rep:values>
                                <rep:item>%s</rep:item>
                              </rep:values>
                            </rep:item>
                          </rep:listOfParamNameValues>
                        </rep:parameterNameValues>
                      </rep:reportRequest>
                      <rep:userID>%s</rep:userID>
                      <rep:password>%s</rep:password>
                    </rep:runReport>
                  </soapenv:Body>
                </soapenv:Envelope>
                """.formatted(escapeXMLInputParam(reportPath), escapeXMLInputParam(sql),
                escapeXMLInputParam(mUsername), escapeXMLInputParam(mPassword));
    }

    private String escapeXMLInputParam(String input) {
        // A null value becomes an empty element rather than the text "null".
        if (input == null) return "";
        return input
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * This code takes a SOAP response stream containing a Base64-encoded Oracle BI report
     * and transforms it into a clean stream of XML `<ROW>` elements, suitable for processing
     * by `XMLStreamer` or standard XML parsers.
     *
     * Steps:
     * 1. Extract `<reportBytes>` from the SOAP response.
     * 2. Base64-decode the content.
     * 3. Replace escaped entities to restore nested XML.
     * 4. Remove BI report internal XML tags.
     * 5. Expose continuous stream of <ROW> elements.
     *
     * Oracle SOAP reports embed encoded XML, so the data is streamed and decoded as it's read
     * instead of being fully read into a single string.
     */
    protected <T> Stream<T> streamAndDecodeReport(InputStream soapStream, XMLStreamer.RowMapper<T> mapper) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // The caller's stream is read in place. The same reader later supplies the reportBytes
        // text to XmlTextInputStream.
        XMLStreamReader reader = factory.createXMLStreamReader(soapStream);

        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT && "reportBytes".equals(reader.getLocalName())) {

                // Wrap XML-text-only stream as Base64-decoded
                InputStream decodedStream = Base64.getDecoder().wrap(new XmlTextInputStream(reader));
                // Replace escaped entities to restore nested XML
                decodedStream = new ReplaceEntitiesStream(decodedStream);
                // Remove BiReport internal XML tags
                decodedStream = new BiReportXmlSanitizingStream(decodedStream);

                // Process rows lazily
                return new XMLStreamer("ROW").processXmlStream(decodedStream, mapper);
            }
        }

        throw new FlexRuntimeException("No <reportBytes> element found in SOAP response");
    }

    private static String readAll(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Converts <reportBytes> text content from SOAP/XML stream to raw bytes.
     * Required to pass data into base64 stream decoder.
     */
    private static class XmlTextInputStream extends InputStream {
        private final XMLStreamReader reader;
        private byte[] buffer = null;
        private int pos = 0;

        XmlTextInputStream(XMLStreamReader reader) {
            this.reader = reader;
        }

        @Override
        public int read() throws IOException {
            // A buffer that is null or used up is refilled from the next CHARACTERS event. End of
            // stream is reported at the closing reportBytes tag or at the end of the document.
            if ((buffer == null || pos >= buffer.length) && !fillBuffer()) {
                return -1;
            }
            return buffer[pos++] & 0xFF;
        }

        private boolean fillBuffer() throws IOException {
            try {
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                        String text = reader.getText();
                        if (text != null && !text.isEmpty()) {
                            // Base64 text is ASCII, so UTF-8 encoding gives one byte per
                            // character. The parser may split one text node into several
                            // CHARACTERS events, and each event is buffered separately.
                            buffer = text.getBytes(StandardCharsets.UTF_8);
                            pos = 0;
                            return true;
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT && "reportBytes".equals(reader.getLocalName())) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            return false;
        }
    }
}
