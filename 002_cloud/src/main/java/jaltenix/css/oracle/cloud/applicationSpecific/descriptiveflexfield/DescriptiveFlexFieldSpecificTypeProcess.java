/*
 * Builds an Oracle SQL expression that renders a descriptive flexfield as one text block, with one
 * "prompt: value" line per visible segment. getSelectSql first runs the basic-info query through
 * the injected fetch function and returns null if that query yields no row. Otherwise
 * getSelectStatement fetches the segments grouped by context code and joins three parts with
 * chr(10): the global segments, the context name line, and a decode over the row's context column.
 * Table-validated segments become scalar subqueries against their value set's table, and each of
 * those where clauses is first reduced by getSanitizedWhereClause. The fetch function, the
 * replacement tokens and the table alias come from the caller and are shared by every query built
 * here.
 */
package jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield;

import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.oracle.cloud.applicationSpecific.WhereClauseParsingUtil;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

public class DescriptiveFlexFieldSpecificTypeProcess {

	private static final FlexLogger LOG = FlexLogger.getLogger(DescriptiveFlexFieldSpecificTypeProcess.class.getName());
	/**
	 * Takes a SQL string and a row mapper and returns the mapped rows as a stream; both metadata
	 * queries go through it.
	 */
	private final BiFunction<String,Function<Map<String, Object>, ? extends Serializable>,Stream<? extends Serializable>> mFetchDataForSqlFunction;
	/**
	 * The ":Language" value is spliced into the SQL without quotes, so it must already be a SQL
	 * literal or expression.
	 */
	private final Map<String,String> mReplacementTokens;
	private final String mApplication;
	private final String mDescriptiveFlexFieldCode;
	/**
	 * Table alias of the row being described; every generated column reference is prefixed with
	 * it.
	 */
	private final String mAlias;
	/**
	 * "CODE" or "MEANING" decides whether table-validated segments show the stored value or its
	 * description.
	 */
	private String mCodeOrMeaning;
	/**
	 * Inserted verbatim into an IN (...) list, so it must already be a comma-separated list of
	 * quoted context codes.
	 */
	private final String mSpecificContext;
	private final Boolean mIsTranslatable;
	/**
	 * For these value set codes, a fixed where clause replaces the fetched one before sanitizing;
	 * for example, a PER_FREQUENCY segment uses "WHERE lookup_type = 'FREQUENCY'" whatever its own
	 * clause says.
	 */
	private final Map<String, String> mValueSetCodeWhereClauses;
	
	public DescriptiveFlexFieldSpecificTypeProcess(
			BiFunction<String, Function<Map<String, Object>, ? extends Serializable>,Stream<? extends Serializable>> pFetchDataForSqlFunction,
			Map<String,String> pReplacementTokens,
			String pApplication,
			String pDescriptiveFlexFieldCode,
			String pAlias,
			String pSpecificContext, 
			String pIsTranslatable
	) {
		mValueSetCodeWhereClauses = Map.of(
				"PER_FREQUENCY", "WHERE lookup_type = 'FREQUENCY'" //$NON-NLS-1$
				,"ORA_HRX_US_SCHOOL_DISTRICT", "WHERE a.geography_type = 'SCHOOL_DISTRICT'" //$NON-NLS-1$
			);
		mFetchDataForSqlFunction = pFetchDataForSqlFunction;
		mReplacementTokens = pReplacementTokens;
		mApplication = pApplication;
		mDescriptiveFlexFieldCode = pDescriptiveFlexFieldCode;
		mAlias = pAlias;
		// An absent or empty token falls back to MEANING, so after construction this field is
		// never empty.
		mCodeOrMeaning = pReplacementTokens.get(":CSS_APPLICATION_SPECIFIC_DFF_CODE_OR_MEANING");
		if (FlexCommonUtils.isEmpty(mCodeOrMeaning))
			mCodeOrMeaning = "MEANING";
		mSpecificContext = pSpecificContext;
		// parseBoolean gives false for null or for any text other than "true" in any case, so a
		// missing flag leaves the translatable filter off.
		mIsTranslatable = Boolean.parseBoolean(pIsTranslatable);
	}

