// Stand-in for the maker's unchecked exception base (jaltenix.ff.common.core), which can't be had.
package jaltenix.ff.common.core.exceptions;

public class FlexRuntimeException extends RuntimeException {
   public FlexRuntimeException(String pMessage) {
      super(pMessage);
   }

   public FlexRuntimeException(Throwable pCause) {
      super(pCause);
   }

   public FlexRuntimeException(String pMessage, Throwable pCause) {
      super(pMessage, pCause);
   }
}
