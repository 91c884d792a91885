package jaltenix.css.oracle.cloud;

import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.stubs.oraclecloud.OracleCloudStandIn;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

/**
 * Starts the Oracle Cloud stand-in on a free loopback port for a test class, and gives the
 * environment properties that point at it.
 */
public final class StandInSupport implements AutoCloseable {
   public static final String USER = "CSS_ADMIN";
   public static final String PASSWORD = "Welcome1";

   private final OracleCloudStandIn mStandIn;

   public StandInSupport(Path... pSeeds) throws Exception {
      mStandIn = OracleCloudStandIn.start(0, USER, PASSWORD, List.of(pSeeds));
   }

   public String getUrl() {
      return "http://127.0.0.1:" + mStandIn.getPort();
   }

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

   @Override
   public void close() {
      mStandIn.stop();
   }
}
