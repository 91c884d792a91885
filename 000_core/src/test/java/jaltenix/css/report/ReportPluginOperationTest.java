/*
 * Runs a report plugin operation over two module steps with a test environment, and checks the CSV
 * files, the order of entity hooks, stream closes and cleanup, and the result message. PLAIN has
 * no entity type and is fetched once without an entity. PER_ENTITY has one, so each entity from
 * getEntities gets its own fetch between the before and after hooks. The SEEDED_DATA option is
 * given as mark, so every row gets a SEEDED column, here N. An unknown step code must fail the run
 * and still clean up.
 */
package jaltenix.css.report;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.pojo.*;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.report.orchestration.RunOptionEnum;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.input.ModuleEntity;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ReportPluginOperationTest {
   @TempDir
   Path mRoot;

   /**
    * Records callbacks in order; JUnit makes a new test instance per test method by default, so
    * each test starts with an empty list.
    */
   private final List<String> mCalls = new ArrayList<>();

   /** Rows: one per entity (or one without), CREATED_BY naming where it came from. */
   private class TestEnvironment extends CSSEnvironment {
      TestEnvironment() { super("test", Map.of()); }
      public CSSEnvironmentTestResponse testConnection() { return null; }
      public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper) { return List.of(); }
      /**
       * The same two entities for any type or tokens, so PER_ENTITY is fetched twice.
       */
      public List<ModuleEntity> getEntities(EntityType pType, Map<String, String> pTokens) {
         return List.of(new ModuleEntity("1", "East", null), new ModuleEntity("2", "West", null));
      }
      public Set<CSSListItem> getFieldListData(ModuleStep pStep, ModuleStepField pField, Map<String, String> pTokens) { return null; }
      public Set<CSSListItem> evalListData(List<CSSListDataSql> pSqls) { return null; }
      public boolean checkConditionExists(SQLCheckExistsConditionConfig pConfig) { return false; }
      public String getLanguageDisplayName(String pLanguage) { return null; }
      public Map<String, Serializable> getTranslationData(SqlTranslationProcessConfig pSql, Map<String, String> pTokens) { return null; }
      public Integer getTotalCount(ModuleStepFetchContext pContext) { return null; }
      public DateParseResponse getMillisecondsFromDateTimeField(DataRecord.DataRecordField pField) { return null; }
      public Stream<DataRecord> getData(ModuleStepFetchContext pContext) {
         DataRecord record = new DataRecord(pContext.getBaseModuleStep());
         // CREATED_BY is none for a fetch without an entity and the entity's name otherwise, so
         // each row shows which fetch made it.
         record.addRecordField("CREATED_BY", pContext.getEntity() == null ? "none" : pContext.getEntity().getName());
         // A comma and double quotes make the CSV writer quote the field and double the inner
         // quotes.
         record.addRecordField("NAME", "a, \"b\"");
         // onClose records each time the operation closes a fetched stream.
         return Stream.of(record).onClose(() -> mCalls.add("closed"));
      }
      public void beforeEntityExecution(ModuleStep pStep, ModuleEntity pEntity, Map<String, String> pTokens) { mCalls.add("before " + pEntity.getName()); }
      public void afterEntityExecution(ModuleStep pStep, ModuleEntity pEntity, Map<String, String> pTokens) { mCalls.add("after " + pEntity.getName()); }
      public void cleanup() { mCalls.add("cleanup"); }
   }

   /**
    * Fields NAME and then CREATED_BY set the column order, with SEEDED added after them.
    */
   private static ModuleStep step(String pCode, EntityType pEntityType) {
      ModuleStep step = new ModuleStep();
      step.setCode(pCode);
      List<ModuleStepField> fields = new ArrayList<>();
      for (String code : List.of("NAME", "CREATED_BY")) {
         ModuleStepField field = new ModuleStepField();
         field.setCode(code);
         fields.add(field);
      }
      step.setFields(fields);
      step.setEntityTypeObject(pEntityType);
      return step;
   }

   private PluginResult run(String... pCodes) throws FlexCheckedException {
      // The step codes to run are passed in order; mark is turned into MARK by SeededDataOptions,
      // which trims and uppercases the text.
      ReportExecutionContext context = new ReportExecutionContext(mRoot.toString(), Map.of(), new PluginDataSourceInput("test", Map.of()),
         List.of(pCodes), Map.of(RunOptionEnum.SEEDED_DATA, "mark"));
      return new ReportPluginOperation<TestEnvironment>(context) {
         public IMetadataSource getMetadataSource() {
            return new IMetadataSource() {
               // Only PLAIN and PER_ENTITY exist, so any other requested code is unknown.
               public List<ModuleStep> getModuleSteps() { return List.of(step("PLAIN", null), step("PER_ENTITY", new EntityType())); }
               public List<MigrationObject> getMigrationObjects() { return List.of(); }
            };
         }
         public TestEnvironment createDataSource(PluginDataSourceInput pPluginSource) { return new TestEnvironment(); }
         public void validate() { }
      }.run();
   }

   @Test
   void runWritesOneCsvPerStepWithEveryEntitysRows() throws Exception {
      PluginResult result = run("PLAIN", "PER_ENTITY");

      // One file per step, named by its code, in the order the codes were asked for.
      assertEquals(List.of(mRoot.resolve("PLAIN.csv").toFile(), mRoot.resolve("PER_ENTITY.csv").toFile()), result.getOutputs());
      // The header is the field codes plus SEEDED; a, "b" is written as "a, ""b""".
      assertEquals(List.of("NAME,CREATED_BY,SEEDED", "\"a, \"\"b\"\"\",none,N"), Files.readAllLines(mRoot.resolve("PLAIN.csv")));
      assertEquals(List.of("NAME,CREATED_BY,SEEDED", "\"a, \"\"b\"\"\",East,N", "\"a, \"\"b\"\"\",West,N"),
         Files.readAllLines(mRoot.resolve("PER_ENTITY.csv")));
      // PLAIN's stream is closed once with no hooks; each entity of PER_ENTITY gets before, its
      // stream close, then after; cleanup comes once at the end.
      assertEquals(List.of("closed", "before East", "closed", "after East", "before West", "closed", "after West", "cleanup"), mCalls);
      // The message is expected to mention marking, as the MARK legend of SeededDataOptions does.
      assertTrue(result.getMessage().contains("marked"));
   }

   @Test
   void unknownStepFailsAndStillCleansUp() {
      // Only cleanup is recorded, so nothing was fetched and no hook ran before the failure.
      assertThrows(FlexCheckedException.class, () -> run("NOPE"));
      assertEquals(List.of("cleanup"), mCalls);
   }
}
