package jaltenix.css.migration.exception;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

/**
 * A migration step could not be run or its upload failed.
 */
public class MigrationAPIException extends FlexRuntimeException {
   /**
    * For a failure found here, with no underlying exception.
    */
   public MigrationAPIException(String pMessage) {
      super(pMessage);
   }

   /**
    * Wraps a failure thrown by code the step called.
    */
   public MigrationAPIException(Throwable pCause) {
      super(pCause);
   }
}
