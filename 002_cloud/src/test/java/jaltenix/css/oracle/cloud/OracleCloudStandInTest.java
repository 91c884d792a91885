/*
 * Runs the report operation, the connection test and the metadata lookups against one
 * OracleCloudStandIn server, shared by the whole class. The report test writes two modules as CSV
 * files and compares each in full, including the SEEDED column added by the MARK option and the
 * flexfield columns rendered as "Prompt: value" text. The other tests check the connection answer
 * for a right and a wrong password, and read language names and descriptive flexfield metadata
 * from the server.
 */
package jaltenix.css.oracle.cloud;

import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield.DffMetadata;
import jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield.DffMetadataService;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.report.ReportExecutionContext;
import jaltenix.css.report.orchestration.RunOptionEnum;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The report job and the environment's calls against the Oracle Cloud stand-in started here. */
class OracleCloudStandInTest {
   /**
    * Created once in start and closed once in stop, so every test sees the same server and port.
    */
   private static StandInSupport sStandIn;

   @BeforeAll
   static void start() throws Exception {
      sStandIn = new StandInSupport();
   }

   @AfterAll
   static void stop() {
      sStandIn.close();
   }

   @Test
   void reportWritesEachModuleWithSeededRecordsMarkedAndFlexfieldLines(@TempDir Path pDir) throws Exception {
      // Token values carry their SQL quotes. The run options go into a HashMap, so the map handed
      // over is mutable.
      ReportExecutionContext context = new ReportExecutionContext(pDir.toString(), Map.of(":Language", "'US'", ":NLSLanguage", "'AMERICAN'"),
         new PluginDataSourceInput("stand-in", sStandIn.properties(StandInSupport.PASSWORD)),
         List.of("CLOUD_LOOKUP_VALUES", "CLOUD_WORKER_ASSIGNMENTS"), new HashMap<>(Map.of(RunOptionEnum.SEEDED_DATA, "MARK")));

      PluginResult result = new CSSOracleCloudReportOperation(context).run();

      // One file per module, named after the module, in the order the modules were listed.
      assertEquals(List.of(pDir.resolve("CLOUD_LOOKUP_VALUES.csv").toFile(), pDir.resolve("CLOUD_WORKER_ASSIGNMENTS.csv").toFile()), result.getOutputs());
      // SEEDED is Y for the creators SEED_DATA_FROM_APPLICATION, update_2019, BUG-31415, -1 and 0,
      // and N for the one remaining creator.
      assertEquals("""
         LOOKUP_TYPE,LOOKUP_CODE,MEANING,ENABLED_FLAG,START_DATE_ACTIVE,CREATED_BY,SEEDED
         YES_NO,Y,Yes,Y,2000-01-01 00:00:00,SEED_DATA_FROM_APPLICATION,Y
         YES_NO,N,No,Y,2000-01-01 00:00:00,SEED_DATA_FROM_APPLICATION,Y
         CSS_SHIFT,DAY,Day Shift,Y,2024-03-01 00:00:00,JSMITH,N
         CSS_SHIFT,NIGHT,Night Shift,N,2024-03-01 00:00:00,JSMITH,N
         CSS_SHIFT,SWING,Swing Shift,Y,2019-06-01 00:00:00,update_2019,Y
         CSS_SHIFT,SPLIT,Split Shift,N,2019-06-01 00:00:00,BUG-31415,Y
         CSS_SHIFT,ON_CALL,On Call,Y,2000-01-01 00:00:00,-1,Y
         CSS_SHIFT,ROTATING,Rotating,Y,2000-01-01 00:00:00,0,Y
         """, read(result.getOutputs().get(0)));
      // Flexfield values span several lines, so the CSV quotes them. \s keeps the space after
      // "Context Value:" that the text block would otherwise strip, and an empty key flexfield
      // value gives an empty field.
      assertEquals("""
         ASSIGNMENT_NUMBER,PERSON_NUMBER,PERSON_DFF,DEFAULT_EXPENSE_ACCOUNT,LAST_UPDATE_DATE,CREATED_BY,SEEDED
         E100,100,"Hobby: READING
         Context Value:\s
         ",,2020-01-01 08:00:00,FUSION,Y
         E200,200,"Hobby: CHESS
         Context Value: United States
         Application: PER","Company: 01
         Account: 1000",2024-05-02 09:30:00,JSMITH,N
         """, read(result.getOutputs().get(1)));
   }

   private static String read(Object pFile) throws Exception {
      // Line endings become \n, so the comparison holds whichever separator the CSV writer used.
      return Files.readString(((File) pFile).toPath()).replace("\r\n", "\n");
   }

   @Test
   void testConnectionAnswersSuccessOrTheReason() {
      assertTrue(sStandIn.environment().testConnection().isSuccess());

      // A second environment, with the right user but a wrong password. The failure must come back
      // as a response with a message, not as an exception.
      CSSEnvironmentTestResponse response = new OracleCloudEnvironment("stand-in", sStandIn.properties("wrong")).testConnection();
      assertFalse(response.isSuccess());
      assertTrue(response.getMessage().contains("invalid username or password"), response.getMessage());
   }

   @Test
   void languagesAndDffMetadataComeFromTheInstance() throws Exception {
      OracleCloudEnvironment environment = sStandIn.environment();
      // A code the instance knows gives its display name; D has no name there and comes back
      // unchanged.
      assertEquals("FRENCH", environment.getLanguageDisplayName("F"));
      assertEquals("D", environment.getLanguageDisplayName("D"));

      DffMetadata dff = new DffMetadataService(environment).getDffForFlexField("PER_PERSONS_DFF");
      assertEquals("Context Value", dff.getContextPrompt());
      assertEquals(1, dff.getNumGlobalSegments());
      assertEquals(1, dff.getNumContextSegments());
      // Segment map entries are keyed by prompt and hold the prompt and the segment identifier.
      assertArrayEquals(new String[] {"Application", "APPLICATION"}, dff.getSegmentMap().get("Application"));
      assertEquals(3, dff.getSegmentMap().size());
   }
}
