/*
 * Checks that testConnection reports a failure, with a message containing "refused", when nothing
 * listens at the URL's port. The port comes from a ServerSocket on port 0 that is closed again
 * before the call, so it was free a moment ago and nothing is listening on it.
 */
package jaltenix.css.oracle.cloud.environment;

import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class OracleCloudEnvironmentTest {

   @Test
   void testConnectionFailsWhereNothingListens() throws Exception {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      CSSEnvironmentTestResponse response = new OracleCloudEnvironment("cloud", Map.of(OracleCloudEnvironment.CSSORACLECLOUD_URL, "http://127.0.0.1:" + port,
         OracleCloudEnvironment.CSSORACLECLOUD_USERNAME, "u", OracleCloudEnvironment.CSSORACLECLOUD_PASSWORD, "p")).testConnection();

      assertFalse(response.isSuccess());
      assertTrue(response.getMessage().contains("refused"), response.getMessage());
   }
}
