package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds a SQL text from metadata; getSQLString replaces each :Name replacement token in it with
 * the token's value (a quoted SQL literal). Unknown tokens are left as they are.
 */
public abstract class AbstractSQLBuilder {
   /**
    * A token is a colon followed by an identifier, so ":1" never matches. The match is greedy, so
    * ":EntityIdX" looks up the whole name.
    */
   private static final Pattern TOKEN_PATTERN = Pattern.compile(":[A-Za-z_][A-Za-z0-9_]*");

   protected final CSSDataSource mDataSource;
   /**
    * Keys include the colon, e.g. ":EntityId", because they are matched against the full token
    * text.
    */
   protected Map<String, String> mReplacementTokens = new HashMap<>();

   protected AbstractSQLBuilder(CSSDataSource pDataSource) {
      mDataSource = pDataSource;
   }

   public AbstractSQLBuilder withReplacementTokens(Map<String, String> pReplacementTokens) {
      // Null resets the tokens to an empty map, so every token is left as written.
      mReplacementTokens = pReplacementTokens == null ? new HashMap<>() : pReplacementTokens;
      return this;
   }

   protected abstract String buildSQL();

   public String getSQLString() {
      Matcher matcher = TOKEN_PATTERN.matcher(buildSQL());
      StringBuilder sql = new StringBuilder();
      while (matcher.find()) {
         String value = mReplacementTokens.get(matcher.group());
         // quoteReplacement keeps $ and \ in values literal. Substitution is one pass, so tokens
         // inside a value are not replaced.
         matcher.appendReplacement(sql, Matcher.quoteReplacement(value != null ? value : matcher.group()));
      }
      matcher.appendTail(sql);
      return sql.toString();
   }

   /** A field whose check-exists condition fails is selected as NULL. */
   protected boolean isFieldAvailable(ModuleStepField pField) {
      // A field without a condition is always available; otherwise the data source decides on
      // every call.
      return pField.getCheckExistsCondition() == null || mDataSource.checkConditionExists(pField.getCheckExistsCondition());
   }

   protected static String quoteIdentifier(String pName) {
      // Embedded quotes are doubled: a"b becomes "a""b".
      return "\"" + pName.replace("\"", "\"\"") + "\"";
   }

   /** " WHERE c1 AND c2" over the non-empty conditions, or "" when there are none. */
   protected static String where(List<String> pConditions) {
      // Each condition is parenthesised so an OR inside one cannot leak past the AND: ["a OR b",
      // "c"] gives " WHERE (a OR b) AND (c)".
      List<String> conditions = pConditions.stream().filter(FlexCommonUtils::isNotEmpty).map(c -> "(" + c + ")").collect(Collectors.toList());
      return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
   }

   protected static String orNull(String pColumn) {
      // A missing column expression becomes the SQL literal NULL.
      return Objects.requireNonNullElse(pColumn, "NULL");
   }
}
