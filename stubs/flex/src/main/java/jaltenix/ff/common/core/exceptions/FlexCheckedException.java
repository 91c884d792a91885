// Stand-in for the maker's checked exception base (jaltenix.ff.common.core), which can't be had.
package jaltenix.ff.common.core.exceptions;

public class FlexCheckedException extends Exception {
   public FlexCheckedException(String pMessage) {
      super(pMessage);
   }

   public FlexCheckedException(Throwable pCause) {
      super(pCause);
   }

   public FlexCheckedException(String pMessage, Throwable pCause) {
      super(pMessage, pCause);
   }
}
