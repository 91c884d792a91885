/*
 * A checked exception that the CSSDataSource reads declare beside EnvironmentConnectionException;
 * it is built from a message or a cause.
 */
package jaltenix.css.core.environment;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

public class EnvironmentFetchingException extends FlexCheckedException {
   public EnvironmentFetchingException(String pMessage) {
      super(pMessage);
   }

   public EnvironmentFetchingException(Throwable pCause) {
      super(pCause);
   }
}
