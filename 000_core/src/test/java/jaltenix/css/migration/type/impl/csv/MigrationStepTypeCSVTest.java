/*
 * Checks that a CSV step type writes one file for each level that names a file, with a header from
 * the column names and one row per record, and then passes the files to processCSVFiles. The
 * upload method is made to throw, so the test also shows that this path does not use it.
 */
package jaltenix.css.migration.type.impl.csv;

import jaltenix.css.core.metadata.migration.*;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationUploadResponseObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static jaltenix.css.migration.MigrationTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MigrationStepTypeCSVTest {
   @TempDir
   Path mRoot;

   @Test
   void writesOneFilePerLevelWithHeaderAndRowsThenHandsThemOver() throws Exception {
      ActionDetail hidden = detail("Hidden", "'x'");
      // Hidden is evaluated, but it gets no column, as the expected Header file shows.
      hidden.setNoOutputFlag(true);
      MigrationObject obj = object("OBJ", "CSV_FILE",
         level("Header", detail("Name", "NAME"), hidden, detail("Label_${LANG}", "NAME.toUpperCase()")),
         level("Line", detail("Name", "NAME"), detail("Qty", "QTY")),
         level(null, detail("X", "'no file'")));
      MigrationStep step = step("S1", List.of("OBJ"), Map.of("NAME", "a", "QTY", 1, "LANG", "US"),
         Map.of("NAME", "b", "QTY", 2, "LANG", "US"));
      Map<String, List<String>> written = new LinkedHashMap<>();
      MigrationStepTypeCSV type = new MigrationStepTypeCSV(null, binding(step, obj), obj, context(mRoot, step), List.of()) {
         protected MigrationUploadResponseObject uploadZipContent(String pContent) { throw new UnsupportedOperationException(); }
         protected MigrationUploadResponseObject processCSVFiles(Map<String, MigrationCSVFile> pFiles, MigrationStep pStep) {
            // Keyed by the zip name the type picks, with the file names in the order they are held
            // in the map.
            written.put(getZipFileNameForUpload(pStep), List.copyOf(pFiles.keySet()));
            return new MigrationUploadResponseObject("CSV", "SUCCESS", getCSVOutputDirectory().toString());
         }
      };

      // The response's user logs carry the output directory, so the test finds the written files
      // there.
      Path dir = Path.of(type.execute(step).getUserLogs());
      // The zip is named after the output directory, and only Header and Line appear because the
      // third level has no file name.
      assertEquals(Map.of(dir.getFileName() + ".zip", List.of("Header", "Line")), written);
      assertEquals(List.of("Name,Label_US", "a,A", "b,B"), Files.readAllLines(dir.resolve("Header.csv")));
      assertEquals(List.of("Name,Qty", "a,1", "b,2"), Files.readAllLines(dir.resolve("Line.csv")));
   }
}
