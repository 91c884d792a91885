/*
 * Builds a plain-text summary of an HCM data load request from two SQL queries run through the
 * environment. The first query reads one data set row of statuses and counts, and the second reads
 * every error message joined to the source file line it came from. fetch runs them in that order
 * and handles failures in stages. A failure in the first stage returns only a fixed "unable to
 * retrieve" text, and a failure in the second keeps the summary already built and adds a note.
 */
package jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.pojo.SQLResultRow;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OracleCloudHCMRequestSummaryDetailsFetcher {
	private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudHCMRequestSummaryDetailsFetcher.class.getName());
	private final OracleCloudEnvironment mEnvironment;


	public OracleCloudHCMRequestSummaryDetailsFetcher(OracleCloudEnvironment environment) {
		this.mEnvironment = environment;
	}

	public String fetch(String requestId) {
		// Fallback text returned whenever the data set summary cannot be built.
		String unableToRetrieveDetails = String.format("Unable to retrieve details for HCM Data Load process %s", requestId);
		StringBuilder summaryDetails = new StringBuilder();
		try {
			if (! appendDataSetSummary(summaryDetails, requestId))  {
				return unableToRetrieveDetails;
			}
		} catch (Exception e) {
			LOG.logWarning("fetch", unableToRetrieveDetails, e);
			return unableToRetrieveDetails;
		}

		// This stage only appends to a builder that already holds the data set summary, so an
		// error here keeps that text.
		try {
			appendUcmErrorLineDetails(summaryDetails, requestId);
			return summaryDetails.toString();
		} catch (Exception ex) {
			String unableToRetrieveMessages = String.format("Unable to retrieve message details for errored lines in HCM Data Load process %s\n", requestId);
			LOG.logWarning("fetch", unableToRetrieveMessages, ex);
			summaryDetails.append(unableToRetrieveMessages);
			return summaryDetails.toString();
		}
	}

	private boolean appendDataSetSummary(StringBuilder out, String requestId) throws EnvironmentFetchingException, EnvironmentConnectionException {
		String query = buildTransferImportLoadDetailsQuery(requestId);
		// SQLResultRow::new is the factory that turns each result row into an object.
		List<SQLResultRow> rows = this.mEnvironment.fetchDataForSql(query, SQLResultRow::new);
		if(FlexCommonUtils.isEmpty(rows)) {
			return false;
		}
		// Only the first row is used, even if the query returns more than one.
		SQLResultRow detailRow = rows.get(0);
		Map<String, Object> promptValues = buildDataSetDetailPromptValues(detailRow, requestId);
		// The LinkedHashMap keeps insertion order, so the lines always come out in the order they
		// were added, for example "HCM Process Id: 42" first.
		promptValues.forEach((key, value) -> out.append(String.format("%s: %s\n", key, value)));
		return true;
	}

	private static Map<String, Object> buildDataSetDetailPromptValues(SQLResultRow detailRow, String requestId) {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("HCM Process Id", requestId);
		// The attribute names are upper case because Oracle reports unquoted column names in upper
		// case.
		values.put("HCM Process Status", detailRow.getAttributeValue("DATA_SET_STATUS"));
		values.put("Transfer Status", detailRow.getAttributeValue("TRANSFER_STATUS"));
		values.put("Import Status", detailRow.getAttributeValue("IMPORTED_STATUS"));
		values.put("Load Status", detailRow.getAttributeValue("LOADED_STATUS"));
		values.put("Skipped", detailRow.getAttributeValue("SKIPPED_STATUS"));
		values.put("Import: Number of Successful Lines", detailRow.getAttributeValue("IMPORT_LINES_SUCCESS_COUNT"));
		values.put("Import: Number of Lines in Error", detailRow.getAttributeValue("IMPORT_LINES_ERROR_COUNT"));
		values.put("Import: Number of Errors", detailRow.getAttributeValue("IMPORT_ERROR_COUNT"));
		values.put("Load: Number of Lines Held", detailRow.getAttributeValue("LINE_HELD_COUNT"));
		values.put("Load: Number of Lines Loaded", detailRow.getAttributeValue("LINE_LOADED_COUNT"));
		values.put("Load: Number of Lines Not Processed", detailRow.getAttributeValue("LINE_UNPROCESSED_COUNT"));
		values.put("Load: Number of Errors", detailRow.getAttributeValue("ERROR_COUNT"));
		return values;
	}

	private static String buildTransferImportLoadDetailsQuery(String requestId) {
		// The request id is trimmed and parsed to a long, then inserted with %d, so only a number
		// reaches the SQL text. An id such as " 42 " becomes 42, while "abc" throws.
		return String.format("""
				SELECT hdds.data_set_status,
				  hdds.transfer_status,
				  hdds.imported_status,
				  hdds.loaded_status,
				  hdds.validated_status,
				  hdds.skipped_status,
				  hdds.import_lines_success_count,
				  hdds.import_lines_error_count,
				  hdds.import_error_count,
				  hdds.line_held_count,
				  hdds.line_loaded_count,
				  hdds.line_unprocessed_count,
				  hdds.error_count
				FROM hrc_dl_data_sets hdds
				WHERE hdds.request_id = %d
				""", Long.parseLong(requestId.trim()));
	}

	private void appendUcmErrorLineDetails(StringBuilder out, String requestId) throws EnvironmentFetchingException, EnvironmentConnectionException {
		String query = buildUcmFileDetailsQuery(requestId);
		List<SQLResultRow> rows = this.mEnvironment.fetchDataForSql(query, SQLResultRow::new);
		// An empty result is reported as a note, not as an error.
		if(FlexCommonUtils.isEmpty(rows)) {
			out.append("No error details found\n");
			return;
		}
		out.append("\n");
		for(SQLResultRow row : rows) {
			// The text starts with one newline and each row adds two more before its block, which
			// leaves blank lines between the summary and each error block.
			out.append("\n\n");
			out.append(String.format("Line Details: %s\n", row.getAttributeValue("TEXT")));
			out.append(String.format("User Key: %s\n", row.getAttributeValue("UI_USER_KEY")));
			out.append(String.format("Message Text: %s\n", row.getAttributeValue("MSG_TEXT")));
			out.append(String.format("Stack Trace: %s\n", row.getAttributeValue("STACK_TRACE")));
		}
	}

	private static String buildUcmFileDetailsQuery(String requestId) {
		// The (+) markers are Oracle outer joins to the logical and physical lines. decode picks
		// the id to match against according to message_source_table_name, and any other table name
		// maps to -1. Only ERROR messages are kept, in file line sequence order.
		return String.format("""
				SELECT hdfl.text,
				  hdfr.ui_user_key,
				  hdml.msg_text,
				  hdml.stack_trace
				FROM hrc_dl_message_lines hdml,
				  hrc_dl_physical_lines hdpl,
				  hrc_dl_logical_lines hdll,
				  hrc_dl_file_rows hdfr,
				  hrc_dl_file_lines hdfl
				WHERE hdfl.request_id = %d
				  AND hdfr.line_id = hdfl.line_id
				  AND hdll.logical_line_id(+) = hdfr.logical_line_id
				  AND hdpl.logical_line_id(+) = hdfr.logical_line_id
				  AND hdml.message_source_line_id = decode(hdml.message_source_table_name,'HRC_DL_LOGICAL_LINES',hdll.logical_line_id,'HRC_DL_FILE_ROWS',hdfr.row_id,'HRC_DL_PHYSICAL_LINES',hdpl.PHYSICAL_LINE_ID,-1)
				  AND hdml.message_type = 'ERROR'
				ORDER BY hdfl.seq_num
				""", Long.parseLong(requestId.trim()));
	}
}