	/**
	 * Returns null when no enabled flexfield matches the application short name and code;
	 * otherwise returns the built expression, which is an empty string when nothing is visible.
	 */
	public String getSelectSql()
	{
		String methodName = "getSelectSql";
		LOG.logFinestEntering(methodName);
		String result = null;
		DescriptiveFlexFieldBasicInfo basicInfo = fetchBasicFlexFieldInfo();
		if (basicInfo == null) {
			LOG.logFine(methodName, "{0} DFF Select Sql: null", new Object[] { mDescriptiveFlexFieldCode }); //$NON-NLS-1$
			LOG.logFinestExiting(methodName);
			return result;
		}
		else {
			result = getSelectStatement (basicInfo);
			CoreUtils.logFullMessageInChunks(methodName, String.format("[%s] DFF Select Sql: %s", mDescriptiveFlexFieldCode, result), LOG::logFine);
			
			LOG.logFinestExiting(methodName, result);
			return result;
		}
	}
		
	/**
	 * Appends up to three parts in order: the global segments, the context name line, and the
	 * per-context decode. A part gets a " || chr(10) || " separator only if the builder already
	 * holds text, so the expression never starts with a separator. Example: one global segment
	 * plus one context gives "'Code: ' || t.ATTRIBUTE1 || chr(10) || decode(t.CTX ,'A', ..., '')".
	 */
	private String getSelectStatement(DescriptiveFlexFieldBasicInfo pFlexFieldInfo) {
		StringBuilder sb = new StringBuilder();
				
		Map<String,List<DescriptiveFlexFieldContextSegment>> contextDetails = fetchContextDetailsMap(pFlexFieldInfo.getApplicationId());
		
		// Global segments apply to every row, so they are emitted outside the decode. They also
		// stay in the map, so the decode below gets a branch keyed 'Global Data Elements' as well.
		if (contextDetails.containsKey("Global Data Elements"))		//$NON-NLS-1$
			sb.append(getSelectSqlForContextSegments(contextDetails.get("Global Data Elements"))); //$NON-NLS-1$
		
		if (FlexCommonUtils.areEqual("Y", pFlexFieldInfo.getIsContextVisible()) ) { //$NON-NLS-1$
			if (FlexCommonUtils.isNotEmpty(sb.toString()))  //$NON-NLS-1$
				sb.append(" || chr(10) || "); //$NON-NLS-1$
			
			// Looks up the translated name of the row's context code in the ":Language" language;
			// nvl falls back to the raw code when no translation row exists.
			sb.append( 
				String.format("'%s: ' || nvl((SELECT name FROM fnd_df_contexts_tl WHERE application_id = %s AND descriptive_flexfield_code = '%s' AND context_code = %s.%s AND language = %s), %s.%s)"  //$NON-NLS-1$
					, CoreUtils.escapeSqlParameter(pFlexFieldInfo.getContextPrompt())
					,pFlexFieldInfo.getApplicationId()
					,CoreUtils.escapeSqlParameter(mDescriptiveFlexFieldCode)
					,mAlias
					,pFlexFieldInfo.getContextDbColumn()
					,mReplacementTokens.get(":Language") //$NON-NLS-1$
					,mAlias
					,pFlexFieldInfo.getContextDbColumn()
				)
			);
		}
		// contextDetails is a HashMap, so the decode branches follow hash order rather than the
		// SQL ORDER BY; only the segment order inside each context is kept.
		if (FlexCommonUtils.isNotEmpty(contextDetails)) {
			if (FlexCommonUtils.isNotEmpty(sb.toString()))  //$NON-NLS-1$
				sb.append(" || chr(10) || "); //$NON-NLS-1$
			
			// decode compares the row's context column with each context code; a row that matches
			// none gets the trailing default ''.
			sb.append(String.format("decode(%s.%s ", mAlias, pFlexFieldInfo.getContextDbColumn())); //$NON-NLS-1$
			
			// A context whose segments are all hidden selects an empty value.
			for (Map.Entry<String, List<DescriptiveFlexFieldContextSegment>> context : contextDetails.entrySet()) {
				String contextSelect = getSelectSqlForContextSegments(context.getValue());
				sb.append(
					String.format(",'%s', %s" //$NON-NLS-1$
						, CoreUtils.escapeSqlParameter(context.getKey())
						, FlexCommonUtils.isNotEmpty(contextSelect) ? contextSelect : "''" //$NON-NLS-1$
					)
				);
			}
			
			sb.append(", '')"); //$NON-NLS-1$
		}
		
		return sb.toString();
	}
	
		
	/**
	 * Skips hidden segments ("N"), builds lookup subqueries for TABLE-validated segments, and
	 * renders every other segment directly. The pieces are joined by chr(10) so each segment sits
	 * on its own line; a null or empty list gives "".
	 */
	private String getSelectSqlForContextSegments(List<DescriptiveFlexFieldContextSegment> pContextSegments) {
		List<String> contextSelectStatements = new ArrayList<String>();
		if (FlexCommonUtils.isNotEmpty(pContextSegments)) {
			for (DescriptiveFlexFieldContextSegment segment : pContextSegments) {
				if (FlexCommonUtils.areEqual("N", segment.getIsVisible()) ) //$NON-NLS-1$
					continue;
						
				if (FlexCommonUtils.areEqual("TABLE", segment.getValidationType()))	//$NON-NLS-1$
					contextSelectStatements.add(getTableValidatedContextStatement(segment));
				else
					contextSelectStatements.add(getDefaultContextSelectStatement(segment));
			}
		}
		
		return String.join(" || chr(10) || ", contextSelectStatements); //$NON-NLS-1$
	}
	
