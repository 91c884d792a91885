/*
 * Builds the variables and function sets that Groovy migration scripts see when the target is an
 * Oracle Cloud environment. getDefaultVariables adds values in a fixed order: the inherited
 * defaults, the environment user and URL, two action constants, then the run's replacement tokens,
 * and last a resolved language and its display name. getFunctionSets adds one Oracle Cloud
 * function set after the inherited ones.
 */
package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBindingFactory;
import jaltenix.css.migration.groovy.functions.MigrationFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctionsContext;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.plugin.ExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.List;
import java.util.Map;

/**
 * This class is a property-populating Groovy binding class that takes the expected top-level properties
 * from the MigrationGroovyBindingFactory and adds some additional properties and functions
 * specifically for Oracle Cloud.
 *
 */
public class OracleCloudMigrationBindingFactory extends MigrationGroovyBindingFactory<OracleCloudEnvironment> {
  private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudMigrationBindingFactory.class.getName());

  public OracleCloudMigrationBindingFactory(MetadataCache pMetadataCache, ExecutionContext pExecutionContext) {
    super(pMetadataCache, pExecutionContext);
  }

  @Override
  protected Map<String, Object> getDefaultVariables(MigrationStep pStep, MigrationObject pMigration, OracleCloudEnvironment pEnvironment) {
    final String methodName = "getDefaultVariables";

    Map<String, Object> defaults = super.getDefaultVariables(pStep, pMigration, pEnvironment);

    // Location values
    defaults.put("CLOUD_USER", pEnvironment.getUsername());
    defaults.put("FUSION_URL", pEnvironment.getUrl());

    // Migration values
    defaults.put("DT_UPDATE", "Update");
    defaults.put("DT_DELETE", "Delete");

    // The cast assumes the factory was built with a MigrationExecutionContext; any other
    // ExecutionContext fails here with a ClassCastException.
    MigrationExecutionContext context = (MigrationExecutionContext) getExecutionContext();

    // Tokens are added after the fixed entries, so a token named CLOUD_USER, FUSION_URL, DT_UPDATE
    // or DT_DELETE replaces the value set above.
    defaults.putAll(context.getReplacementTokens());

    // A Language token takes precedence, and US is used only when none exists; that code is what
    // the lookup below receives.
    if (!defaults.containsKey("Language"))
      defaults.put("Language", "US");

    try {
      // The display name is fetched from the environment, so a connection or fetch failure aborts
      // building the whole binding with an unchecked exception.
      defaults.put("NLSLanguage", pEnvironment.getLanguageDisplayName((String) defaults.get("Language")));
    } catch (EnvironmentConnectionException | EnvironmentFetchingException pE) {
      throw new FlexRuntimeException("Failed to retrieve NLSLanguage for " + defaults.get("Language"), pE);
    }

    if (LOG.isFiner())
      LOG.logFiner(methodName, "Language {0}, NLSLanguage {1}", defaults.get("Language"), defaults.get("NLSLanguage"));

    return defaults;
  }

  @Override
  protected List<MigrationFunctions> getFunctionSets(MigrationFunctionsContext pContext) {
    List<MigrationFunctions> functionSets = super.getFunctionSets(pContext);

    // The inherited list must be mutable, and the Oracle Cloud set goes at its end.
    functionSets.add(new MigrationOracleCloudFunctions(pContext));

    return functionSets;
  }
}
