/*
 * Loads descriptive flexfield metadata from the Oracle Cloud segment tables through the
 * environment's SQL fetch, and keeps one result per flexfield name for the life of the service.
 * getDffForFlexField is the only public entry point. It answers from the cache when it can.
 * Otherwise fetchFlexfieldData runs two queries, one for the context prompt and segment counts and
 * one for the prompt-to-segment map, and the result is cached. Both queries are built by
 * formatting the escaped flexfield name into text blocks.
 */
package jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DffMetadataService {
    private static final FlexLogger LOG = FlexLogger.getLogger(DffMetadataService.class.getName());
    private final CSSEnvironment mEnv;

    /**
     * Keyed by the exact flexfield name passed in. Entries are never removed, so this instance
     * does not see later database changes.
     */
    private final Map<String, DffMetadata> mCache = new HashMap<>();

    public DffMetadataService(CSSEnvironment pEnv) {
        mEnv = pEnv;
    }

    public DffMetadata getDffForFlexField(String pFlexfieldName) {
        String method = "getDffForFlexField";
        LOG.logFinestEntering(method, pFlexfieldName);

        if(FlexCommonUtils.isEmpty(pFlexfieldName)) {
            LOG.logFine(method, "Flexfield name is empty");
            // An empty name skips both queries and is not cached, so each such call gets a fresh
            // empty object.
            return new DffMetadata(); // Return empty if name is empty
        }

        // fetchFlexfieldData never returns null, so a cached entry is always a usable object.
        if(mCache.containsKey(pFlexfieldName)) {
            LOG.logFine(method, "Cache exists for [{0}]", pFlexfieldName);
            return mCache.get(pFlexfieldName);
        }

        LOG.logFine(method, "Cache doesn't exist for [{0}]. Loading from DB", pFlexfieldName);
        DffMetadata dffMetadata = fetchFlexfieldData(pFlexfieldName);
        // The result is cached even when loading failed and was only logged, so a failed load
        // stays as partial metadata until the service is discarded.
        mCache.put(pFlexfieldName, dffMetadata);

        LOG.logFinestExiting(method, dffMetadata);
        return dffMetadata;
    }

    /**
     * Executes two queries to build and return a DffMetaData object for the supplied Descriptive Flexfield.
     */
    private DffMetadata fetchFlexfieldData(String pFlexfieldName) {
        String method = "fetchFlexfieldData";
        LOG.logFinestEntering(method, pFlexfieldName);

        DffMetadata dffMetadata = new DffMetadata();

        // 1. Fetch Config (Prompts/Counts)
        try {
            String sql = getMigrationDFFDetailsSql(pFlexfieldName);
            LOG.logFine(method, "Retrieving descriptive flexfield details for [{0}]", pFlexfieldName);

            // The identity mapper keeps each row as its raw column map, which is then read by
            // upper-case column alias.
            List<Map<String, Object>> basicRows = mEnv.fetchDataForSql(sql, row -> row);

            if (FlexCommonUtils.isNotEmpty(basicRows)) {
                // Only the first row is used. If the details query returns nothing, the prompt and
                // counts keep the defaults of a new DffMetadata.
                Map<String, Object> row = basicRows.get(0);
                dffMetadata.setContextPrompt((String) row.get("CONTEXT_PROMPT"));
                dffMetadata.setNumGlobalSegments(parseInt(row.get("NUM_GLOBAL_SEGMENT")));
                dffMetadata.setNumContextSegments(parseInt(row.get("NUM_CONTEXT_SEGMENT")));

                LOG.logFine(method, "ContextPrompt=[{0}], Global=[{1}], Context=[{2}]",
                        dffMetadata.getContextPrompt(),
                        dffMetadata.getNumGlobalSegments(),
                        dffMetadata.getNumContextSegments());
            }

            // 2. Fetch Segments (Mapping)
            String segmentSql = getCloudDffSegmentMapSql(pFlexfieldName);
            LOG.logFine(method, "Generate Oracle Cloud DFF segment map for [{0}]", pFlexfieldName);

            List<Map<String, Object>> segmentRows = mEnv.fetchDataForSql(segmentSql, row -> row);

            for (Map<String, Object> row : segmentRows) {
                String prompt = (String) row.get("PROMPT");
                String code = (String) row.get("SEGMENT_CODE");
                String identifier = (String) row.get("SEGMENT_IDENTIFIER");

                // Rows without a prompt are dropped because the prompt is the map key. A repeated
                // prompt replaces the earlier entry, so the last row wins.
                if (FlexCommonUtils.isNotEmpty(prompt)) {
                    dffMetadata.getSegmentMap().put(prompt, new String[]{ code, identifier });
                    LOG.logFine(method, "Mapped segment: Prompt=[{0}], Code=[{1}], Identifier=[{2}]",
                            prompt, code, identifier);
                }
            }

        } catch (EnvironmentFetchingException | EnvironmentConnectionException e) {
            // Either exception stops the remaining steps, so a failed first query means the
            // segment query never runs; the partly filled object is still returned.
            LOG.logSevere(method, e, "Failed loading DFF metadata for [{0}]", pFlexfieldName);
        }

        LOG.logFinestExiting(method, dffMetadata);
        return dffMetadata;
    }

    /**
     * Returns an SQL statement to retrieve basic information about an Oracle Cloud Descriptive Flexfield.
     */
    private String getMigrationDFFDetailsSql(String pFlexfieldName) {
        String flexfieldName = CoreUtils.escapeSqlParameter(pFlexfieldName);
        // The same escaped name fills all three placeholders. The global count covers enabled
        // segments in 'Global Data Elements'. The context count covers enabled segments in every
        // other context except 'Context Data Element'. The outer row supplies the US prompt of
        // that context element.
        return """
                SELECT fdst.prompt CONTEXT_PROMPT,
                       (SELECT count(*) FROM fnd_df_segments_b fds
                        WHERE fds.descriptive_flexfield_code = '%s'
                        AND fds.context_code = 'Global Data Elements'
                        AND fds.enabled_flag = 'Y') NUM_GLOBAL_SEGMENT,
                       (SELECT count(*) FROM fnd_df_segments_b fds
                        WHERE fds.descriptive_flexfield_code = '%s'
                        AND fds.context_code NOT IN ('Global Data Elements','Context Data Element')
                        AND fds.enabled_flag = 'Y') NUM_CONTEXT_SEGMENT
                FROM fnd_df_segments_tl fdst
                WHERE fdst.descriptive_flexfield_code = '%s'
                AND fdst.context_code = 'Context Data Element'
                AND fdst.language = 'US'
                """.formatted(flexfieldName, flexfieldName, flexfieldName);
    }

    /**
     * Returns an SQL statement to retrieve the detailed information for every segment in an Oracle Cloud Descriptive Flexfield.
     */
    private String getCloudDffSegmentMapSql(String pFlexfieldName) {
        String flexfieldName = CoreUtils.escapeSqlParameter(pFlexfieldName);
        // Joins the translation and base segment tables on application, flexfield, context and
        // segment code, keeping enabled segments with US prompts; each such segment gives one row.
        return """
                SELECT fdst.prompt,
                       fds.segment_code,
                       fds.segment_identifier
                FROM fnd_df_segments_tl fdst,
                     fnd_df_segments_b fds
                WHERE fds.descriptive_flexfield_code = '%s'
                AND fds.enabled_flag = 'Y'
                AND fdst.application_id = fds.application_id
                AND fdst.descriptive_flexfield_code = fds.descriptive_flexfield_code
                AND fdst.context_code = fds.context_code
                AND fdst.segment_code = fds.segment_code
                AND fdst.language = 'US'
                """.formatted(flexfieldName);
    }

    private int parseInt(Object pVal) {
        // Null, or text that is not a whole number, gives 0: "12" gives 12, while "abc" gives 0.
        if(pVal == null) return 0;
        try {
            return Integer.parseInt(pVal.toString());
        } catch(Exception ignored) {
            return 0;
        }
    }
}
