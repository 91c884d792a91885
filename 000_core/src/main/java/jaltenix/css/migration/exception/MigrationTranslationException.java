package jaltenix.css.migration.exception;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

/**
 * The migration data could not be turned into the files to upload.
 */
public class MigrationTranslationException extends FlexRuntimeException {
   /**
    * The message names what was being written, e.g. the file and the step.
    */
   public MigrationTranslationException(String pMessage, Throwable pCause) {
      super(pMessage, pCause);
   }

   public MigrationTranslationException(Throwable pCause) {
      super(pCause);
   }
}
