/*
 * Builds a SQL decode expression that renders a row's key flexfield segments as labelled lines,
 * with the segment layout chosen by the row's structure column. getSelectSql first runs one
 * metadata query through the injected fetch function and groups the segment rows by structure
 * instance number. getDecodeStatement then turns each group into a branch. Table-validated
 * segments are shown through a lookup subquery whose stored where clause is cleaned by
 * getSanitizedWhereClause; other segments show the raw column value.
 */
package jaltenix.css.oracle.cloud.applicationSpecific.keyflexfield;

import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.oracle.cloud.applicationSpecific.WhereClauseParsingUtil;
import jaltenix.css.oracle.cloud.environment.bi.FusionSQLEncoder;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

public class KeyFlexFieldSpecificTypeProcess {
    private static final FlexLogger LOG = FlexLogger.getLogger(KeyFlexFieldSpecificTypeProcess.class.getName());

    /**
     * Runs a SQL string and maps each result row with the given function. Its stream is cast to
     * KeyFlexFieldStructureSegment, so the mapper passed in must produce that type.
     */
    private final BiFunction<String, Function<Map<String, Object>, ? extends Serializable>, Stream<? extends Serializable>> mFetchDataForSqlFunction;
    /**
     * Only the ':Language' entry is read. Its value goes into the SQL unquoted and unescaped, so
     * it must already be a SQL literal or expression.
     */
    private final Map<String, String> mReplacementTokens;
    private final String mFlexFieldCode;
    /**
     * Table alias prefixed to segment column names in the generated expression; for example, alias
     * t and column SEGMENT1 give t.SEGMENT1.
     */
    private final String mAlias;
    /**
     * Column whose value selects the decode branch. It is also the decode default, so a row with
     * an unknown structure shows this value.
     */
    private final String mStructureColumn;
    
    public KeyFlexFieldSpecificTypeProcess(BiFunction<String, Function<Map<String, Object>, ? extends Serializable>, Stream<? extends Serializable>> pFetchDataForSqlFunction,
                                           String pFlexFieldCode, String pAlias, String pStructureColumn, Map<String,String> pReplacementTokens) {
        mFetchDataForSqlFunction = pFetchDataForSqlFunction;
        mFlexFieldCode = pFlexFieldCode;
        mAlias = pAlias;
        mStructureColumn = pStructureColumn;
        mReplacementTokens = pReplacementTokens;
    }

    public String getSelectSql() {
        String methodName = "getSelectSql";
        LOG.logFinestEntering(methodName);
        Map<String, List<KeyFlexFieldStructureSegment>> structureSegmentsMap = getStructureSegmentsMap();
        String selectSql = getDecodeStatement(structureSegmentsMap);
        CoreUtils.logFullMessageInChunks(methodName, String.format("[%s] KFF Select Sql: %s", mFlexFieldCode, selectSql), LOG::logFine);
        LOG.logFinestExiting(methodName, selectSql);
        return selectSql;
    }

    private Map<String, List<KeyFlexFieldStructureSegment>> getStructureSegmentsMap() {
        Map<String, List<KeyFlexFieldStructureSegment>> result = new HashMap<>();
        try {
            String sql = getKeyFlexFieldStructureSegmentSql();
            // The SQL passes through FusionSQLEncoder.convertSqlForBiParameter before it runs, and
            // each row becomes a KeyFlexFieldStructureSegment through its map constructor.
            Stream<KeyFlexFieldStructureSegment> segments = (Stream<KeyFlexFieldStructureSegment>) mFetchDataForSqlFunction.apply(FusionSQLEncoder.convertSqlForBiParameter(sql), KeyFlexFieldStructureSegment::new);

            if(segments != null) {
                // Within a group, segments keep query order, which is sequence-number order. The
                // HashMap gives no fixed order between structures, which only affects the order of
                // branches in the decode.
                segments.forEach(segment -> result
                        .computeIfAbsent(segment.getStructureInstanceNumber(), key -> new ArrayList<>())
                        .add(segment)
                );
            }

            // A null stream leaves the map empty, so the decode has no branches and simply returns
            // the structure column.
            return result;
        } catch (Exception e) {
            // Any failure, including the SQL fetch, is rethrown unchecked, so getSelectSql either
            // returns a full expression or throws.
            throw new FlexRuntimeException(e);
        }
    }

    private String getKeyFlexFieldStructureSegmentSql() {
        // Outer joins on the value set tables keep segments that have no value set. Their
        // validation type comes back null, so they take the plain branch in getDecodeStatement.
        // The zero fill flag becomes Yes or No, with null read as No.
        return String.format("""
                SELECT fksi.structure_instance_number
                    ,      fkseg.column_name
                    ,      fksegt.prompt
                    ,      fvvte.value_column_name
                    ,      fvvte.from_clause
                    ,      fvvte.where_clause
                    ,      fvvte.id_column_name
                    ,      fvvte.description_column_name
                    ,      fvvs.validation_type
                    ,      fvvs.maximum_length
                    ,      decode(fvvs.zero_fill_flag,'Y','Yes','N','No',null,'No',fvvs.zero_fill_flag) zero_fill_flag
                    ,      fvvs.value_set_code
                FROM   fnd_vs_value_sets      fvvs
                    ,      fnd_vs_vt_table_ext   fvvte
                    ,      fnd_kf_segment_instances  fksegi
                    ,      fnd_kf_segments_tl        fksegt
                    ,      fnd_kf_segments_b         fkseg
                    ,      fnd_kf_str_instances_b     fksi
                    ,      fnd_kf_structures_b       fks
                WHERE  fks.key_flexfield_code = '%s'
                    AND    fksi.structure_id = fks.structure_id
                    AND    fkseg.structure_id = fks.structure_id
                    AND    fkseg.enabled_flag = 'Y'
                    AND    fksegt.structure_id = fkseg.structure_id
                    AND    fksegt.segment_code = fkseg.segment_code
                    AND    fksegt.language = %s
                    AND    fksegi.structure_instance_id = fksi.structure_instance_id
                    AND    fksegi.segment_code = fkseg.segment_code
                    AND    fvvs.value_set_id(+) = fksegi.value_set_id
                    AND    fvvte.value_set_id(+) = fvvs.value_set_id
                    ORDER BY fksi.structure_instance_number, fkseg.sequence_number
                """, CoreUtils.escapeSqlParameter(mFlexFieldCode), mReplacementTokens.get(":Language")
        );
    }