	/**
	 * Three cases, checked in this order. Zero-filled values are left-padded with '0' to the value
	 * set's maximum length, and the prompt gets " *". DATE values stored as 'YYYY-MM-DD' text are
	 * reformatted as DD-MON-YYYY. Anything else is the raw column. The zero-fill case wins even
	 * for DATE segments.
	 */
	private String getDefaultContextSelectStatement(DescriptiveFlexFieldContextSegment segment) {
		String columnName = segment.getColumnName();
		String prompt = segment.getPrompt();
		String result;
		if (FlexCommonUtils.areEqual("Yes", segment.getZeroFillFlag())) //$NON-NLS-1$
			result = String.format("'%s *: ' || lpad(%s.%s, '%s', '0')", //$NON-NLS-1$
				CoreUtils.escapeSqlParameter(prompt),
				mAlias,
				columnName,
				segment.getMaximumLength()
			);
		else if (FlexCommonUtils.areEqual("DATE", segment.getValueDataType())) { //$NON-NLS-1$
			// Defaults to AMERICAN. Enclosing single quotes are stripped because the value is
			// placed inside an already quoted NLS parameter; for example "'FRENCH'" yields
			// 'NLS_DATE_LANGUAGE=FRENCH'.
			String nlsLanguage = mReplacementTokens.get(":NLSLanguage");	//$NON-NLS-1$
			if (FlexCommonUtils.isEmpty(nlsLanguage))
				nlsLanguage = "AMERICAN"; //$NON-NLS-1$
			if (nlsLanguage.startsWith("'") && nlsLanguage.endsWith("'"))	//$NON-NLS-1$ //$NON-NLS-2$
				nlsLanguage = nlsLanguage.substring(1, nlsLanguage.length() -1);
			result = String.format(
					"'%s: ' || to_char(to_date(%s.%s, 'YYYY-MM-DD'),'DD-MON-YYYY','NLS_DATE_LANGUAGE=%s')",	//$NON-NLS-1$
					CoreUtils.escapeSqlParameter(prompt),
					mAlias,
					columnName,
					CoreUtils.escapeSqlParameter(nlsLanguage)
			);
		}
		else
			result = String.format("'%s: ' || %s.%s", //$NON-NLS-1$
					CoreUtils.escapeSqlParameter(prompt),
					mAlias,
					columnName
			);
		
		return result;
	}

