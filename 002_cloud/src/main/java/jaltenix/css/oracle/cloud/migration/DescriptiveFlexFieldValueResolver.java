/*
 * Turns descriptive flexfield text made of "Prompt: value" lines into values keyed by DFF column
 * name, plus a "CONTEXT" entry for the context line. buildDFFValueMap must run before getDFFValue.
 * It first loads segment, context-prompt and context metadata through SQL run by
 * MigrationCommonFunctions and caches it per flexfield and language. It then matches each line's
 * prompt to a segment and turns the displayed text into a stored id through a table value set
 * query, which is also cached. The metadata and value-set caches last as long as the instance,
 * while the result map is rebuilt on every call.
 */
package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.migration.groovy.functions.MigrationCommonFunctions;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reusing one instance across many records lets the metadata and value-set queries run once per
 * key instead of once per record.
 */
public class DescriptiveFlexFieldValueResolver {
    // Class member(s)
    private static final FlexLogger LOG = FlexLogger.getLogger(DescriptiveFlexFieldValueResolver.class.getName());

    // instance member(s)
    protected Map<String, List<LinkedHashMap<String, Object>>> mFlexFieldNameAttributeMap = new HashMap<>();
    /**
     * Keyed by flexfield code and language; holds the prompt rows for the 'Context Data Element'
     * segment, used to tell the context line apart from ordinary segments.
     */
    protected Map<String, List<LinkedHashMap<String, Object>>> mFlexFieldContextPromptMap = new HashMap<>();
    /**
     * Keyed by flexfield code and language; holds each context's translated name and its code,
     * used to turn a displayed context name into the code stored under "CONTEXT".
     */
    protected Map<String, List<LinkedHashMap<String, Object>>> mFlexFieldPotentialContextsMap = new HashMap<>();
    /**
     * Keyed by value set code with the entity and language its query embeds, not flexfield code, so
     * two flexfields sharing a value set reuse one lookup; a cached map is never refreshed, even if
     * it is empty.
     */
    protected Map<String, Map<String, String>> mFlexFieldValueSetCodeMap = new HashMap<>();

    /**
     * Result of the most recent buildDFFValueMap call: column name to resolved value, plus
     * "CONTEXT". It is empty before the first call.
     */
    protected Map<String, String> mDFFColumnValuesMap = new HashMap<>();


    /**
     * Gets the resolved value for the given column name
     *
     * @param pFieldCode the column name
     * @return resolved column value
     */
    public String getDFFValue(String pFieldCode) {
        final String methodName = "getDFFValue";
        LOG.logFinerEntering(methodName, pFieldCode);
        // Returns null for a column that did not appear in the last parsed value, or when
        // buildDFFValueMap has not run yet.
        String result = mDFFColumnValuesMap.get(pFieldCode);
        LOG.logFinerExiting(methodName, result);
        return result;
    }

    /**
     * Loads three metadata row sets for the flexfield, caching each by flexfield code and language.
     * A query that returned no rows is run again on the next call, since an empty cached list
     * counts as missing.
     */
    private void buildDFFNameMap(String pFlexFieldName, String pLanguage, MigrationCommonFunctions pMCF)
            throws EnvironmentFetchingException, EnvironmentConnectionException {
        final String methodName = "buildDFFNameMap";
        LOG.logFinerEntering(methodName, pFlexFieldName, pLanguage, pMCF);
        // For flexfield "XX_DFF" and language "US" the key is "XX_DFF|US", shared by all three
        // metadata caches.
        String cacheKey = getMetadataCacheKey(pFlexFieldName, pLanguage);

        // The outer joins return the flexfield row even when it has no 'Context Data Element'
        // prompt, leaving the prompt null. An unknown flexfield code yields no rows, so the query
        // runs again on every call.
        if (FlexCommonUtils.isEmpty(this.mFlexFieldContextPromptMap.get(cacheKey))) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT").append("\n").append("    fdf.descriptive_flexfield_code,").append("\n")
                    .append("    fdst.prompt context_prompt").append("\n").append("FROM").append("\n")
                    .append("    fnd_df_segments_tl  fdst,").append("\n").append("    fnd_df_flexfields_b fdf")
                    .append("\n").append("WHERE").append("\n").append("        fdf.descriptive_flexfield_code = ?")
                    .append("\n").append("    AND fdst.application_id (+) = fdf.application_id").append("\n")
                    .append("    AND fdst.descriptive_flexfield_code (+) = fdf.descriptive_flexfield_code").append("\n")
                    .append("    AND fdst.context_code (+) = 'Context Data Element'").append("\n")
                    .append("    AND fdst.language (+) = ?");
            // Later lookups read keys such as CONTEXT_PROMPT and PROMPT in upper case, so the rows
            // must be keyed by upper-case column labels.
            List<LinkedHashMap<String, Object>> rows = pMCF.cmExecuteSQL(sb.toString(), pFlexFieldName, pLanguage);
            this.mFlexFieldContextPromptMap.put(cacheKey, rows);
        }

