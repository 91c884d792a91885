package jaltenix.css.migration;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.LevelAction;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.pojo.*;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.groovy.MigrationGroovyBindingFactory;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.input.ModuleEntity;

import java.io.Serializable;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Stream;

/** Builders and an H2 (Oracle mode) environment for the migration tests. */
public final class MigrationTestSupport {

   public static ActionDetail detail(String pColumn, String pValue) {
      ActionDetail detail = new ActionDetail();
      detail.setCsvColumnName(pColumn);
      detail.setValue(pValue);
      return detail;
   }

   public static MigrationLevel level(String pFile, ActionDetail... pDetails) {
      LevelAction action = new LevelAction();
      action.setActions(List.of("INSERT"));
      action.setActionDetails(List.of(pDetails));
      MigrationLevel level = new MigrationLevel();
      level.setCsvFileName(pFile);
      level.setLevelActions(List.of(action));
      return level;
   }

   public static MigrationObject object(String pCode, String pType, MigrationLevel... pLevels) {
      MigrationObject object = new MigrationObject();
      object.setCode(pCode);
      object.setName(pCode);
      object.setMigrationType(pType);
      object.setMigrationLevels(List.of(pLevels));
      return object;
   }

   public static MigrationStep step(String pName, List<String> pCodes, Map<String, Object>... pRecords) {
      MigrationStep step = new MigrationStep();
      step.setName(pName);
      step.setMigrationObjectCodes(pCodes);
      for (Map<String, Object> values : pRecords) {
         MigrationStep.MigrationRecord record = new MigrationStep.MigrationRecord();
         record.setValues(values);
         step.getRecords().add(record);
      }
      return step;
   }

   public static MigrationExecutionContext context(Path pRoot, MigrationStep... pSteps) {
      return new MigrationExecutionContext(pRoot == null ? null : pRoot.toString(), Map.of(), null, List.of(pSteps));
   }

   public static MigrationGroovyBinding binding(MigrationStep pStep, MigrationObject pObject, H2Environment pEnv) {
      return new MigrationGroovyBindingFactory<H2Environment>(null, null).createBinding(pStep, pObject, pEnv);
   }

   /** Runs fetchDataForSql on an in-memory H2 database; the report methods are not used here. */
   public static class H2Environment extends CSSEnvironment {
      final List<String> mEvents = new ArrayList<>();

      public H2Environment() {
         super("h2", null);
      }

      @Override
      public void cleanup() {
         mEvents.add("cleanup");
      }

      @Override
      public CSSEnvironmentTestResponse testConnection() {
         return new CSSEnvironmentTestResponse(true, "ok");
      }

      @Override
      public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper) throws EnvironmentFetchingException {
         try (Connection con = DriverManager.getConnection("jdbc:h2:mem:migration;MODE=Oracle");
              ResultSet rs = con.createStatement().executeQuery(pSql)) {
            List<T> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
               Map<String, Object> row = new LinkedHashMap<>();
               for (int i = 1; i <= md.getColumnCount(); i++) {
                  row.put(md.getColumnLabel(i), rs.getObject(i));
               }
               rows.add(pRowMapper.apply(row));
            }
            return rows;
         }
         catch (SQLException pE) {
            throw new EnvironmentFetchingException(pE);
         }
      }

      public List<ModuleEntity> getEntities(EntityType pType, Map<String, String> pTokens) { throw new UnsupportedOperationException(); }
      public Set<CSSListItem> getFieldListData(ModuleStep pStep, ModuleStepField pField, Map<String, String> pTokens) { throw new UnsupportedOperationException(); }
      public Set<CSSListItem> evalListData(List<CSSListDataSql> pSqls) { throw new UnsupportedOperationException(); }
      public boolean checkConditionExists(SQLCheckExistsConditionConfig pConfig) { throw new UnsupportedOperationException(); }
      public String getLanguageDisplayName(String pLanguage) { throw new UnsupportedOperationException(); }
      public Map<String, Serializable> getTranslationData(SqlTranslationProcessConfig pSql, Map<String, String> pTokens) { throw new UnsupportedOperationException(); }
      public Integer getTotalCount(ModuleStepFetchContext pContext) { throw new UnsupportedOperationException(); }
      public Stream<DataRecord> getData(ModuleStepFetchContext pContext) { throw new UnsupportedOperationException(); }
      public DateParseResponse getMillisecondsFromDateTimeField(DataRecord.DataRecordField pField) { throw new UnsupportedOperationException(); }
   }
}
