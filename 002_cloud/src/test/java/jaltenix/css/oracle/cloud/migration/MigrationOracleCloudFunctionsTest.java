package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.metadata.OracleCloudMetadataSource;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MigrationOracleCloudFunctionsTest {

   /** Answers each query from in-test rows, chosen by a table or column the query names. */
   static class RowsEnvironment extends OracleCloudEnvironment {
      final Map<String, List<Map<String, Object>>> mRows = new LinkedHashMap<>();

      RowsEnvironment() {
         super("test", new HashMap<>());
         mRows.put("fnd_languages", List.of(Map.of("LANGUAGE_CODE", "US", "NLS_LANGUAGE", "AMERICAN")));
         mRows.put("context_prompt", List.of(Map.of("CONTEXT_PROMPT", "Context Value")));
         mRows.put("fnd_vs_vt_table_ext", List.of(
               Map.of("PROMPT", "Context Value", "COLUMN_NAME", "ATTRIBUTE_CATEGORY"),
               Map.of("PROMPT", "Hobby", "COLUMN_NAME", "ATTRIBUTE1"),
               Map.of("PROMPT", "Application", "COLUMN_NAME", "ATTRIBUTE2", "VALUE_SET_CODE", "FND_APPLICATIONS",
                     "VALUE_COLUMN_NAME", "APPLICATION_SHORT_NAME", "ID_COLUMN_NAME", "APPLICATION_ID",
                     "FROM_CLAUSE", "fnd_application", "WHERE_CLAUSE", "WHERE application_id > 0")));
         mRows.put("fnd_df_contexts_tl", List.of(Map.of("NAME", "United States", "CONTEXT_CODE", "US")));
         mRows.put("FROM fnd_application", List.of(Map.of("APPLICATION_SHORT_NAME", "PER", "APPLICATION_ID", 800)));
      }

      @Override
      public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper) {
         return mRows.entrySet().stream().filter(e -> pSql.contains(e.getKey())).findFirst().orElseThrow()
               .getValue().stream().map(pRowMapper).toList();
      }
   }

   @Test
   void workerDffColumnsResolveThroughGroovy() {
      MetadataCache cache = new MetadataCache(new OracleCloudMetadataSource());
      MigrationObject workers = cache.getMigrationObject("CLOUD_WORKERS_HCM");
      MigrationStep step = new MigrationStep();
      MigrationGroovyBinding binding = new OracleCloudMigrationBindingFactory(cache,
            new MigrationExecutionContext("target", new HashMap<>(), null, List.of(step)))
            .createBinding(step, workers, new RowsEnvironment());
      binding.setRecordValues(Map.of("PERSON_NUMBER", "200", "START_DATE", "2024/05/02",
            "PERSON_DFF", "Hobby: Chess\nContext Value: United States\nApplication: PER\nNo colon here"));

      Map<String, Object> columns = new HashMap<>();
      for (ActionDetail detail : workers.getMigrationLevels().get(0).getLevelActions().get(0).getActionDetails()) {
         columns.put(detail.getCsvColumnName(), binding.evaluate(detail.getValue()));
      }
      assertEquals("US", columns.get("ATTRIBUTE_CATEGORY"));
      assertEquals("Chess", columns.get("ATTRIBUTE1"));
      assertEquals("800", columns.get("ATTRIBUTE2"));
   }
}
