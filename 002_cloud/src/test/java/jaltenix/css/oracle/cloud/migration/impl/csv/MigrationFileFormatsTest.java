/*
 * Checks the three file writers directly. CSVSetupXMLFile builds its XML from a MigrationObject
 * parsed from JSON, MigrationHCMDataFile writes pipe-separated .dat lines, and MigrationFBDIFile
 * writes quoted CSV rows. The HCM and FBDI migrations are built with null arguments only to expose
 * their protected getCSVFormat through anonymous subclasses, so the writers get the same format
 * the steps use. Each test compares the written text either exactly or by fragments.
 */
package jaltenix.css.oracle.cloud.migration.impl.csv;

import com.fasterxml.jackson.databind.ObjectMapper;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.oracle.cloud.migration.impl.fbdi.MigrationFBDIFile;
import jaltenix.css.oracle.cloud.migration.impl.fbdi.OracleCloudFBDIMigration;
import jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.MigrationHCMDataFile;
import jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.OracleCloudHCMDataFileMigration;
import org.apache.commons.csv.CSVFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The files the CSV, FBDI and HCM steps upload, written in their own formats. */
class MigrationFileFormatsTest {
   @TempDir
   Path mDir;

   @Test
   void setupXmlListsEachCsvFileOnceWithItsColumnsInAttributeOrder() throws Exception {
      // The first TYPE level lists its details out of attribute order, names Code twice and has
      // one detail with attribute number 0; a second level reuses the file name TYPE.
      MigrationObject migration = new ObjectMapper().readValue("""
         {"code": "M", "csvObjectName": "FND_LOOKUPS", "migrationLevels": [
           {"csvFileName": "TYPE", "csvNodePath": "LookupType", "nodeSequence": 1, "levelActions": [{"actions": ["INSERT"], "actionDetails": [
             {"csvColumnName": "Meaning", "csvXmlAttributeNum": 2, "csvColumnDataType": "string"},
             {"csvColumnName": "Code", "csvXmlAttributeNum": 1},
             {"csvColumnName": "Code", "csvXmlAttributeNum": 3},
             {"csvColumnName": "Hidden", "csvXmlAttributeNum": 0}]}]},
           {"csvFileName": "TYPE", "csvNodePath": "Again", "levelActions": []},
           {"csvFileName": "VALUE", "csvNodePath": "LookupType/LookupValue", "nodeSequence": 2, "levelActions": [{"actions": ["INSERT"], "actionDetails": [
             {"csvColumnName": "Value", "csvXmlAttributeNum": 1}]}]}]}""", MigrationObject.class);
      MigrationStep step = new MigrationStep();
      step.setName("Lookups");
      File xml = mDir.resolve("out/ASM_SETUP_CSV_METADATA.xml").toFile();
      // The constructor alone writes the file, creating the out directory too; the last argument
      // picks each detail's column name.
      new CSVSetupXMLFile(xml, step, migration, ActionDetail::getCsvColumnName);

      String text = Files.readString(xml.toPath());
      assertTrue(text.contains("<ObjectShortName>FND_LOOKUPS</ObjectShortName>")
         && text.contains("<ProcessName>Lookups_"), text);
      // Columns are sorted by attribute number, Code appears once, Hidden is left out, and Code,
      // which has no data type, is given string.
      assertTrue(text.contains("<BusinessObjectShortName>TYPE</BusinessObjectShortName><BatchName null=\"true\"></BatchName>"
         + "<XmlAttributeList>Code,Meaning</XmlAttributeList><XmlAttributeTypeList>string,string</XmlAttributeTypeList>"
         + "<XmlNodePath>LookupType</XmlNodePath><NodeSequence>1</NodeSequence>"), text);
      // No XmlAttributeTypeList appears here, and no detail of this level gives a data type.
      assertTrue(text.contains("<XmlAttributeList>Value</XmlAttributeList><XmlNodePath>LookupType/LookupValue</XmlNodePath>"), text);
      // Splitting yields one more piece than there are occurrences, so two means the repeated TYPE
      // level was not written again.
      assertEquals(2, text.split("<BusinessObjectShortName>").length - 1, text);
   }

   @Test
   void hcmDatFileHoldsEachBusinessObjectsMetadataBeforeItsLines() throws Exception {
      var migration = new OracleCloudHCMDataFileMigration(null, null, null, null, List.of()) {
         CSVFormat format() {
            return getCSVFormat();
         }
      };
      Path dat = mDir.resolve("Worker.dat");
      try (MigrationHCMDataFile file = new MigrationHCMDataFile(dat.toString(), migration.format())) {
         // A data row written before its object's metadata row is rejected.
         assertThrows(IllegalStateException.class, () -> file.writeDataRow("Worker", Map.of()));
         file.writeMetadataRow("Worker", List.of("METADATA", "Worker", "PersonNumber", "Note"));
         file.writeDataRow("Worker", Map.of("METADATA", "MERGE", "Worker", "Worker", "PersonNumber", " 300 ", "Note", "Smith|Jones Back\\slash Chr(10)Line 2"));
         file.writeMetadataRow("PersonName", List.of("METADATA", "PersonName", "LastName"));
         // A second metadata row for Worker writes nothing, so the Ignored column never appears.
         file.writeMetadataRow("Worker", List.of("METADATA", "Worker", "Ignored"));
         file.writeDataRow("PersonName", Map.of("METADATA", "MERGE", "PersonName", "PersonName", "LastName", "Miller"));
      }
      String nl = System.lineSeparator();
      // The number is trimmed, a pipe gains a backslash, a backslash is doubled, and Chr(10)
      // becomes a bare \n inside the value, while each record ends in the platform separator.
      assertEquals("METADATA|Worker|PersonNumber|Note" + nl + "MERGE|Worker|300|Smith\\|Jones Back\\\\slash \nLine 2" + nl
         + "METADATA|PersonName|LastName" + nl + "MERGE|PersonName|Miller" + nl, Files.readString(dat));
   }

   @Test
   void fbdiFileQuotesEveryValueUnderTheFirstHeaderWithoutWritingIt() throws Exception {
      var migration = new OracleCloudFBDIMigration(null, null, null, null, List.of()) {
         CSVFormat format() {
            return getCSVFormat();
         }
      };
      Path csv = mDir.resolve("GlInterface.csv");
      try (MigrationFBDIFile file = new MigrationFBDIFile(csv.toString(), migration.format())) {
         file.writeHeader(List.of("1", "2", "3"));
         // Only the first header fixes the columns; this reversed one is ignored.
         file.writeHeader(List.of("3", "2", "1"));
         file.writeRow(Map.of("1", "NEW", "3", "10.5"));
      }
      // There is no header line, every present value is quoted even when numeric, the missing
      // column 2 is empty without quotes, and the row ends in \n rather than the platform
      // separator.
      assertEquals("\"NEW\",,\"10.5\"\n", Files.readString(csv));
   }
}
