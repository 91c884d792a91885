/*
 * Checks that a migration Groovy binding resolves names in an expression from three places: the
 * current record's values, the built-in STEP_NAME and MIGRATION_OBJECT, and the public methods of
 * added function sets. Greetings is such a set, and its hello method becomes callable by name.
 */
package jaltenix.css.migration.groovy;

import jaltenix.css.migration.MigrationTestSupport.H2Environment;
import jaltenix.css.migration.groovy.functions.*;

import java.util.List;
import java.util.Map;

import groovy.lang.MissingPropertyException;
import org.junit.jupiter.api.Test;

import static jaltenix.css.migration.MigrationTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MigrationGroovyBindingTest {

   public static class Greetings extends MigrationFunctions {
      public Greetings(MigrationFunctionsContext pContext) { super(pContext); }
      public String hello(String pName) { return "Hello " + pName; }
   }

   @Test
   void resolvesValuesFromDefaultsRecordAndFunctionSets() {
      MigrationGroovyBindingFactory<H2Environment> factory = new MigrationGroovyBindingFactory<>(null, null) {
         // Keeps the default function sets and appends Greetings, so hello(...) resolves in
         // expressions.
         protected List<MigrationFunctions> getFunctionSets(MigrationFunctionsContext pContext) {
            List<MigrationFunctions> sets = super.getFunctionSets(pContext);
            sets.add(new Greetings(pContext));
            return sets;
         }
      };
      MigrationGroovyBinding binding = factory.createBinding(step("S1", List.of("OBJ")),
         object("OBJ", "TEST"), new H2Environment());
      binding.setRecordValues(Map.of("NAME", "Ann"));
      // hello(NAME) gives Hello Ann, STEP_NAME gives S1, and MIGRATION_OBJECT gives the object
      // code OBJ.
      assertEquals("Hello Ann/S1/OBJ", binding.evaluate("hello(NAME) + '/' + STEP_NAME + '/' + MIGRATION_OBJECT"));

      // Replacing the record values removes NAME, so the lookup fails with Groovy's
      // MissingPropertyException instead of giving null.
      binding.setRecordValues(Map.of());
      assertThrows(MissingPropertyException.class, () -> binding.evaluate("NAME"));
   }
}
