package jaltenix.css.migration.groovy;

import jaltenix.css.migration.groovy.functions.MigrationFunctions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import org.codehaus.groovy.runtime.MethodClosure;

/**
 * The Groovy variables of one migration step and object (defaults, the current record's values)
 * with the public methods of its function sets callable by name from the scripts.
 */
public class MigrationGroovyBinding extends Binding {
   /**
    * The shell compiles scripts against this binding, so scripts read and write its variables.
    */
   private final GroovyShell mShell = new GroovyShell(this);
   /**
    * Keys of the current record, removed before the next record's keys are set so that none carry
    * over.
    */
   private final Set<String> mRecordKeys = new HashSet<>();
   /** Each script text is compiled once and run again for every record. */
   private final Map<String, Script> mScripts = new HashMap<>();

   public MigrationGroovyBinding(Map<String, Object> pVariables, List<MigrationFunctions> pFunctionSets) {
      for (MigrationFunctions functionSet : pFunctionSets) {
         for (Method method : functionSet.getClass().getMethods()) {
            // Object's methods and static methods are left out. Overloads share one closure by
            // name, which picks the overload from the arguments at call time.
            if (method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())) {
               setVariable(method.getName(), new MethodClosure(functionSet, method.getName()));
            }
         }
      }
      // Set after the functions, so a variable named like a function replaces it.
      pVariables.forEach(this::setVariable);
   }

   /** Replaces the previous record's values with pValues. */
   public void setRecordValues(Map<String, Object> pValues) {
      mRecordKeys.forEach(getVariables()::remove);
      mRecordKeys.clear();
      mRecordKeys.addAll(pValues.keySet());
      // A record key equal to a default or function name overwrites that variable.
      pValues.forEach(this::setVariable);
   }

   /** Runs the Groovy script text against this binding and returns its value. */
   public Object evaluate(String pScript) {
      // Cached by the exact text, so texts that differ only in spacing compile separately.
      return mScripts.computeIfAbsent(pScript, mShell::parse).run();
   }
}
