/*
 * Wraps a translation query in an outer SELECT that renames its id and value columns to
 * TRANSLATION_ID and TRANSLATION_VALUE, the names the getters return.
 */
package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;

/** A translation SQL with its id and value columns renamed to fixed names. */
public class TranslationSQLBuilder extends AbstractSQLBuilder {
   private final SqlTranslationProcessConfig mConfig;

   public TranslationSQLBuilder(SqlTranslationProcessConfig pConfig, CSSDataSource pDataSource) {
      super(pDataSource);
      mConfig = pConfig;
   }

   public String getIdName() {
      return "TRANSLATION_ID";
   }

   public String getValueName() {
      return "TRANSLATION_VALUE";
   }

   @Override
   protected String buildSQL() {
      // For example, id CODE and value LABEL give SELECT CODE AS TRANSLATION_ID, LABEL AS
      // TRANSLATION_VALUE FROM (sql) q; tokens in the inner SQL are replaced later by
      // getSQLString.
      return "SELECT " + mConfig.getIdColumn() + " AS " + getIdName()
         + ", " + mConfig.getValueColumn() + " AS " + getValueName()
         + " FROM (" + mConfig.getSql() + ") q";
   }
}
