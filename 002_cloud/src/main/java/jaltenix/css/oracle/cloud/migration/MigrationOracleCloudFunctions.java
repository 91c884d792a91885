package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.migration.groovy.functions.MigrationCommonFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctionsContext;

/**
 * The Oracle Cloud functions of the migration scripts: descriptive flexfield column values from a
 * flexfield's "Prompt: value" text, e.g.
 * {@code ocBuildDFFValueMap('PER_LOCATIONS_DF', LOCATION_DFF, Language, null, null); ocGetDFFValue('ATTRIBUTE1')}.
 */
public class MigrationOracleCloudFunctions extends MigrationFunctions {
   /**
    * The resolver keeps state between the calls: ocGetDFFValue reads whatever the last
    * ocBuildDFFValueMap on this instance left.
    */
   private final DescriptiveFlexFieldValueResolver mDffResolver = new DescriptiveFlexFieldValueResolver();
   private final MigrationCommonFunctions mCommonFunctions;

   public MigrationOracleCloudFunctions(MigrationFunctionsContext pContext) {
      super(pContext);
      mCommonFunctions = new MigrationCommonFunctions(pContext);
   }

   /** Parses the flexfield text into column values that ocGetDFFValue then reads. */
   public void ocBuildDFFValueMap(String pFlexFieldName, String pFieldValue, String pLanguage, String pEntityName,
                                  String pEntityType) throws EnvironmentFetchingException, EnvironmentConnectionException {
      // Each build replaces the values that ocGetDFFValue sees.
      mDffResolver.buildDFFValueMap(pFlexFieldName, pFieldValue, pLanguage, pEntityName, pEntityType, mCommonFunctions);
   }

   /** The value of a DFF column (e.g. ATTRIBUTE1, or CONTEXT) from the last ocBuildDFFValueMap. */
   public String ocGetDFFValue(String pColumnName) {
      // Only meaningful after ocBuildDFFValueMap has run on this instance.
      return mDffResolver.getDFFValue(pColumnName);
   }
}