        // Only enabled segments with a translation in the requested language are returned. The
        // value-set joins are outer, so a segment without a table value set still appears, but
        // with null lookup columns.
        if (FlexCommonUtils.isEmpty(this.mFlexFieldNameAttributeMap.get(cacheKey))) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT fds.descriptive_flexfield_code").append("\n")
                    .append(",      fds.context_code").append("\n")
                    .append(",      fdst.prompt").append("\n")
                    .append(",      fds.column_name").append("\n")
                    .append(",      fds.value_set_id").append("\n")
                    .append(",      fvvs.validation_type").append("\n")
                    .append(",      fvvs.value_set_code").append("\n")
                    .append(",      fvvs.validation_type").append("\n")
                    .append(",      fvvte.value_column_name").append("\n")
                    .append(",      fvvte.from_clause").append("\n")
                    .append(",      fvvte.where_clause").append("\n")
                    .append(",      fvvte.id_column_name").append("\n")
                    .append("FROM   fnd_vs_vt_table_ext    fvvte").append("\n")
                    .append(",      fnd_vs_value_sets      fvvs").append("\n")
                    .append(",      fnd_df_segments_tl     fdst").append("\n")
                    .append(",      fnd_df_segments_b      fds").append("\n")
                    .append("WHERE  fds.descriptive_flexfield_code = ? ").append("\n")
                    .append("AND    fds.enabled_flag = 'Y'").append("\n")
                    .append("AND    fdst.application_id = fds.application_id").append("\n")
                    .append("AND    fdst.descriptive_flexfield_code = fds.descriptive_flexfield_code").append("\n")
                    .append("AND    fdst.context_code = fds.context_code").append("\n")
                    .append("AND    fdst.segment_code = fds.segment_code").append("\n")
                    .append("AND    fdst.language = ? ").append("\n")
                    .append("AND    fvvs.value_set_id(+) = fds.value_set_id").append("\n")
                    .append("AND    fvvte.value_set_id(+) = fvvs.value_set_id").append("\n")
                    .append("ORDER BY fds.sequence_number");

