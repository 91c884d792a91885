// Stand-in for the maker's logger (jaltenix.ff.common.core), which can't be had: logs through java.util.logging.
package jaltenix.ff.common.core.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class FlexLogger {
   private final Logger mLogger;

   private FlexLogger(String pName) {
      mLogger = Logger.getLogger(pName);
   }

   public static FlexLogger getLogger(String pName) {
      return new FlexLogger(pName);
   }

   public boolean isFiner() {
      return mLogger.isLoggable(Level.FINER);
   }

   public void logFine(String pMethod, String pMessage, Object... pParams) {
      log(Level.FINE, pMethod, null, pMessage, pParams);
   }

   public void logFiner(String pMethod, String pMessage, Object... pParams) {
      log(Level.FINER, pMethod, null, pMessage, pParams);
   }

   public void logInfo(String pMethod, String pMessage, Object... pParams) {
      log(Level.INFO, pMethod, null, pMessage, pParams);
   }

   public void logWarning(String pMethod, String pMessage, Object... pParams) {
      log(Level.WARNING, pMethod, null, pMessage, pParams);
   }

   public void logWarning(String pMethod, String pMessage, Throwable pError) {
      log(Level.WARNING, pMethod, pError, pMessage);
   }

   public void logWarning(String pMethod, Throwable pError, String pMessage, Object... pParams) {
      log(Level.WARNING, pMethod, pError, pMessage, pParams);
   }

   public void logSevere(String pMethod, String pMessage, Object... pParams) {
      log(Level.SEVERE, pMethod, null, pMessage, pParams);
   }

   public void logSevere(String pMethod, Throwable pError, String pMessage, Object... pParams) {
      log(Level.SEVERE, pMethod, pError, pMessage, pParams);
   }

   public void logInfoEntering(String pMethod, Object... pParams) {
      log(Level.INFO, pMethod, null, "ENTRY {0}", Arrays.deepToString(pParams));
   }

   public void logInfoExiting(String pMethod, Object... pResult) {
      log(Level.INFO, pMethod, null, "RETURN {0}", Arrays.deepToString(pResult));
   }

   public void logFinerEntering(String pMethod, Object... pParams) {
      log(Level.FINER, pMethod, null, "ENTRY {0}", Arrays.deepToString(pParams));
   }

   public void logFinerExiting(String pMethod, Object... pResult) {
      log(Level.FINER, pMethod, null, "RETURN {0}", Arrays.deepToString(pResult));
   }

   public void logFinestEntering(String pMethod, Object... pParams) {
      log(Level.FINEST, pMethod, null, "ENTRY {0}", Arrays.deepToString(pParams));
   }

   public void logFinestExiting(String pMethod, Object... pResult) {
      log(Level.FINEST, pMethod, null, "RETURN {0}", Arrays.deepToString(pResult));
   }

   private void log(Level pLevel, String pMethod, Throwable pError, String pMessage, Object... pParams) {
      if (mLogger.isLoggable(pLevel)) {
         LogRecord record = new LogRecord(pLevel, pMessage);
         record.setLoggerName(mLogger.getName());
         record.setSourceClassName(mLogger.getName());
         record.setSourceMethodName(pMethod);
         record.setParameters(pParams);
         record.setThrown(pError);
         mLogger.log(record);
      }
   }
}
