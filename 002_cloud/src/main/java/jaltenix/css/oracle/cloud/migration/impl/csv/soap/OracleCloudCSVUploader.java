/*
 * Imports a base64-encoded CSV payload into the environment through three SOAP calls chained by a
 * process id. The first call submits the import. The second is repeated through
 * CoreUtils.useRetries until the import reports completion. The third fetches the result. Every
 * call goes through useSOAPRequest, which sends a fresh CSVSOAPRequest, turns HTTP status 400 or
 * above into a MigrationAPIException carrying the faultstring, and then maps the parsed reply.
 * Values are read from the reply by tag name with extractTextNode.
 */
package jaltenix.css.oracle.cloud.migration.impl.csv.soap;

import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OracleCloudCSVUploader {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudCSVUploader.class.getName());
    private final OracleCloudEnvironment mEnvironment;

    /**
     * Both values are passed to CoreUtils.useRetries as the wait between status checks and the
     * overall limit.
     */
    private static final int IMPORT_CHECK_INTERVAL_SECONDS = 30;
    private static final int IMPORT_CHECK_MAX_SECONDS = 300;

    public OracleCloudCSVUploader(OracleCloudEnvironment pEnvironment) {
        mEnvironment = pEnvironment;
    }


    /**
     * Returns the import's status code as the status and the first extra MIME part of the result
     * reply as logs. The submit response must contain a numeric ns1:ProcessId.
     */
    public MigrationUploadResponseObject upload(MigrationObject pMigrationObject, String pBase64Content) throws MigrationAPIException {
        String methodName = "upload";
        LOG.logInfo(methodName, "Uploading CSV files to {0} for {1}", mEnvironment.getUrl(), pMigrationObject.getName());
        // A missing ns1:ProcessId maps to null and is rejected just below. Non-numeric text makes
        // Long.parseLong throw inside the mapper, and useSOAPRequest turns that into a
        // RuntimeException.
        Long processId = useSOAPRequest(
                req -> req.run(getImportBody(pMigrationObject, pBase64Content), "submitTaskCSVImport"),
                res -> Optional.ofNullable(extractTextNode(res.content(), "ns1:ProcessId")).map(Long::parseLong).orElse(null)
        );
        if (processId == null) {
            throw new MigrationAPIException("Unable to get process id from import request");
        }
        LOG.logInfo(methodName, "Created import request with process id: {0}", processId);
        // The retry predicate asks for another attempt whenever the mapped result is not
        // Boolean.TRUE. A missing "result" element gives Boolean.valueOf(null), which is false, so
        // it also counts as not complete.
        Boolean completed = CoreUtils.useRetries(
                () -> {
                    LOG.logInfo(methodName, "Checking import status for process id: {0}", processId);
                    return useSOAPRequest(
                            req -> req.run(getImportCompleteCheckBody(processId), "isImportProcessComplete"),
                            res -> Boolean.valueOf(extractTextNode(res.content(), "result"))
                    );
                },
                (response, ex) -> !Boolean.TRUE.equals(response),
                IMPORT_CHECK_INTERVAL_SECONDS,
                IMPORT_CHECK_MAX_SECONDS
        );
        // Any outcome other than TRUE, including null or false, is reported as a timeout even
        // though the import may still finish on the server.
        if (!Boolean.TRUE.equals(completed)) {
            throw new MigrationAPIException("Timeout occurred waiting for csv import to complete. It may still complete successfully but we got tired of waiting.");

        }
        //csv Import completed, get status.
        LOG.logInfo(methodName, "Import completed for process id: {0}", processId);
        // StatusCode becomes null when the element is absent. The log text falls back to a fixed
        // message when the reply had no part after the SOAP envelope.
        MigrationUploadResponseObject status = useSOAPRequest(
                req -> req.run(getStatusCheckBody(processId), "getTaskCSVImportResult"),
                res -> new MigrationUploadResponseObject(
                        "CSV Import Details",
                        extractTextNode(res.content(), "ns1:StatusCode"),
                        FlexCommonUtils.isNotEmpty(res.additionalParts()) ? res.additionalParts().get(0) : "No additional log files found"
                )
        );
        LOG.logInfo(methodName, "Status for import with process id: {0} is {1}", processId, status.getStatus());
        return status;
    }

    /**
     * The first function receives a new CSVSOAPRequest bound to this environment and must return
     * its response. Status checks happen before mapping, so mappers only ever see replies below
     * 400. Any exception from the mapper is replaced by a RuntimeException.
     */
    private <T> T useSOAPRequest(Function< CSVSOAPRequest, CSVSOAPRequest.CSVSOAPResponse> pConsumer, Function<CSVSOAPRequest.CSVSOAPResponse, T> pMapper) throws MigrationAPIException {
        CSVSOAPRequest.CSVSOAPResponse response = pConsumer.apply(new CSVSOAPRequest(mEnvironment));
        if (response.statusCode() >= 400) {
            // If the fault body has no faultstring element, the message shows "null" as the
            // details.
            String faultString = extractTextNode(response.content(), "faultstring");
            throw new MigrationAPIException(String.format(
                    "Error %s occurred in soap call, fault details = %s",
                    response.statusCode(),
                    faultString
            ));
        }
        try {
            return pMapper.apply(response);
        } catch (Exception e) {
            throw new RuntimeException("Unable to extract response from SOAP call.");
        }
    }

    /**
     * Searches the whole document in document order and returns the text of the first matching
     * element, or null when none matches. A tag such as "result" matches only elements whose
     * qualified name is exactly "result".
     */
    @Nullable
    private String extractTextNode(Document pDocument, String pTagName) {
        NodeList textNode = pDocument.getElementsByTagName(pTagName);
        if (textNode != null && textNode.getLength() > 0) {
            return textNode.item(0).getTextContent();
        }
        return null;
    }

    /**
     * The %s is filled with the decimal form of the process id from the submit step.
     */
    private String getImportCompleteCheckBody(Long pProcessId) {
        return """
                <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"
                xmlns:typ="http://xmlns.oracle.com/apps/setup/migrator/setupDataExportImportService/types/">
                <soapenv:Header/>
                <soapenv:Body>
                <typ:isImportProcessComplete>
                <typ:processId>%s</typ:processId>
                </typ:isImportProcessComplete>
                </soapenv:Body>
                </soapenv:Envelope>""".formatted(pProcessId);

    }

    /**
     * TaskCode comes from the migration object's CSV object name, and FileContent carries the
     * base64 payload unchanged.
     */
    private String getImportBody(MigrationObject pMigrationObject, String pBase64Content) {
        return """
                <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"
                xmlns:typ="http://xmlns.oracle.com/apps/setup/migrator/setupDataExportImportService/types/"
                xmlns:set="http://xmlns.oracle.com/apps/setup/migrator/setupDataExportImportService/">
                <soapenv:Header/>
                <soapenv:Body>
                <typ:submitTaskCSVImport>
                <typ:taskCSVImportParameter>
                <set:TaskCode>%s</set:TaskCode>
                <set:FileContent>%s</set:FileContent>
                </typ:taskCSVImportParameter>
                </typ:submitTaskCSVImport>
                </soapenv:Body>
                </soapenv:Envelope>
                """.formatted(pMigrationObject.getCsvObjectName(), pBase64Content);
    }

    /**
     * Builds the getTaskCSVImportResult request that upload sends once the process id has reported
     * completion.
     */
    private String getStatusCheckBody(Long pProcessId) {
        return """
                <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"
                xmlns:typ="http://xmlns.oracle.com/apps/setup/migrator/setupDataExportImportService/types/">
                <soapenv:Header/>
                <soapenv:Body>
                <typ:getTaskCSVImportResult>
                <typ:processId>%s</typ:processId>
                </typ:getTaskCSVImportResult>
                </soapenv:Body>
                </soapenv:Envelope>""".formatted(pProcessId);
    }
}
