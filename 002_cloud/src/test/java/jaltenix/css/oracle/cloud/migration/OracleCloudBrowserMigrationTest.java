/*
 * Runs CLOUD_PERSONS_BROWSER through CSSOracleCloudMigrateOperation, with each test using its own
 * StandInSupport seeded so its user has a chosen date format. The saved rows and the user's
 * profile value are then read back with SQL. An anonymous subclass of the operation supplies the
 * metadata source, so a test can alter that source before the run. The cases check three things: a
 * differing format is switched to dd-MMM-yyyy for the step and written back afterwards; a matching
 * format is left alone; and an unknown browser function fails the step with nothing saved and the
 * format still restored.
 */
package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.oracle.cloud.CSSOracleCloudMigrateOperation;
import jaltenix.css.oracle.cloud.StandInSupport;
import jaltenix.css.oracle.cloud.metadata.OracleCloudMetadataSource;
import jaltenix.css.plugin.PluginResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Browser migrations of CLOUD_PERSONS_BROWSER through the stand-in's pages, in headless Chromium. */
class OracleCloudBrowserMigrationTest {
   @TempDir
   Path mRoot;

   private static Map<String, Object> person(String pNumber, String pCity, String pDff) {
      return Map.of("LEGAL_EMPLOYER", "US1 Legal Entity", "PERSON_NUMBER", pNumber, "LAST_NAME", "Name " + pNumber,
         "ADDRESS", "Address Line 1: 1 Main St\nCity: " + pCity + "\nPostal Code: 73301\nCountry: US", "PERSON_DFF", pDff);
   }

   /** A stand-in whose user has its own date format pFormat, last updated by SEED. */
   private StandInSupport standIn(String pFormat) throws Exception {
      // Gives every per_users row a USER-level value pFormat, last updated by SEED, so any later
      // write by the migration shows up as a different updater.
      Path seed = Files.writeString(mRoot.resolve("user-format.sql"),
         "INSERT INTO fnd_profile_option_values SELECT 1, 'USER', user_guid, '" + pFormat + "', 'SEED' FROM per_users;\n");
      return new StandInSupport(seed);
   }

   @SafeVarargs
   private PluginResult migrate(StandInSupport pStandIn, IMetadataSource pSource, Map<String, Object>... pRecords) throws Exception {
      MigrationExecutionContext context = pStandIn.migration(mRoot, Map.of(), "CLOUD_PERSONS_BROWSER", pRecords);
      return new CSSOracleCloudMigrateOperation(context) {
         // Lets a test pass in a source whose metadata it changed beforehand.
         @Override protected IMetadataSource getMetadataSource() { return pSource; }
      }.run();
   }

   private static List<String> rows(StandInSupport pStandIn, String pSql) throws Exception {
      // Joins each row's values with |, with nulls as the text null, so rows compare as plain
      // strings.
      return pStandIn.environment().fetchDataForSql(pSql, row -> row.values().stream().map(String::valueOf).collect(Collectors.joining("|")));
   }

   private static final String USER_FORMAT = "SELECT profile_option_value, last_updated_by FROM fnd_profile_option_values WHERE level_name = 'USER'";

   @Test
   void savesEachRecordWithTheDateFormatSwitchedDuringTheStepAndRestoredAfter() throws Exception {
      try (StandInSupport standIn = standIn("yyyy/MM/dd")) {
         PluginResult result = migrate(standIn, new OracleCloudMetadataSource(),
            person("P1", "Austin", "Context Value: US\nHobby: CHESS\nApplication: GL\nShoe Size: 9"), person("P2", "Boston", "Hobby: READING"));

         assertTrue(result.isSuccess(), result.getMessage());
         // Each saved person has dd-MMM-yyyy although the user had yyyy/MM/dd, so the format was
         // switched before saving.
         assertEquals(List.of("US1 Legal Entity|P1|Name P1|1 Main St|Austin|73301|US|dd-MMM-yyyy", "US1 Legal Entity|P2|Name P2|1 Main St|Boston|73301|US|dd-MMM-yyyy"),
            rows(standIn, "SELECT legal_employer, person_number, last_name, address_line_1, city, postal_code, country, date_format FROM css_saved_persons ORDER BY save_id"));
         // Shoe Size is not saved, and the Context Value line is stored under the code Context
         // Segment.
         assertEquals(List.of("P1|Application|GL", "P1|Context Segment|US", "P1|Hobby|CHESS", "P2|Hobby|READING"),
            rows(standIn, "SELECT p.person_number, d.segment_code, d.segment_value FROM css_saved_person_dff d JOIN css_saved_persons p ON p.save_id = d.save_id ORDER BY 1, 2"));
         // The old value is back, but now last updated by StandInSupport.USER, so it was written
         // back rather than left alone.
         assertEquals(List.of("yyyy/MM/dd|" + StandInSupport.USER), rows(standIn, USER_FORMAT));
      }
   }

   @Test
   void leavesAnAlreadyMatchingDateFormatUntouched() throws Exception {
      try (StandInSupport standIn = standIn("dd-MMM-yyyy")) {
         PluginResult result = migrate(standIn, new OracleCloudMetadataSource(), person("P1", "Austin", ""));

         assertTrue(result.isSuccess(), result.getMessage());
         assertEquals(List.of("P1|dd-MMM-yyyy"), rows(standIn, "SELECT person_number, date_format FROM css_saved_persons"));
         // The updater is still SEED, so the profile was never written.
         assertEquals(List.of("dd-MMM-yyyy|SEED"), rows(standIn, USER_FORMAT));
      }
   }

   @Test
   void failsTheStepOnAnUnknownBrowserFunctionByName() throws Exception {
      OracleCloudMetadataSource source = new OracleCloudMetadataSource();
      MigrationObject persons = source.getMigrationObjects().stream().filter(o -> o.getCode().equals("CLOUD_PERSONS_BROWSER")).findFirst().orElseThrow();
      // The fourth action detail of the first level's first action gets a function name that does
      // not exist.
      persons.getMigrationLevels().get(0).getLevelActions().get(0).getActionDetails().get(3).setBrowserFunction("DO_CLOUD_WIGGLE");
      try (StandInSupport standIn = standIn("yyyy/MM/dd")) {
         PluginResult result = migrate(standIn, source, person("P1", "Austin", ""));

         assertFalse(result.isSuccess());
         assertTrue(result.getMessage().contains("DO_CLOUD_WIGGLE"), result.getMessage());
         assertEquals(List.of(), rows(standIn, "SELECT person_number FROM css_saved_persons"));
         // Even when the step fails, the format is written back, with StandInSupport.USER as
         // updater.
         assertEquals(List.of("yyyy/MM/dd|" + StandInSupport.USER), rows(standIn, USER_FORMAT));
      }
   }
}