    private String getDecodeStatement(Map<String, List<KeyFlexFieldStructureSegment>> pStructureSegmentsMap) {
        String methodName = "getDecodeStatement";
        LOG.logFinestEntering(methodName, pStructureSegmentsMap);
        // Example: structure column s, alias t, and structure 101 with non-table segments Company
        // on SEGMENT1 and Account on SEGMENT2 give decode(s, '101', 'Company: ' || t.SEGMENT1 ||
        // chr(10) || 'Account: ' || t.SEGMENT2, s).
        StringBuilder sb = new StringBuilder(String.format("decode(%s", mStructureColumn));
        for(Map.Entry<String, List<KeyFlexFieldStructureSegment>> structure : pStructureSegmentsMap.entrySet()) {
            sb.append(", ");
            sb.append(String.format("'%s'", CoreUtils.escapeSqlParameter(structure.getKey())));
            sb.append(", ");

            for(int segmentIndex = 0; segmentIndex < structure.getValue().size(); segmentIndex++) {
                // chr(10) is a line feed, so each segment shows on its own line. Every group has
                // at least one segment, because a group is only created when a row is added to it.
                if(segmentIndex > 0) {
                    sb.append(" || ");
                    sb.append("chr(10)");
                    sb.append(" || ");
                }
                KeyFlexFieldStructureSegment segment = structure.getValue().get(segmentIndex);

                if(Objects.equals("TABLE", segment.getValidationType())) {
                    sb.append(getTableValidatedContextStatement(segment));
                } else {
                    sb.append(String.format("'%s: ' || %s.%s", CoreUtils.escapeSqlParameter(segment.getPrompt()), mAlias, segment.getColumnName()));
                }
            }
        }
        sb.append(String.format(", %s)", mStructureColumn));
        LOG.logFinestExiting(methodName, sb.toString());
        return sb.toString();
    }

    private String getTableValidatedContextStatement(KeyFlexFieldStructureSegment pStructureSegment) {
        // The subquery maps the row's stored id to the value set's display value. rownum = 1 keeps
        // the scalar subquery to one row if several match, and nvl falls back to the raw column
        // value when none match. The value, id and from-clause text are inserted as stored.
        String nvlStatement = String.format(
                "nvl((SELECT display_value FROM (SELECT %s display_value, %s id_value FROM %s WHERE %s) WHERE id_value = %s.%s AND rownum = 1), %s.%s)",
                pStructureSegment.getValueColumnName(),
                pStructureSegment.getIdColumnName(),
                pStructureSegment.getFromClause(),
                getSanitizedWhereClause(pStructureSegment.getWhereClause()),
                mAlias,
                pStructureSegment.getColumnName(),
                mAlias,
                pStructureSegment.getColumnName()
        );

        return String.format("'%s: ' || %s", CoreUtils.escapeSqlParameter(pStructureSegment.getPrompt()), nvlStatement);
    }

    private String getSanitizedWhereClause(String pWhere) {
        if(FlexCommonUtils.isEmpty(pWhere)) {
            // An empty clause becomes an always-true condition so the generated WHERE stays valid.
            return "1 = 1";
        }

        String where = pWhere.trim();
        String uppercaseWhere = where.toUpperCase();

        // Checked on the trimmed text before any rewrite. A clause that starts with AND gets 1 = 1
        // in front so it can follow WHERE.
        if(uppercaseWhere.startsWith("AND")) {
            where = String.format("1 = 1 %s", where);
        }

        // Colons or question marks mark bind parameters and -- starts a comment; such clauses go
        // to WhereClauseParsingUtil to remove those parameterized parts.
        if (uppercaseWhere.contains(":") || uppercaseWhere.contains("?") || uppercaseWhere.contains("--")) {
            where = WhereClauseParsingUtil.removeParameterizedStatementsFromWhereClause(where);
        }

        // A leading WHERE keyword is cut (its five characters) because the lookup SQL supplies its
        // own.
        if(where.toLowerCase().trim().startsWith("where")) {
            where = where.substring(5).trim();
        }

        where = where.replace("USERENV('SESSIONID')", "(SELECT max(session_id) FROM fnd_sessions)");

        // Don't allow ORDER BY in where clause
        if(where.toLowerCase().trim().contains("order by")) {
            where = where.substring(0, where.toLowerCase().indexOf("order by")).trim();
            // Example: WHERE enabled = 'Y' ORDER BY name becomes enabled = 'Y'. A clause that is
            // only an ORDER BY is left empty and becomes 1 = 1.
            if(FlexCommonUtils.isEmpty(where)) {
                where = "1 = 1";
            }
        }


        // The result has no leading WHERE and no ORDER BY. USERENV('SESSIONID') was replaced, on
        // an exact-case match only, by the largest session id in fnd_sessions.
        return where;
    }
}
