package jaltenix.css.migration.type.impl.csv;

import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationTestSupport.H2Environment;
import jaltenix.css.migration.MigrationUploadResponseObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static jaltenix.css.migration.MigrationTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MigrationStepTypeCSVTest {
   @TempDir
   Path mRoot;

   @Test
   void writesOneFilePerLevelWithHeaderAndRowsThenHandsThemOver() {
      ActionDetail hidden = detail("Hidden", "'x'");
      hidden.setNoOutputFlag(true);
      MigrationObject obj = object("OBJ", "CSV_FILE",
         level("Header", detail("Name", "NAME"), hidden, detail("Label_${LANG}", "NAME.toUpperCase()")),
         level("Line", detail("Name", "NAME"), detail("Qty", "QTY")),
         level(null, detail("X", "'no file'")));
      MigrationStep step = step("S1", List.of("OBJ"), Map.of("NAME", "a", "QTY", 1, "LANG", "US"),
         Map.of("NAME", "b", "QTY", 2, "LANG", "US"));
      H2Environment env = new H2Environment();
      Map<String, List<String>> written = new LinkedHashMap<>();
      MigrationStepTypeCSV type = new MigrationStepTypeCSV(env, binding(step, obj, env), obj, context(mRoot, step), List.of()) {
         protected MigrationUploadResponseObject uploadZipContent(String pContent) {
            throw new UnsupportedOperationException();
         }

         protected MigrationUploadResponseObject processCSVFiles(Map<String, MigrationCSVFile> pFiles, MigrationStep pStep) {
            pFiles.keySet().forEach(key -> written.put(key, lines(getCSVOutputDirectory().resolve(key + ".csv"))));
            return new MigrationUploadResponseObject("CSV", "SUCCESS", getZipFileNameForUpload(pStep));
         }
      };

      MigrationUploadResponseObject response = type.execute(step);
      assertTrue(response.getUserLogs().startsWith("OBJ_") && response.getUserLogs().endsWith(".zip"));
      assertEquals(Map.of("Header", List.of("Name,Label_US", "a,A", "b,B"), "Line", List.of("Name,Qty", "a,1", "b,2")), written);
   }

   private static List<String> lines(Path pFile) {
      try {
         return Files.readAllLines(pFile);
      }
      catch (IOException pE) {
         throw new UncheckedIOException(pE);
      }
   }
}
