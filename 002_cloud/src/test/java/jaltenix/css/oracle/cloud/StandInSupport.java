/*
 * Wraps one OracleCloudStandIn server for a test. The constructor starts it with the given seed
 * files, the property and environment methods point an OracleCloudEnvironment at it, and close
 * stops it. Tests therefore use it in try-with-resources or pair it with an @AfterAll hook.
 * migration builds a one-step MigrationExecutionContext against the same server.
 */
package jaltenix.css.oracle.cloud;

import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.stubs.oraclecloud.OracleCloudStandIn;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the Oracle Cloud stand-in on a free loopback port for a test class, and gives the
 * environment properties that point at it.
 */
public final class StandInSupport implements AutoCloseable {
   public static final String USER = "CSS_ADMIN";
   public static final String PASSWORD = "Welcome1";

   private final OracleCloudStandIn mStandIn;

   public StandInSupport(Path... pSeeds) throws Exception {
      // Port 0 lets the server take any free port, which getUrl reads back afterwards; the seed
      // paths are passed on in their given order.
      mStandIn = OracleCloudStandIn.start(0, USER, PASSWORD, List.of(pSeeds));
   }

   public String getUrl() {
      return "http://127.0.0.1:" + mStandIn.getPort();
   }

   /**
    * Returns a fresh map on each call. The password is a parameter so a test can try a wrong one
    * while the user stays the same.
    */
   public HashMap<String, Serializable> properties(String pPassword) {
      HashMap<String, Serializable> properties = new HashMap<>();
      properties.put(OracleCloudEnvironment.CSSORACLECLOUD_URL, getUrl());
      properties.put(OracleCloudEnvironment.CSSORACLECLOUD_USERNAME, USER);
      properties.put(OracleCloudEnvironment.CSSORACLECLOUD_PASSWORD, pPassword);
      return properties;
   }

   public OracleCloudEnvironment environment() {
      return new OracleCloudEnvironment("stand-in", properties(PASSWORD));
   }

   /** A migration run of one step, named by its migration object, over records with the given values. */
   @SafeVarargs
   public final MigrationExecutionContext migration(Path pRoot, Map<String, String> pTokens, String pCode, Map<String, Object>... pRecords) {
      MigrationStep step = new MigrationStep();
      step.setName(pCode);
      // pCode serves as both the step name and its single migration object code.
      step.setMigrationObjectCodes(List.of(pCode));
      for (Map<String, Object> values : pRecords) {
         MigrationStep.MigrationRecord record = new MigrationStep.MigrationRecord();
         record.setValues(values);
         step.getRecords().add(record);
      }
      // The tokens are copied into a HashMap, so an immutable map such as Map.of can be passed in.
      return new MigrationExecutionContext(pRoot.toString(), new HashMap<>(pTokens), new PluginDataSourceInput("stand-in", properties(PASSWORD)), List.of(step));
   }

   @Override
   public void close() {
      mStandIn.stop();
   }
}
