package jaltenix.css.core.util;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

public final class CoreUtils {
   private static final FlexLogger LOG = FlexLogger.getLogger(CoreUtils.class.getName());

   /**
    * Characters per piece: a message of 9000 characters goes out as 4000, 4000 and 1000.
    */
   private static final int LOG_CHUNK_SIZE = 4000;

   private CoreUtils() {
   }

   /** Doubles single quotes so the value can stand inside a SQL string literal. */
   public static String escapeSqlParameter(String pValue) {
      // O'Brien gives O''Brien; surrounding quotes are not added, and null stays null.
      return pValue == null ? null : pValue.replace("'", "''");
   }

   /** 'it''s' gives it's; a value without surrounding single quotes is returned as it is. */
   public static String safeUnquoteStringValue(String pValue) {
      // Both ends must be quotes and the length at least 2, so a lone ' comes back as it is and ''
      // gives the empty string.
      if (pValue != null && pValue.length() >= 2 && pValue.startsWith("'") && pValue.endsWith("'")) {
         return pValue.substring(1, pValue.length() - 1).replace("''", "'");
      }
      return pValue;
   }

   /**
    * Calls pCall until pRetryIf(result, error) says no more, every pIntervalSeconds, and returns
    * the last result, or null once pMaxSeconds run out. An error not retried is rethrown.
    */
   public static <T> T useRetries(Callable<T> pCall, BiPredicate<T, Exception> pRetryIf, int pIntervalSeconds, int pMaxSeconds) {
      String methodName = "useRetries";
      // The deadline is fixed before the first call; 1000L keeps the product in long, so a large
      // pMaxSeconds does not overflow int.
      long deadline = System.currentTimeMillis() + pMaxSeconds * 1000L;
      // pRetryIf sees a result with a null error, or an error with a null result; a null return is
      // ambiguous when pCall itself can return null.
      for (int attempt = 1; ; attempt++) {
         T result = null;
         Exception error = null;
         try {
            result = pCall.call();
         }
         catch (Exception pE) {
            error = pE;
         }
         if (!pRetryIf.test(result, error)) {
            if (error != null) {
               // Checked exceptions are wrapped, so this method throws only unchecked ones.
               throw error instanceof RuntimeException runtimeError ? runtimeError : new FlexRuntimeException(error);
            }
            return result;
         }
         // Stops without sleeping when the next wait would pass the deadline: interval 10 and max
         // 25 give calls at about 0, 10 and 20 seconds, then null.
         if (System.currentTimeMillis() + pIntervalSeconds * 1000L > deadline) {
            LOG.logWarning(methodName, "Gave up after {0} attempts in {1} seconds", attempt, pMaxSeconds);
            return null;
         }
         FlexCommonUtils.sleep(pIntervalSeconds * 1000L);
      }
   }

   /** Passes a long message to pLogger in pieces, so that no log line is cut off. */
   public static void logFullMessageInChunks(String pMethodName, String pMessage, BiConsumer<String, String> pLogger) {
      // A null message is still passed on once, as null.
      if (pMessage == null) {
         pLogger.accept(pMethodName, null);
         return;
      }
      // An empty message logs nothing.
      for (int start = 0; start < pMessage.length(); start += LOG_CHUNK_SIZE) {
         pLogger.accept(pMethodName, pMessage.substring(start, Math.min(pMessage.length(), start + LOG_CHUNK_SIZE)));
      }
   }
}
