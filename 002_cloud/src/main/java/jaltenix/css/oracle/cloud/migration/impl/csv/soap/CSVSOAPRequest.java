/*
 * Sends one SOAP POST to the environment's setup data export/import service and turns the
 * multipart reply into a CSVSOAPResponse. run builds the request with the inherited URL and
 * authorization helpers, asks for gzip, and passes the streamed reply to parseHTTPResponse. That
 * method buffers the body and splits it as MIME multipart. It parses part 0 as the SOAP envelope
 * and keeps any later parts as UTF-8 strings. Transport failures become MigrationAPIException and
 * parsing failures become MigrationTranslationException; the HTTP status is returned unchecked.
 */
package jaltenix.css.oracle.cloud.migration.impl.csv.soap;

import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.exception.MigrationTranslationException;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.OracleCloudHTTPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CSVSOAPRequest extends OracleCloudHTTPRequest {

    /**
     * Holds the raw HTTP status, which can be a fault code, the DOM of the first MIME part, and
     * every later part in order.
     */
    public record CSVSOAPResponse(
            int statusCode,
            Document content,
            List<String> additionalParts
    ) {

    }
    public CSVSOAPRequest(OracleCloudEnvironment pEnvironment) {
        super(pEnvironment);
    }

    /**
     *
     * @param pSOAPBody     XML SOAP body
     * @param pSOAPAction   SOAP Action Header
     */
    public CSVSOAPResponse run(String pSOAPBody, String pSOAPAction) {
        // A new client is built for each call, so instances share no connection state.
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(getFullUrl("/fscmService/SetupDataExportImportService")))
                .method("POST", HttpRequest.BodyPublishers.ofString(pSOAPBody))
                .header("Content-Type", "text/xml;charset=UTF-8")
                .header("SOAPAction", pSOAPAction)
                .header("Accept-Encoding", "gzip")
                .header("Authorization", getAuthHeader())
                .build();
        try {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            return parseHTTPResponse(response);
        } catch (InterruptedException | IOException pE) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            if (pE instanceof InterruptedException)
                Thread.currentThread().interrupt();
            throw new MigrationAPIException(pE);
        }
    }

    private CSVSOAPResponse parseHTTPResponse(HttpResponse<InputStream> pResponse) {
        try {
            // A missing Content-Encoding header is passed to getResponseStream as an empty string.
            String encoding = pResponse.headers().firstValue("Content-Encoding").orElse("");
            InputStream responseStream = getResponseStream(pResponse.body(), encoding);
            // The whole body is held in memory because MimeMultipart reads from a DataSource that
            // carries the Content-Type, including the part boundary.
            byte[] bytes = IOUtils.toByteArray(responseStream);
            // A missing Content-Type header throws NoSuchElementException from orElseThrow, which
            // the catch below does not wrap.
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(bytes, pResponse.headers().firstValue("Content-Type")
                    .orElseThrow()));
            BodyPart soapPart = multipart.getBodyPart(0);
            List<String> additionalBodyParts = new ArrayList<>();
            // Part 0 is excluded, so a reply with three parts yields a list of parts 1 and 2, and
            // a single-part reply leaves the list empty.
            if (multipart.getCount() > 1) {
                for (int i = 1; i < multipart.getCount(); i++) {
                    additionalBodyParts.add(IOUtils.toString(multipart.getBodyPart(i).getInputStream(),
                            StandardCharsets.UTF_8));
                }
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // SOAP messages never carry a DTD; refuse one to block external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The factory is not namespace-aware by default, so getElementsByTagName on this
            // document matches qualified names such as "ns1:ProcessId" literally.
            Document doc = factory.newDocumentBuilder().parse(soapPart.getInputStream());
            return new CSVSOAPResponse(pResponse.statusCode(), doc, additionalBodyParts);
        } catch (IOException | MessagingException | SAXException | ParserConfigurationException pE) {
            throw new MigrationTranslationException(pE);
        }
    }
}
