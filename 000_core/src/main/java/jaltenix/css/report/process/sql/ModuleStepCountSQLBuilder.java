/*
 * Counts a module step's rows using the same getFromWhere as the row query, with the step's where
 * clause and the fetch context's filters, and returns the number in a quoted COUNT column.
 */
package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.sql.adapter.OracleSQLAdapter;

/** The number of a module step's rows, in a column named COUNT. */
public class ModuleStepCountSQLBuilder extends ModuleStepSQLBuilder {
   public ModuleStepCountSQLBuilder(OracleSQLAdapter pSQLAdapter, ModuleStepFetchContext pFetchContext, CSSDataSource pDataSource) {
      super(pSQLAdapter, pFetchContext, pDataSource);
   }

   @Override
   protected String buildSQL() {
      return "SELECT COUNT(*) AS \"COUNT\"" + getFromWhere();
   }
}
