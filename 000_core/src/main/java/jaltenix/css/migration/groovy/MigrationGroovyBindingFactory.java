/*
 * Builds a new MigrationGroovyBinding for each pair of step and migration object. createBinding
 * collects the default variables and the function sets from two overridable hooks and passes both
 * to the binding. The binding registers every public method of each set as a callable by name,
 * then adds the variables. The factory keeps the metadata cache and the execution context for
 * subclasses, and it also passes the execution context into the function context.
 */
package jaltenix.css.migration.groovy;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.functions.MigrationCommonFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctionsContext;
import jaltenix.css.plugin.ExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the Groovy binding of a migration step and object; plug-ins add variables and function
 * sets by overriding getDefaultVariables and getFunctionSets.
 */
public class MigrationGroovyBindingFactory<T extends CSSEnvironment> {
   private final MetadataCache mMetadataCache;
   private final ExecutionContext mExecutionContext;

   public MigrationGroovyBindingFactory(MetadataCache pMetadataCache, ExecutionContext pExecutionContext) {
      mMetadataCache = pMetadataCache;
      mExecutionContext = pExecutionContext;
   }

   protected MetadataCache getMetadataCache() {
      return mMetadataCache;
   }

   protected ExecutionContext getExecutionContext() {
      return mExecutionContext;
   }

   public MigrationGroovyBinding createBinding(MigrationStep pStep, MigrationObject pMigration, T pEnvironment) {
      // Each call creates a new context and new function set instances, so no function state is
      // shared between bindings.
      MigrationFunctionsContext context = new MigrationFunctionsContext(pEnvironment, pMigration, mExecutionContext);
      return new MigrationGroovyBinding(getDefaultVariables(pStep, pMigration, pEnvironment), getFunctionSets(context));
   }

   /** A mutable map, so that subclasses can add to it. */
   protected Map<String, Object> getDefaultVariables(MigrationStep pStep, MigrationObject pMigration, T pEnvironment) {
      Map<String, Object> defaults = new HashMap<>();
      // Example: step "Load1" and object code "ORD" give STEP_NAME = "Load1" and MIGRATION_OBJECT
      // = "ORD" to every script of that step. The binding sets variables after the function
      // closures, so a variable named like a function replaces it.
      defaults.put("STEP_NAME", pStep.getName());
      defaults.put("MIGRATION_OBJECT", pMigration.getCode());
      return defaults;
   }

   /** A mutable list, so that subclasses can add to it. */
   protected List<MigrationFunctions> getFunctionSets(MigrationFunctionsContext pContext) {
      List<MigrationFunctions> functionSets = new ArrayList<>();
      // A subclass that adds its sets after calling super keeps this common set first. If a later
      // set has a method with the same name, its closure replaces this one, because each
      // setVariable overwrites the previous value.
      functionSets.add(new MigrationCommonFunctions(pContext));
      return functionSets;
   }
}
