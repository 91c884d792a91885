/*
 * Turns an application-specific field into a SQL select expression. For EBS_DFF it formats
 * SEGMENTS_SQL and runs it through the caller's fetch function, with a mapper that turns each
 * enabled segment into one term. The terms are then joined in column_seq_num order. Any other type
 * returns the field's own select SQL.
 */
package jaltenix.css.oracle.ebs.applicationSpecific;

import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.css.core.metadata.tokens.MetadataTokenKey;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The select expression of an Oracle EBS application-specific field. An EBS descriptive flexfield
 * (EBS_DFF) gives one 'Prompt: ' || alias.COLUMN line per enabled segment, joined by newlines.
 */
public final class OracleEBSSpecificResolver {
   private static final FlexLogger LOG = FlexLogger.getLogger(OracleEBSSpecificResolver.class.getName());

   public static final String EBS_DFF = "EBS_DFF";

   /**
    * Placeholders in order: the language as a raw SQL expression (already quoted by the caller, or
    * NULL), then the application short name and flexfield name inside quotes. With no
    * fnd_languages match the translation uses USERENV('LANG'), and a missing form_left_prompt
    * falls back to end_user_column_name.
    */
   private static final String SEGMENTS_SQL = """
      SELECT u.application_column_name, NVL(t.form_left_prompt, u.end_user_column_name) AS prompt
        FROM fnd_descr_flex_column_usages u
        JOIN fnd_application a ON a.application_id = u.application_id
        JOIN fnd_descr_flex_col_usage_tl t ON t.application_id = u.application_id
         AND t.descriptive_flexfield_name = u.descriptive_flexfield_name
         AND t.descriptive_flex_context_code = u.descriptive_flex_context_code
         AND t.application_column_name = u.application_column_name
         AND t.language = NVL((SELECT l.language_code FROM fnd_languages l WHERE l.nls_language = %s), USERENV('LANG'))
       WHERE a.application_short_name = '%s'
         AND u.descriptive_flexfield_name = '%s'
         AND u.enabled_flag = 'Y'
       ORDER BY u.column_seq_num""";

   private OracleEBSSpecificResolver() {
   }

   public static String resolve(ModuleStepField pField,
                                BiFunction<String, Function<Map<String, Object>, ? extends Serializable>, Stream<? extends Serializable>> pFetch,
                                Map<String, String> pReplacementTokens) {
      String methodName = "resolve";
      if (!EBS_DFF.equals(pField.getApplicationSpecificType())) {
         // A null type also lands here; without select SQL, the literal NULL still gives a valid
         // expression.
         return pField.getSelectSql() != null ? pField.getSelectSql() : "NULL";
      }
      Map<String, String> parameters = pField.getApplicationSpecificParameters();
      String alias = parameters.get("ALIAS");
      // A missing token or token map becomes NULL, which matches no language row, so the session
      // language is used.
      String nlsLanguage = pReplacementTokens == null ? null : pReplacementTokens.get(MetadataTokenKey.NLS_LANGUAGE.getReplacementToken());
      String sql = SEGMENTS_SQL.formatted(nlsLanguage != null ? nlsLanguage : "NULL",
         CoreUtils.escapeSqlParameter(parameters.get("APPLICATION")), CoreUtils.escapeSqlParameter(parameters.get("FLEXFIELD_CODE")));
      List<String> lines;
      // For example, prompt Owner's name, alias h and column ATTRIBUTE1 give 'Owner''s name: ' ||
      // h.ATTRIBUTE1; try-with-resources closes the stream even if mapping fails.
      try (Stream<? extends Serializable> stream = pFetch.apply(sql, row -> "'" + CoreUtils.escapeSqlParameter(String.valueOf(row.get("PROMPT")))
         + ": ' || " + alias + "." + row.get("APPLICATION_COLUMN_NAME"))) {
         lines = stream.map(String.class::cast).toList();
      }
      // Two terms give A || CHR(10) || B; no enabled segments gives NULL rather than an empty
      // string.
      String result = lines.isEmpty() ? "NULL" : String.join(" || CHR(10) || ", lines);
      CoreUtils.logFullMessageInChunks(methodName, String.format("[%s] EBS DFF Select Sql: %s", pField.getCode(), result), LOG::logFine);
      return result;
   }
}
