/*
 * Wraps one environment id as a Callable for the parallel executor; calling it runs a new
 * EnvironmentAPI's connection test on that stored environment.
 */
package jaltenix.css.model.api.internal;

import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.model.api.EnvironmentAPI;

import java.util.concurrent.Callable;

/**
 * Tests one stored environment's connection.
 */
public class EnvironmentStatusCheckCall implements Callable<CSSEnvironmentTestResponse> {
   private final Long mEnvironmentId;

   public EnvironmentStatusCheckCall(Long pEnvironmentId) {
      mEnvironmentId = pEnvironmentId;
   }

   @Override
   public CSSEnvironmentTestResponse call() {
      return new EnvironmentAPI().testConnection(mEnvironmentId);
   }
}
