/*
 * Checks the Groovy functions that the Oracle Cloud migration binding offers for descriptive
 * flexfields. The first test evaluates the CLOUD_WORKERS_HCM action detail expressions against
 * RowsEnvironment, which answers each query from fixed rows, and checks that "Prompt: value" text
 * turns into the context code and attribute column values. The second runs against an
 * OracleCloudStandIn server seeded with extra SQL. It checks that ocBuildDFFValueMap followed by
 * ocGetDFFValue resolves values using the business unit and language passed to each call.
 */
package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.oracle.cloud.StandInSupport;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.metadata.OracleCloudMetadataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MigrationOracleCloudFunctionsTest {

   /** Answers each query from in-test rows, chosen by a table or column the query names. */
   static class RowsEnvironment extends OracleCloudEnvironment {
      /**
       * Keys are text the expected query contains. LinkedHashMap keeps insertion order, so when a
       * query contains several keys, the one put first supplies the rows.
       */
      final Map<String, List<Map<String, Object>>> mRows = new LinkedHashMap<>();

      RowsEnvironment() {
         super("test", new HashMap<>());
         mRows.put("fnd_languages", List.of(Map.of("LANGUAGE_CODE", "US", "NLS_LANGUAGE", "AMERICAN")));
         mRows.put("context_prompt", List.of(Map.of("CONTEXT_PROMPT", "Context Value")));
         // Segment rows for the person flexfield: the context segment, Hobby on ATTRIBUTE1, and
         // Application on ATTRIBUTE2, validated against the fnd_application table.
         mRows.put("fnd_vs_vt_table_ext", List.of(
               Map.of("PROMPT", "Context Value", "COLUMN_NAME", "ATTRIBUTE_CATEGORY"),
               Map.of("PROMPT", "Hobby", "COLUMN_NAME", "ATTRIBUTE1"),
               Map.of("PROMPT", "Application", "COLUMN_NAME", "ATTRIBUTE2", "VALUE_SET_CODE", "FND_APPLICATIONS",
                     "VALUE_COLUMN_NAME", "APPLICATION_SHORT_NAME", "ID_COLUMN_NAME", "APPLICATION_ID",
                     "FROM_CLAUSE", "fnd_application", "WHERE_CLAUSE", "WHERE application_id > 0")));
         // Translates the context name United States to the code US.
         mRows.put("fnd_df_contexts_tl", List.of(Map.of("NAME", "United States", "CONTEXT_CODE", "US")));
         // The Application lookup maps short name PER to id 800. The id is an Integer here, but
         // the test expects the string "800" back.
         mRows.put("FROM fnd_application", List.of(Map.of("APPLICATION_SHORT_NAME", "PER", "APPLICATION_ID", 800)));
      }

      @Override
      public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper) {
         // A query matching no key throws NoSuchElementException, so an unexpected query fails the
         // test instead of returning no rows.
         return mRows.entrySet().stream().filter(e -> pSql.contains(e.getKey())).findFirst().orElseThrow()
               .getValue().stream().map(pRowMapper).toList();
      }
   }

   /**
    * Built once from the shipped metadata and shared by both tests.
    */
   private static final MetadataCache CACHE = new MetadataCache(new OracleCloudMetadataSource());

   private static MigrationGroovyBinding binding(MigrationObject pWorkers, OracleCloudEnvironment pEnvironment) {
      MigrationStep step = new MigrationStep();
      // The step passed to createBinding is the same one the execution context holds.
      return new OracleCloudMigrationBindingFactory(CACHE, new MigrationExecutionContext("target", new HashMap<>(), null, List.of(step)))
            .createBinding(step, pWorkers, pEnvironment);
   }

   @Test
   void workerDffColumnsResolveThroughGroovy() {
      MigrationObject workers = CACHE.getMigrationObject("CLOUD_WORKERS_HCM");
      MigrationGroovyBinding binding = binding(workers, new RowsEnvironment());
      // The last PERSON_DFF line has no colon, and the expected columns below leave it out.
      binding.setRecordValues(Map.of("PERSON_NUMBER", "200", "START_DATE", "2024/05/02",
            "PERSON_DFF", "Hobby: Chess\nContext Value: United States\nApplication: PER\nNo colon here"));

      Map<String, Object> columns = new HashMap<>();
      // Each action detail's value is a Groovy expression; its result is stored under the detail's
      // CSV column name.
      for (ActionDetail detail : workers.getMigrationLevels().get(0).getLevelActions().get(0).getActionDetails()) {
         columns.put(detail.getCsvColumnName(), binding.evaluate(detail.getValue()));
      }
      // United States resolves to the code US, Chess passes through unchanged, and PER becomes 800
      // through the value set table.
      assertEquals("US", columns.get("ATTRIBUTE_CATEGORY"));
      assertEquals("Chess", columns.get("ATTRIBUTE1"));
      assertEquals("800", columns.get("ATTRIBUTE2"));
   }

   /** Each call's value set rows and prompts are those of its own business unit and language, not an earlier call's. */
   @Test
   void dffValuesResolveForTheBusinessUnitAndLanguageOfEachCall(@TempDir Path pDir) throws Exception {
      // The seed adds French prompts and a French context name, two business units each holding a
      // department named Sales, and a flexfield whose value set filters departments by the OrgId
      // parameter.
      Path seed = Files.writeString(pDir.resolve("dff.sql"), """
         INSERT INTO fnd_df_segments_tl VALUES (800, 'PER_PERSONS_DFF', 'Context Data Element', 'Context Segment', 'F', 'Valeur de contexte'),
          (800, 'PER_PERSONS_DFF', 'Global Data Elements', 'Hobby', 'F', 'Loisir'), (800, 'PER_PERSONS_DFF', 'US', 'Application', 'F', 'Application');
         INSERT INTO fnd_df_contexts_tl VALUES (800, 'PER_PERSONS_DFF', 'US', 'F', 'Etats-Unis', NULL);
         CREATE TABLE hr_organization_units_f_tl (organization_id NUMBER, name VARCHAR2(240), language VARCHAR2(4), effective_start_date DATE, effective_end_date DATE);
         INSERT INTO hr_organization_units_f_tl VALUES (1, 'BU East', 'US', DATE '2000-01-01', DATE '4712-12-31'), (2, 'BU West', 'US', DATE '2000-01-01', DATE '4712-12-31');
         CREATE TABLE zz_departments (department_id NUMBER, name VARCHAR2(80), org_id NUMBER);
         INSERT INTO zz_departments VALUES (1101, 'Sales', 1), (2201, 'Sales', 2);
         INSERT INTO fnd_df_segments_b VALUES (800, 'ZZ_DEPT_DFF', 'Global Data Elements', 'Department', 'DEPARTMENT', 'ATTRIBUTE5', 1, 'Y', 'DISPLAYED', 5, NULL);
         INSERT INTO fnd_df_segments_tl VALUES (800, 'ZZ_DEPT_DFF', 'Global Data Elements', 'Department', 'US', 'Department');
         INSERT INTO fnd_vs_value_sets VALUES (5, 'ZZ_DEPT', 'TABLE', 'CHAR', 80, 'N');
         INSERT INTO fnd_vs_vt_table_ext VALUES (5, 'zz_departments', 'WHERE org_id = :{PARAMETER.OrgId}', 'NAME', 'DEPARTMENT_ID', NULL);
         """);
      try (StandInSupport standIn = new StandInSupport(seed)) {
         MigrationGroovyBinding binding = binding(CACHE.getMigrationObject("CLOUD_WORKERS_HCM"), standIn.environment());
         // Only the business unit name differs between the two calls, so the department id must
         // follow that unit's organization id: 1 for BU East gives 1101, and 2 for BU West gives
         // 2201.
         String department = "ocBuildDFFValueMap('ZZ_DEPT_DFF', 'Department: Sales', 'US', '%s', 'BusinessUnit'); ocGetDFFValue('ATTRIBUTE5')";
         assertEquals("1101", binding.evaluate(department.formatted("BU East")));
         assertEquals("2201", binding.evaluate(department.formatted("BU West")));

         String person = "ocBuildDFFValueMap('PER_PERSONS_DFF', '%s', '%s', null, null); [ocGetDFFValue('CONTEXT'), ocGetDFFValue('ATTRIBUTE1'), ocGetDFFValue('ATTRIBUTE2')]";
         // The \\n in the Java text reaches Groovy as an escape inside its string literal, giving
         // real line breaks. The same values are then given with French prompts under language F,
         // and both calls must resolve to the same three results.
         assertEquals(List.of("US", "CHESS", "800"), binding.evaluate(person.formatted("Context Value: United States\\nHobby: CHESS\\nApplication: PER", "US")));
         assertEquals(List.of("US", "CHESS", "800"), binding.evaluate(person.formatted("Valeur de contexte: Etats-Unis\\nLoisir: CHESS\\nApplication: PER", "F")));
      }
   }
}
