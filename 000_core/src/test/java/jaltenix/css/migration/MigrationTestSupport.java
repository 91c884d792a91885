/*
 * Shared builders for migration metadata, steps and contexts used by the migration tests, plus a
 * CSSEnvironment that answers fetchDataForSql from an in-memory H2 database in Oracle mode and
 * records events. Tests build action details, wrap them in levels, wrap levels in objects, and
 * build steps from object codes and record maps. A step then goes into an execution context, or
 * together with an object into a Groovy binding.
 */
package jaltenix.css.migration;

import jaltenix.css.core.environment.*;
import jaltenix.css.core.metadata.migration.*;
import jaltenix.css.core.metadata.pojo.*;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.groovy.MigrationGroovyBindingFactory;
import jaltenix.css.report.process.datafetching.*;
import jaltenix.css.report.process.input.ModuleEntity;

import java.io.Serializable;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Stream;

public final class MigrationTestSupport {

   /**
    * A detail pairs an optional CSV column header with a Groovy expression that gives its value.
    */
   public static ActionDetail detail(String pColumn, String pValue) {
      ActionDetail detail = new ActionDetail();
      detail.setCsvColumnName(pColumn);
      detail.setValue(pValue);
      return detail;
   }
   /**
    * Every level gets exactly one INSERT action holding all the given details; a null file name
    * makes a level that the CSV step test expects to write no file.
    */
   public static MigrationLevel level(String pFile, ActionDetail... pDetails) {
      LevelAction action = new LevelAction();
      action.setActions(List.of("INSERT"));
      action.setActionDetails(List.of(pDetails));
      MigrationLevel level = new MigrationLevel();
      level.setCsvFileName(pFile);
      level.setLevelActions(List.of(action));
      return level;
   }
   /**
    * The code is also used as the name; steps refer to objects by this code.
    */
   public static MigrationObject object(String pCode, String pType, MigrationLevel... pLevels) {
      MigrationObject object = new MigrationObject();
      object.setCode(pCode);
      object.setName(pCode);
      object.setMigrationType(pType);
      object.setMigrationLevels(List.of(pLevels));
      return object;
   }
   /**
    * Each map becomes one record, in the given order; passing no maps gives a step without
    * records.
    */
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
      // A null root gives a null root path, as the browser step test uses; the empty map and null
      // fill the other constructor arguments.
      return new MigrationExecutionContext(pRoot == null ? null : pRoot.toString(), Map.of(), null, List.of(pSteps));
   }
   public static MigrationGroovyBinding binding(MigrationStep pStep, MigrationObject pObject) {
      // Builds a binding with no metadata cache, no execution context and no environment.
      return new MigrationGroovyBindingFactory<>(null, null).createBinding(pStep, pObject, null);
   }

   /** fetchDataForSql over an in-memory H2 database; the report methods are not used. */
   public static class H2Environment extends CSSEnvironment {
      /**
       * Events in the order they happen; package-private so the tests in this package read it
       * directly.
       */
      final List<String> mEvents = new ArrayList<>();

      public H2Environment() { super("h2", null); }
      public void cleanup() { mEvents.add("cleanup"); }
      public CSSEnvironmentTestResponse testConnection() { return null; }
      public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper) throws EnvironmentFetchingException {
         // Each call opens a new connection to the named in-memory database, and H2 by default
         // drops such a database when its last connection closes, so nothing persists between
         // calls. Oracle mode lets Oracle-style SQL such as FROM DUAL run.
         try (Connection con = DriverManager.getConnection("jdbc:h2:mem:migration;MODE=Oracle");
              ResultSet rs = con.createStatement().executeQuery(pSql)) {
            List<T> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
               // LinkedHashMap keeps the column order, and labels are used as keys, so an alias
               // such as V becomes the key.
               Map<String, Object> row = new LinkedHashMap<>();
               for (int i = 1; i <= md.getColumnCount(); i++) {
                  row.put(md.getColumnLabel(i), rs.getObject(i));
               }
               rows.add(pRowMapper.apply(row));
            }
            return rows;
         }
         catch (SQLException pE) {
            // SQL errors are wrapped in the exception type this method declares.
            throw new EnvironmentFetchingException(pE);
         }
      }
      /**
       * The report methods return null or false.
       */
      public List<ModuleEntity> getEntities(EntityType e, Map<String, String> t) { return null; }
      public Set<CSSListItem> getFieldListData(ModuleStep s, ModuleStepField f, Map<String, String> t) { return null; }
      public Set<CSSListItem> evalListData(List<CSSListDataSql> s) { return null; }
      public boolean checkConditionExists(SQLCheckExistsConditionConfig c) { return false; }
      public String getLanguageDisplayName(String l) { return null; }
      public Map<String, Serializable> getTranslationData(SqlTranslationProcessConfig s, Map<String, String> t) { return null; }
      public Integer getTotalCount(ModuleStepFetchContext c) { return null; }
      public Stream<DataRecord> getData(ModuleStepFetchContext c) { return null; }
      public DateParseResponse getMillisecondsFromDateTimeField(DataRecord.DataRecordField f) { return null; }
   }
}
