package jaltenix.css.migration.groovy;

import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationTestSupport;
import jaltenix.css.migration.groovy.functions.MigrationCommonFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctionsContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import groovy.lang.MissingPropertyException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MigrationGroovyBindingTest {

   public static class Greetings extends MigrationFunctions {
      public Greetings(MigrationFunctionsContext pContext) {
         super(pContext);
      }

      public String hello(String pName) {
         return "Hello " + pName;
      }
   }

   @Test
   void resolvesValuesFromDefaultsRecordAndFunctionSets() {
      MigrationGroovyBindingFactory<MigrationTestSupport.H2Environment> factory = new MigrationGroovyBindingFactory<>(null, null) {
         protected Map<String, Object> getDefaultVariables(MigrationStep pStep, MigrationObject pObj, MigrationTestSupport.H2Environment pEnv) {
            Map<String, Object> defaults = super.getDefaultVariables(pStep, pObj, pEnv);
            defaults.put("Language", "US");
            return defaults;
         }

         protected List<MigrationFunctions> getFunctionSets(MigrationFunctionsContext pContext) {
            List<MigrationFunctions> sets = super.getFunctionSets(pContext);
            sets.add(new Greetings(pContext));
            return sets;
         }
      };
      MigrationGroovyBinding binding = factory.createBinding(MigrationTestSupport.step("S1", List.of("OBJ")),
         MigrationTestSupport.object("OBJ", "TEST"), new MigrationTestSupport.H2Environment());
      binding.setRecordValues(Map.of("NAME", "Ann"));
      assertEquals("Hello Ann/US/S1/OBJ", binding.evaluate("hello(NAME) + '/' + Language + '/' + STEP_NAME + '/' + MIGRATION_OBJECT"));

      binding.setRecordValues(Map.of());
      assertThrows(MissingPropertyException.class, () -> binding.evaluate("NAME"));
   }

   @Test
   void cmExecuteSQLBindsQuestionMarksAsQuotedLiterals() throws Exception {
      MigrationCommonFunctions functions = new MigrationCommonFunctions(
         new MigrationFunctionsContext(new MigrationTestSupport.H2Environment(), null, null, null));
      LinkedHashMap<String, Object> row = functions.cmExecuteSQL("SELECT ? AS A, '?' AS B, ? AS C FROM DUAL", "O'Brien", null).get(0);
      assertEquals("O'Brien", row.get("A"));
      assertEquals("?", row.get("B"));
      assertNull(row.get("C"));
   }
}