	/**
	 * Builds "'Prompt: ' || nvl((SELECT col FROM tbl WHERE (cond) AND to_char(key) = alias.column
	 * AND rownum = 1), alias.column)", so an unmatched lookup shows the stored value. The lookup
	 * is used only when the value set has an id column, or when MEANING is wanted and a
	 * description column differs from the value column; otherwise the default render is used.
	 */
	private String getTableValidatedContextStatement(DescriptiveFlexFieldContextSegment pContextSegment)
	{
		StringBuilder result = new StringBuilder();
		String parameterColumn = ""; //$NON-NLS-1$
		boolean isMeaning = FlexCommonUtils.areEqual("MEANING", mCodeOrMeaning); //$NON-NLS-1$
		// Example: with no id column, and a description column equal to the value column, this is
		// false and the segment is rendered plainly.
		boolean isTranslationNeeded = FlexCommonUtils.isNotEmpty(pContextSegment.getIdColumnName()) ||
				(
						FlexCommonUtils.isNotEmpty(pContextSegment.getDescriptionColumnName()) && isMeaning &&
						FlexCommonUtils.areNotEqual(pContextSegment.getDescriptionColumnName()
								, pContextSegment.getValueColumnName())
				);
		
		if (isTranslationNeeded) {
			String selectColumn;
			
			// With CODE the value column is shown even when an id column forced the lookup, so
			// stored ids are displayed as their codes.
			if (FlexCommonUtils.areEqual("CODE", mCodeOrMeaning)) { //$NON-NLS-1$
				selectColumn = pContextSegment.getValueColumnName();
			} else if (FlexCommonUtils.isNotEmpty(pContextSegment.getDescriptionColumnName())) {	
				selectColumn = String.format("nvl(%s, %s)" //$NON-NLS-1$
					,pContextSegment.getDescriptionColumnName()
					,pContextSegment.getValueColumnName()
				);
			} else {
				selectColumn = pContextSegment.getValueColumnName();
			}
			// The key compared with the stored segment value is the id column when there is one,
			// otherwise the value column.
			if (FlexCommonUtils.isNotEmpty(pContextSegment.getIdColumnName())) {	
				parameterColumn = pContextSegment.getIdColumnName();
			} else {
				parameterColumn = pContextSegment.getValueColumnName();
			}
			result.append(
					String.format("'%s: ' || nvl((SELECT " //$NON-NLS-1$
							, CoreUtils.escapeSqlParameter(pContextSegment.getPrompt())
					)
			);
			
			if (FlexCommonUtils.areEqual("Yes", pContextSegment.getZeroFillFlag())) { //$NON-NLS-1$
				result.append(String.format("lpad(%s, %s, '0')" //$NON-NLS-1$
								, selectColumn
								,pContextSegment.getMaximumLength()
				));
			} else {
				result.append(String.format("to_char(%s)" //$NON-NLS-1$
						,selectColumn
			));
			}
			
			// Looks up the override map before the segment's own where clause, then sanitizes
			// whichever clause wins.
			result.append(
				String.format("FROM %s WHERE (%s)", //$NON-NLS-1$ 
						pContextSegment.getFromClause(),
						getSanitizedWhereClause(
							mValueSetCodeWhereClauses.getOrDefault(
									pContextSegment.getValueSetCode(), 
									pContextSegment.getWhereClause()
								)
				)));
			
			// A ROWID key is compared through rowidtochar so that both sides of the comparison are
			// text.
			if (FlexCommonUtils.areEqual("ROWID", parameterColumn)) {	 //$NON-NLS-1$
				result.append(
					String.format(" AND rowidtochar(%s) = %s.%s" //$NON-NLS-1$
							,parameterColumn
							,mAlias
							,pContextSegment.getColumnName()
				));
			} else {
				result.append(
				String.format(" AND to_char(%s) = %s.%s" //$NON-NLS-1$
						,parameterColumn
						,mAlias
						,pContextSegment.getColumnName()
				));
			}
			// rownum = 1 keeps the scalar subquery to at most one row, so duplicate keys in the
			// lookup table cannot raise Oracle's single-row subquery error.
			result.append(
				String.format(" AND rownum = 1), %s.%s)", mAlias, pContextSegment.getColumnName())
			);
		}
		else
			result.append(getDefaultContextSelectStatement(pContextSegment));
		
		return result.toString();
	}

