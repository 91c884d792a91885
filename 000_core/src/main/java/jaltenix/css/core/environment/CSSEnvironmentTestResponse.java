package jaltenix.css.core.environment;

import java.io.Serializable;

/**
 * The answer of an environment's connection test: whether it succeeded, and why not.
 */
public class CSSEnvironmentTestResponse implements Serializable {
   private final boolean mSuccess;
   private final String mMessage;

   public CSSEnvironmentTestResponse(boolean pSuccess, String pMessage) {
      mSuccess = pSuccess;
      mMessage = pMessage;
   }

   public boolean isSuccess() {
      return mSuccess;
   }

   public String getMessage() {
      return mMessage;
   }

   @Override
   public String toString() {
      // A null message is left out: CSSEnvironmentTestResponse(true) against
      // CSSEnvironmentTestResponse(false, timeout).
      return "CSSEnvironmentTestResponse(" + mSuccess + (mMessage == null ? "" : ", " + mMessage) + ")";
   }
}
