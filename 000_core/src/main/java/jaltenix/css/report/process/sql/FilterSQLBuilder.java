package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.pojo.ModuleStepField;

import java.util.Collections;

/** The distinct values of one field of a module step, in a column named by the field's code. */
public class FilterSQLBuilder extends AbstractSQLBuilder {
   private final ModuleStep mModuleStep;
   private final ModuleStepField mField;

   public FilterSQLBuilder(ModuleStep pModuleStep, ModuleStepField pField, CSSDataSource pDataSource) {
      super(pDataSource);
      mModuleStep = pModuleStep;
      mField = pField;
   }

   @Override
   protected String buildSQL() {
      // An unavailable field still yields its column, selected as NULL, so the result always has
      // this one column.
      String select = isFieldAvailable(mField) ? mField.getSelectSql() : "NULL";
      // Only the step's own where clause applies; the fetch context's filters are not used here.
      return "SELECT DISTINCT " + select + " AS " + quoteIdentifier(mField.getCode())
         + " FROM " + mModuleStep.getBaseSql() + where(Collections.singletonList(mModuleStep.getWhereClause()));
   }
}