	/**
	 * Turns a value-set where clause into a bare condition for "WHERE (...)". An empty clause
	 * becomes "1 = 1", and a leading AND gets a "1 = 1 " prefix. $FLEX$ and
	 * $PROFILES.GL_SET_OF_BKS_ID references become placeholder binds. Text containing ':', '?' or
	 * '--' goes through the parameter-stripping helper. A leading "where" is dropped, an
	 * exact-case USERENV('SESSIONID') becomes a session subquery, and everything from the first
	 * "order by" is cut off.
	 */
	private String getSanitizedWhereClause(String pWhere) {
			if (FlexCommonUtils.isEmpty(pWhere))
				return "1 = 1"; //$NON-NLS-1$
			
			String where = pWhere.trim();
			String uppercaseWhere = where.toUpperCase();
			
			// uppercaseWhere is computed once from the trimmed input, so the later contains checks
			// test the original text, not the edited one.
			if (uppercaseWhere.startsWith("AND"))	//$NON-NLS-1$
				where = String.format("1 = 1 %s", where); //$NON-NLS-1$
			
			/* 
			 * DFF specific sanitization: $FLEX$ and $PROFILES.GL_SET_OF_BKS_ID references in the where clause
			 * are replaced with invalid bind parameter placeholders.
			 */
			if (uppercaseWhere.contains("$FLEX$")) //$NON-NLS-1$
				where = where.replaceAll("(?i)\\$flex\\$", ":CSS_INVALID_BIND_PARAM_FLEX"); //$NON-NLS-1$ //$NON-NLS-2$
			if (uppercaseWhere.contains("$PROFILES.GL_SET_OF_BKS_ID")) //$NON-NLS-1$
				where = where.replaceAll("(?i)\\$PROFILES.GL_SET_OF_BKS_ID", ":CSS_INVALID_BIND_PARAM_PROFILES"); //$NON-NLS-1$ //$NON-NLS-2$
			// The placeholders inserted above contain ':', so any clause that had those references
			// reaches this helper.
			if (where.contains(":") || where.contains("?") || where.contains("--")) //$NON-NLS-1$ //$NON-NLS-2$
				where = WhereClauseParsingUtil.removeParameterizedStatementsFromWhereClause(where);
			
			// substring(5) removes the five letters of "where"; for example, "WHERE enabled_flag =
			// 'Y'" becomes "enabled_flag = 'Y'".
			if (where.toLowerCase().trim().startsWith("where"))	//$NON-NLS-1$
				where = where.substring(5).trim();
			where = where.replace("USERENV('SESSIONID')", "(SELECT max(session_id) FROM fnd_sessions)"); //$NON-NLS-1$ //$NON-NLS-2$
			// For example, "status = 'A' ORDER BY name" becomes "status = 'A'", and a clause that
			// was only an ORDER BY becomes "1 = 1".
			if (where.toLowerCase().trim().contains("order by")) { //$NON-NLS-1$
				where = where.substring(0, where.toLowerCase().indexOf("order by")).trim(); //$NON-NLS-1$
				if (FlexCommonUtils.isEmpty(where))
					where = "1 = 1"; //$NON-NLS-1$
			}
			
			return where;
		}
	
	/**
	 * Uses only the first row the query returns and gives null when there is none.
	 */
	private DescriptiveFlexFieldBasicInfo fetchBasicFlexFieldInfo()
	{
		String basicFlexFieldInfoSQL = getBasicDFFInfoSql();
		List<DescriptiveFlexFieldBasicInfo> basicFlexFieldInfo = (List<DescriptiveFlexFieldBasicInfo>) mFetchDataForSqlFunction.apply(basicFlexFieldInfoSQL, DescriptiveFlexFieldBasicInfo::new).toList();
		return FlexCommonUtils.isNotEmpty(basicFlexFieldInfo) ? basicFlexFieldInfo.get(0) : null;
	}
	
	/**
	 * Groups segments by context code with computeIfAbsent, keeping query order inside each list;
	 * a null stream gives an empty map.
	 */
	private Map<String,List<DescriptiveFlexFieldContextSegment>> fetchContextDetailsMap(String pApplicationId)
	{
		Map<String,List<DescriptiveFlexFieldContextSegment>> result = new HashMap<>();
		Stream<DescriptiveFlexFieldContextSegment> segments = (Stream<DescriptiveFlexFieldContextSegment>) mFetchDataForSqlFunction.apply(getContextDetailsSql(pApplicationId), DescriptiveFlexFieldContextSegment::new);
		if (segments != null)
			segments.forEach(segment -> result.computeIfAbsent(segment.getContextCode(), key -> new ArrayList<>()).add(segment));
		
		return result;
	}