            // The rows are ordered by sequence number, so when segments in different contexts
            // share a prompt, the lookup in buildDFFValueMap uses the one with the lowest sequence
            // number.
            List<LinkedHashMap<String, Object>> rows = pMCF.cmExecuteSQL(sb.toString(), pFlexFieldName, pLanguage);
            this.mFlexFieldNameAttributeMap.put(cacheKey, rows);
        }

        if (FlexCommonUtils.isEmpty(this.mFlexFieldPotentialContextsMap.get(cacheKey))) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT fdc.descriptive_flexfield_code").append("\n")
                    .append(",      fdct.name").append("\n")
                    .append(",      fdc.context_code").append("\n")
                    .append("FROM   fnd_df_contexts_tl     fdct").append("\n")
                    .append(",      fnd_df_contexts_b      fdc").append("\n")
                    .append("WHERE  fdc.descriptive_flexfield_code = ?").append("\n")
                    .append("AND    fdct.application_id = fdc.application_id").append("\n")
                    .append("AND    fdct.descriptive_flexfield_code = fdc.descriptive_flexfield_code").append("\n")
                    .append("AND    fdct.context_code = fdc.context_code").append("\n")
                    .append("AND    fdct.language = ?");
            // These are the translated context names for this flexfield; only names in pLanguage
            // can be matched against the displayed context value.
            List<LinkedHashMap<String, Object>> rows = pMCF.cmExecuteSQL(sb.toString(), pFlexFieldName, pLanguage);
            this.mFlexFieldPotentialContextsMap.put(cacheKey, rows);
        }

        LOG.logFinerExiting(methodName);
    }

    /**
     * Parses "Prompt: value" lines of the field value and resolves each into its DFF column value.
     */
    public void buildDFFValueMap(String pFlexFieldName, String pFieldValue, String pLanguage, String pEntityName,
                                  String pEntityType, MigrationCommonFunctions pMCF)
            throws EnvironmentFetchingException, EnvironmentConnectionException {
        final String methodName = "buildDFFValueMap";
        LOG.logFinerEntering(methodName, pFlexFieldName, pFieldValue, pLanguage, pEntityName, pEntityType, pMCF);

        // Metadata must be cached before the reads below, which take it from the maps by the same
        // key.
        this.buildDFFNameMap(pFlexFieldName, pLanguage,pMCF);
        // A fresh map means no column from an earlier record survives, even when the method
        // returns early below.
        this.mDFFColumnValuesMap = new HashMap<>();
        String cacheKey = getMetadataCacheKey(pFlexFieldName, pLanguage);

        List<LinkedHashMap<String, Object>> nameAttributeRows = this.mFlexFieldNameAttributeMap.get(cacheKey);
        // Without segment rows no prompt can match, so the result stays empty and every
        // getDFFValue call returns null.
        if (FlexCommonUtils.isEmpty(nameAttributeRows)) {
            LOG.logFinerExiting(methodName);
            return;
        }
        List<LinkedHashMap<String, Object>> contextPromptRows = this.mFlexFieldContextPromptMap.get(cacheKey);
        List<LinkedHashMap<String, Object>> potentialContextRows = this.mFlexFieldPotentialContextsMap.get(cacheKey);

        // Splits on CRLF, LF or a lone CR. pFieldValue must not be null.
        String[] parsedValues = pFieldValue.split("\\r?\\n|\\r");
        for (String parsedValue: parsedValues) {
            if (FlexCommonUtils.isNotEmpty(parsedValue)) {
                // The limit of 2 splits only at the first colon: "Start Time: 10:30" gives prompt
                // "Start Time" and value "10:30". A line without a colon is skipped.
                String[] labelValues = parsedValue.split(":", 2);
                if (labelValues.length == 2) {
                    String prompt = labelValues[0].trim();
                    if (FlexCommonUtils.isNotEmpty(prompt)) {
                        String displayValue = (labelValues[1] != null) ? labelValues[1].trim() : null;

                        // lookup the column name for this prompt
                        Map<String, Object> segmentMeta = nameAttributeRows.stream()
                                .filter(row -> Objects.equals(row.get("PROMPT"), prompt))
                                .findFirst().orElse(null);
                        // The trimmed prompt must equal a segment prompt exactly, including case.
                        // Lines with unknown prompts add nothing.
                        if (FlexCommonUtils.isNotEmpty(segmentMeta)) {
                            boolean contextMatched = false;
                            // only will be 1 context
                            if (FlexCommonUtils.isNotEmpty(contextPromptRows)) {
                                // This check sits inside the segment match, so the context line is
                                // recognised only if its prompt also matches a segment row.
                                Map<String, Object> contextPromptRow = contextPromptRows.stream()
                                        .filter(row -> Objects.equals(row.get("CONTEXT_PROMPT"), prompt))
                                        .findFirst().orElse(null);
                                if (FlexCommonUtils.isNotEmpty(contextPromptRow)) {
                                    // An unknown context name is stored as an empty string, not
                                    // left out.
                                    this.mDFFColumnValuesMap.put("CONTEXT",
                                            resolveContextCode(potentialContextRows, displayValue));
                                    contextMatched = true;
                                }
                            }

                            // Any other line is stored under the segment's column. A later line
                            // with the same prompt overwrites an earlier one.
                            if (!contextMatched) {
                                String value = resolveSegmentValueThroughValueSet(segmentMeta, displayValue,
                                        pLanguage, pEntityName, pEntityType, pMCF);
                                this.mDFFColumnValuesMap.put(String.valueOf(segmentMeta.get("COLUMN_NAME")), value);
                            }
                        }
                    }
                }
            }
        }

        LOG.logFinerExiting(methodName);
    }

    /**
     * Matches the display value exactly against each context NAME and returns its CONTEXT_CODE, or
     * an empty string when there are no rows or no match.
     */
    private String resolveContextCode(List<LinkedHashMap<String, Object>> potentialContextRows, String pDisplayValue) {
        if (FlexCommonUtils.isNotEmpty(potentialContextRows)) {
            LinkedHashMap<String, Object> contextMap = potentialContextRows.stream()
                    .filter(row -> Objects.equals(row.get("NAME"), pDisplayValue)).findFirst()
                    .orElse(null);
            if (FlexCommonUtils.isNotEmpty(contextMap)) {
                return String.valueOf(contextMap.get("CONTEXT_CODE"));
            }
        }
        return "";
    }

    /**
     * WHERE_CLAUSE is not required here, because an empty or missing clause is replaced with "1=1"
     * before the query is built.
     */
    private boolean hasValueSetLookupColumns(Map<String, Object> segmentMeta) {
        return segmentMeta.get("ID_COLUMN_NAME") != null && segmentMeta.get(
                "VALUE_COLUMN_NAME") != null && segmentMeta.get("FROM_CLAUSE") != null && segmentMeta.get(
                "VALUE_SET_CODE") != null;
    }

    /**
     * Builds a display-to-id map for the segment's value set and returns the id for pDisplayValue.
     * The map comes from the cache when present, otherwise from a query on the value set's table.
     * It falls back to the display value itself whenever no lookup is possible or nothing matches.
     */
    private String resolveSegmentValueThroughValueSet(Map<String, Object> segmentMeta,
                                                      String pDisplayValue, String pLanguage,
                                                      String pEntityName, String pEntityType,
                                                      MigrationCommonFunctions pMCF)
            throws EnvironmentFetchingException, EnvironmentConnectionException {
        if (hasValueSetLookupColumns(
                segmentMeta) && !FlexCommonUtils.isEmpty(pDisplayValue)) {
            String valueSetCode = String.valueOf(segmentMeta.get("VALUE_SET_CODE"));
            // The entity name and type are part of the key because the placeholder substitution
            // below depends on them. For example, "XX_VS|Vision Ops|BusinessUnit|US" caches a
            // different map than the same value set under a Ledger entity.
            String valueSetCacheKey = String.join("|", valueSetCode, pEntityName, pEntityType, pLanguage);
            Map<String, String> valueSetCodeMap = this.mFlexFieldValueSetCodeMap.get(valueSetCacheKey);
            if (valueSetCodeMap == null) {
                StringBuilder sb = new StringBuilder();
                String where = "";
                if (segmentMeta.get("WHERE_CLAUSE") != null) {
                    where = String.valueOf(segmentMeta.get("WHERE_CLAUSE")).trim();
                }

                // An empty clause becomes "1=1" so the WHERE keyword appended later always has a
                // condition.
                if (FlexCommonUtils.isEmpty(where)) {
                    where = "1=1";
                }

                String uppercaseWhere = where.toUpperCase();
                // A clause that starts with AND gets a prefix: "AND enabled = 'Y'" becomes "1 = 1
                // AND enabled = 'Y'".
                if (uppercaseWhere.startsWith("AND")) {
                    where = String.format("1 = 1 %s", where);
                }
                // A leading WHERE keyword is cut off by dropping five characters: "WHERE enabled =
                // 'Y'" becomes "enabled = 'Y'", so the keyword appended later is not doubled.
                if (where.toLowerCase().trim().startsWith("where")) {
                    where = where.substring(5).trim();
                }

                // This stays false only when the ledger placeholder is present and the entity type
                // is neither BusinessUnit nor Ledger.
                boolean runQuery = false;

                // This replaces the placeholder with a subquery for the organization named
                // pEntityName, current today, in pLanguage. The OrgId placeholder is tested first,
                // so a clause holding both placeholders gets only this one replaced.
                if (where.contains(":{PARAMETER.OrgId}")) {
                    where= where.replace(":{PARAMETER.OrgId}",String.format("(SELECT organization_id FROM hr_organization_units_f_tl " +
                            " WHERE name = '%s' " +
                            " AND trunc(sysdate) BETWEEN effective_start_date AND effective_end_date " +
                            " AND language = '%s')", escapeSqlLiteral(pEntityName), escapeSqlLiteral(pLanguage)));
                    runQuery = true;
                } else if (where.contains(":{PARAMETER.LEDGER_SET_OF_BOOKS_ID}")) {
                    // For a business unit, the ledger id is read from org_information3 of the
                    // unit's current FUN_BUSINESS_UNIT information row.
                    if ("BusinessUnit".equals(pEntityType)) {
                        where=where.replace(":{PARAMETER.LEDGER_SET_OF_BOOKS_ID}",String.format( "(SELECT hoi.org_information3 " +
                                " FROM hr_organization_information_f hoi " +
                                " WHERE hoi.organization_id = " +
                                "   (SELECT organization_id FROM hr_organization_units_f_tl " +
                                "    WHERE name = '%s' " +
                                "    AND trunc(sysdate) BETWEEN effective_start_date AND effective_end_date " +
                                "    AND language = '%s') " +
                                " AND hoi.org_information_context = 'FUN_BUSINESS_UNIT' " +
                                " AND trunc(sysdate) BETWEEN hoi.effective_start_date AND hoi.effective_end_date)",
                                escapeSqlLiteral(pEntityName), escapeSqlLiteral(pLanguage)));
                        runQuery = true;
                    } else if ("Ledger".equals(pEntityType)) {
                        where=where.replace(":{PARAMETER.LEDGER_SET_OF_BOOKS_ID}",String.format( "(SELECT ledger_id FROM gl_ledgers WHERE name = '%s')", escapeSqlLiteral(pEntityName)));
                        // For a Ledger entity, the entity name is looked up directly in
                        // gl_ledgers.
                        runQuery = true;
                    }
                } else {
                    // Clauses without a known placeholder run as they stand.
                    runQuery = true;
                }

                if (!runQuery) {
                    // Nothing is cached on this path, so the same segment repeats the placeholder
                    // check on the next call.
                    return pDisplayValue;
                }

                // Value column "NAME", id column "ID", from clause "XX_T" and clause "1=1" give
                // "SELECT NAME, ID FROM XX_T WHERE 1=1".
                sb.append("SELECT ").append(segmentMeta.get("VALUE_COLUMN_NAME")).append(", ")
                        .append(segmentMeta.get("ID_COLUMN_NAME")).append(" FROM ")
                        .append(segmentMeta.get("FROM_CLAUSE")).append(" WHERE ").append(where);

                // No bind parameters are passed. The entity name and language were already placed
                // in the clause as quoted literals with their quotes doubled.
                List<LinkedHashMap<String, Object>> valueIdMapList = pMCF.cmExecuteSQL(sb.toString());
                // map each display value to its id
                String idColumnKey = segmentMeta.get("ID_COLUMN_NAME").toString();
                // Result rows are read using the metadata column names as keys, so those names
                // must match the keys cmExecuteSQL produces.
                String valueColumnKey = segmentMeta.get("VALUE_COLUMN_NAME").toString();
                valueSetCodeMap = new HashMap<>();

                if (FlexCommonUtils.isNotEmpty(valueIdMapList)) {
                    for (LinkedHashMap<String, Object> row : valueIdMapList) {
                        // When two rows share a display value, the later row's id replaces the
                        // earlier one.
                        valueSetCodeMap.put(toString(row.get(valueColumnKey)), toString(row.get(idColumnKey)));
                    }
                }
                // The map is cached even when the query returned no rows.
                this.mFlexFieldValueSetCodeMap.put(valueSetCacheKey, valueSetCodeMap);
            }

            String resolvedValue = valueSetCodeMap.get(pDisplayValue);
            // A missing or null id falls back to the display value, so an unmatched value passes
            // through unchanged.
            return resolvedValue != null ? resolvedValue : pDisplayValue;
        }
        return pDisplayValue;
    }

    /**
     * Both parts are joined with "|", so "A|B" plus "C" and "A" plus "B|C" give the same key.
     */
    private String getMetadataCacheKey(String pFlexFieldName, String pLanguage) {
        return pFlexFieldName + "|" + pLanguage;
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal
    private String escapeSqlLiteral(String pValue) {
        // Null stays null, and String.format then writes it into the SQL as the text "null".
        return pValue != null ? pValue.replace("'", "''") : null;
    }

    /**
     * Unlike String.valueOf, this keeps null as null, so a null id is stored as null and the
     * lookup falls back to the display value.
     */
    private String toString(Object pValue) {
        return pValue != null ? pValue.toString() : null;
    }
}
