/*
 * A checked exception that the CSSDataSource reads declare beside EnvironmentFetchingException; it
 * is built from a message or a cause.
 */
package jaltenix.css.core.environment;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

public class EnvironmentConnectionException extends FlexCheckedException {
   public EnvironmentConnectionException(String pMessage) {
      super(pMessage);
   }

   public EnvironmentConnectionException(Throwable pCause) {
      super(pCause);
   }
}