	/**
	 * The application short name and flexfield code are escaped and quoted. The context prompt
	 * comes from the US-language row, or 'XXX' if there is none. is_context_visible is 'N' for a
	 * hidden context segment and otherwise its enabled flag. The EXISTS clause requires at least
	 * one enabled segment.
	 */
	private String getBasicDFFInfoSql() {
		return String.format(
			"SELECT fdf.deployment_status\n" //$NON-NLS-1$
			+ ",      fdf.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ ",      fdf.delimiter\n" //$NON-NLS-1$
			+ ",      fa.application_short_name\n" //$NON-NLS-1$
			+ ",      fa.application_id\n" //$NON-NLS-1$
			+ ",      nvl(fdst.prompt,'XXX') context_prompt\n" //$NON-NLS-1$
			+ ",      (SELECT decode(fds.display_type, 'HIDDEN', 'N', 'Hidden', 'N', fds.enabled_flag)\n" //$NON-NLS-1$
			+ "        FROM   fnd_df_segments_b  fds\n" //$NON-NLS-1$
			+ "        WHERE  fds.application_id = fdf.application_id\n" //$NON-NLS-1$
			+ "        AND    fds.descriptive_flexfield_code = fdf.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "        AND    fds.context_code = 'Context Data Element'\n" //$NON-NLS-1$
			+ "        AND    fds.segment_code = 'Context Segment')  is_context_visible\n" //$NON-NLS-1$
			+ ",      (SELECT fds.column_name\n" //$NON-NLS-1$
			+ "        FROM   fnd_df_segments_b  fds\n" //$NON-NLS-1$
			+ "        WHERE  fds.application_id = fdf.application_id\n" //$NON-NLS-1$
			+ "        AND    fds.descriptive_flexfield_code = fdf.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "        AND    fds.context_code = 'Context Data Element'\n" //$NON-NLS-1$
			+ "        AND    fds.segment_code = 'Context Segment')  context_db_column\n" //$NON-NLS-1$
			+ ",      decode((SELECT count(*)\n" //$NON-NLS-1$
			+ "               FROM   fnd_df_segments_b  fds\n" //$NON-NLS-1$
			+ "               ,      fnd_df_contexts_b  fdc\n" //$NON-NLS-1$
			+ "               WHERE  fdc.application_id = fdf.application_id\n" //$NON-NLS-1$
			+ "               AND    fdc.descriptive_flexfield_code = fdf.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "               AND    fdc.context_code NOT IN ('Global Data Elements','Context Data Element')\n" //$NON-NLS-1$
			+ "               AND    fds.application_id = fdc.application_id\n" //$NON-NLS-1$
			+ "               AND    fds.descriptive_flexfield_code = fdc.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "               AND    fds.context_code = fdc.context_code\n" //$NON-NLS-1$
			+ "               AND    fds.enabled_flag = 'Y'),0,'N','Y') has_context_segment\n" //$NON-NLS-1$
			+ "FROM   fnd_application fa\n" //$NON-NLS-1$
			+ ",      fnd_df_segments_tl    fdst\n" //$NON-NLS-1$
			+ ",      fnd_df_flexfields_b   fdf\n" //$NON-NLS-1$
			+ "WHERE  fa.application_short_name = '%s'\n" //$NON-NLS-1$
			+ "AND    fdf.application_id = fa.application_id\n" //$NON-NLS-1$
			+ "AND    fdf.descriptive_flexfield_code = '%s'\n" //$NON-NLS-1$
			+ "AND    fdst.application_id(+) = fdf.application_id\n" //$NON-NLS-1$
			+ "AND    fdst.descriptive_flexfield_code(+) = fdf.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "AND    fdst.context_code(+) = 'Context Data Element'\n" //$NON-NLS-1$
			+ "AND    fdst.language(+) = 'US'\n" //$NON-NLS-1$
			+ "AND EXISTS (SELECT 'y'\n" //$NON-NLS-1$
			+ "            FROM   fnd_df_segments_b  fds\n" //$NON-NLS-1$
			+ "            WHERE  fds.application_id = fdf.application_id\n" //$NON-NLS-1$
			+ "            AND    fds.descriptive_flexfield_code = fdf.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "            AND    fds.enabled_flag = 'Y')\n" //$NON-NLS-1$
			
		, CoreUtils.escapeSqlParameter(mApplication), CoreUtils.escapeSqlParameter(mDescriptiveFlexFieldCode));
	}

	/**
	 * Fetches the enabled segments outside 'Context Data Element', together with their value set
	 * table details, ordered by context code and sequence. The outer joins keep segments that have
	 * no value set. An optional context filter and translatable filter are appended as whole
	 * lines, or as empty lines when unused.
	 */
	private String getContextDetailsSql(String pApplicationId) {
		return String.format("SELECT fds.context_code\n" //$NON-NLS-1$
			+ ",      fds.column_name\n" //$NON-NLS-1$
			+ ",      decode(fds.display_type, 'HIDDEN', 'N', 'Hidden', 'N', 'Y') is_visible\n" //$NON-NLS-1$
			+ ",      fdst.prompt\n" //$NON-NLS-1$
			+ ",      fvvte.value_column_name\n" //$NON-NLS-1$
			+ ",      fvvte.from_clause\n" //$NON-NLS-1$
			+ ",      fvvte.where_clause\n" //$NON-NLS-1$
			+ ",      fvvte.id_column_name\n" //$NON-NLS-1$
			+ ",      fvvte.description_column_name\n" //$NON-NLS-1$
			+ ",      fvvs.validation_type\n" //$NON-NLS-1$
			+ ",      fvvs.maximum_length\n" //$NON-NLS-1$
			+ ",      decode(fvvs.zero_fill_flag,'Y','Yes','N','No',null,'No',fvvs.zero_fill_flag) zero_fill_flag\n" //$NON-NLS-1$
			+ ",      fvvs.value_set_code\n" //$NON-NLS-1$
			+ ",      fvvs.value_data_type\n" //$NON-NLS-1$
			+ ",      fds.uom_class\n" //$NON-NLS-1$
			+ "FROM   fnd_vs_value_sets      fvvs\n" //$NON-NLS-1$
			+ ",      fnd_vs_vt_table_ext   fvvte\n" //$NON-NLS-1$
			+ ",      fnd_df_contexts_b            fdc\n" //$NON-NLS-1$
			+ ",      fnd_df_segments_tl      fdst\n" //$NON-NLS-1$
			+ ",      fnd_df_segments_b      fds\n" //$NON-NLS-1$
			+ "WHERE  fds.application_id = %s\n" //$NON-NLS-1$
			+ "AND    fds.descriptive_flexfield_code = '%s'\n" //$NON-NLS-1$
			+ "AND    fds.context_Code != 'Context Data Element'\n" //$NON-NLS-1$
			+ "AND    fds.enabled_flag = 'Y'\n" //$NON-NLS-1$
			+ "AND    fdst.application_id = fds.application_id\n" //$NON-NLS-1$
			+ "AND    fdst.descriptive_flexfield_code = fds.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "AND    fdst.context_code = fds.context_code\n" //$NON-NLS-1$
			+ "AND    fdst.segment_code = fds.segment_code\n" //$NON-NLS-1$
			+ "AND    fdst.language = %s\n" //$NON-NLS-1$
			+ "AND    fdc.application_id(+) = fds.application_id\n" //$NON-NLS-1$
			+ "AND    fdc.descriptive_flexfield_code(+) = fds.descriptive_flexfield_code\n" //$NON-NLS-1$
			+ "AND    fdc.context_Code(+) = fds.context_Code\n" //$NON-NLS-1$
			+ "AND    fvvs.value_set_id(+) = fds.value_set_id\n" //$NON-NLS-1$
			+ "AND    fvvte.value_set_id(+) = fvvs.value_set_id\n" //$NON-NLS-1$
			+ "%s\n" //$NON-NLS-1$
			+ "%s\n" //$NON-NLS-1$
			+ "ORDER BY fds.context_code, fds.sequence_number\n"	 //$NON-NLS-1$
		, pApplicationId //1
		, CoreUtils.escapeSqlParameter(mDescriptiveFlexFieldCode) //2
		, mReplacementTokens.get(":Language") //$NON-NLS-1$ //3
		, 
			FlexCommonUtils.isNotEmpty(mSpecificContext) ? String.format("AND   fds.context_code IN (%s)", mSpecificContext) : "" // 4 //$NON-NLS-1$ //$NON-NLS-2$
		, 
			mIsTranslatable ? "AND   fdc.translatable_flag = 'Y'" : "" // 5 //$NON-NLS-1$ //$NON-NLS-2$
		); 
	}
}
