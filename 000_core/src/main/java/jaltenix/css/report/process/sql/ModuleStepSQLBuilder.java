/*
 * Builds the SELECT for a module step's rows: one expression per field, in field order, each
 * aliased by its quoted code, followed by getFromWhere, which the count builder reuses.
 * getFieldSelect picks each expression in order of priority. A field whose check-exists condition
 * fails gets NULL. Otherwise a field with an application-specific type takes the mapper's result,
 * when a mapper is set. Otherwise a DATE field takes the adapter's date-as-text form, and any
 * other field takes its own select SQL.
 */
package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.sql.adapter.OracleSQLAdapter;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * The rows of a module step: each field's select expression AS its code, from the step's base SQL
 * under its where clause and the fetch context's filters.
 */
public class ModuleStepSQLBuilder extends AbstractSQLBuilder {
   protected final OracleSQLAdapter mSQLAdapter;
   protected final ModuleStepFetchContext mFetchContext;
   /**
    * Stays null unless withApplicationSpecificSelectSqlMapper is called, and then
    * application-specific fields fall through to the DATE and plain cases.
    */
   private BiFunction<ModuleStepField, Map<String, String>, String> mApplicationSpecificSelectSqlMapper;

   public ModuleStepSQLBuilder(OracleSQLAdapter pSQLAdapter, ModuleStepFetchContext pFetchContext, CSSDataSource pDataSource) {
      super(pDataSource);
      mSQLAdapter = pSQLAdapter;
      mFetchContext = pFetchContext;
   }

   /** Gives the select expression of fields with an application-specific type; null selects NULL. */
   public ModuleStepSQLBuilder withApplicationSpecificSelectSqlMapper(BiFunction<ModuleStepField, Map<String, String>, String> pMapper) {
      mApplicationSpecificSelectSqlMapper = pMapper;
      return this;
   }

   @Override
   protected String buildSQL() {
      String select = mFetchContext.getBaseModuleStep().getFields().stream()
         .map(field -> getFieldSelect(field) + " AS " + quoteIdentifier(field.getCode()))
         .collect(Collectors.joining(", "));
      return "SELECT " + select + getFromWhere();
   }

   private String getFieldSelect(ModuleStepField pField) {
      String select = pField.getSelectSql();
      if (!isFieldAvailable(pField)) {
         select = null;
      }
      else if (FlexCommonUtils.isNotEmpty(pField.getApplicationSpecificType()) && mApplicationSpecificSelectSqlMapper != null) {
         // The mapper receives this builder's replacement tokens, so the expression it returns can
         // use them; a null result is selected as NULL.
         select = mApplicationSpecificSelectSqlMapper.apply(pField, mReplacementTokens);
      }
      else if ("DATE".equalsIgnoreCase(pField.getDataType()) && select != null) {
         select = mSQLAdapter.getDateTimeAsText(select);
      }
      // Any null left here, for example from a field with no select SQL, becomes the literal NULL,
      // so the column and its alias are still present.
      return orNull(select);
   }

   /** " FROM base WHERE ..." with the step's where clause and a condition per filtered field. */
   protected String getFromWhere() {
      ModuleStep step = mFetchContext.getBaseModuleStep();
      List<String> conditions = new ArrayList<>();
      conditions.add(step.getWhereClause());
      if (mFetchContext.getFilters() != null) {
         for (ModuleStepField field : step.getFields()) {
            List<String> values = mFetchContext.getFilters().get(field.getCode());
            // Only fields that have both a filter entry and select SQL add a condition. For
            // example, the filter STATUS to [A, B] adds the adapter's IN list over STATUS's select
            // expression, joined by AND with the step's where clause.
            if (values != null && field.getSelectSql() != null) {
               conditions.add(mSQLAdapter.getInList(field.getSelectSql(), values));
            }
         }
      }
      // Each condition is wrapped in parentheses and joined with AND, so an OR inside the where
      // clause cannot bind across the filters.
      return " FROM " + step.getBaseSql() + where(conditions);
   }
}
