/*
 * Wraps a list-of-values query in an outer SELECT that renames its id, value and context columns
 * to LIST_ID, LIST_VALUE and LIST_CONTEXT. The getters return those same names, so readers can
 * fetch the columns by them.
 */
package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.metadata.pojo.CSSListDataSql;

/** A list of values SQL with its id, value and context columns renamed to fixed names. */
public class ListDataSQLBuilder extends AbstractSQLBuilder {
   private final CSSListDataSql mListDataSql;

   public ListDataSQLBuilder(CSSListDataSql pListDataSql, CSSDataSource pDataSource) {
      super(pDataSource);
      mListDataSql = pListDataSql;
   }

   public String getIdName() {
      return "LIST_ID";
   }

   public String getValueName() {
      return "LIST_VALUE";
   }

   public String getContextName() {
      return "LIST_CONTEXT";
   }

   @Override
   protected String buildSQL() {
      // A null context column is selected as NULL. For example, id ID, value NAME and no context
      // give SELECT ID AS LIST_ID, NAME AS LIST_VALUE, NULL AS LIST_CONTEXT FROM (sql) q.
      return "SELECT " + mListDataSql.getIdColumn() + " AS " + getIdName()
         + ", " + mListDataSql.getValueColumn() + " AS " + getValueName()
         + ", " + orNull(mListDataSql.getContextColumn()) + " AS " + getContextName()
         + " FROM (" + mListDataSql.getSql() + ") q";
   }
}
