// Stand-in for the maker's common utilities (jaltenix.ff.common.core), which can't be had: the checks
// and conversions the product calls.
package jaltenix.ff.common.core.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class FlexCommonUtils {
   private FlexCommonUtils() {
   }

   /** Null, an empty string, collection, map or array. */
   public static boolean isEmpty(Object pValue) {
      if (pValue == null) {
         return true;
      }
      if (pValue instanceof CharSequence s) {
         return s.length() == 0;
      }
      if (pValue instanceof Collection<?> c) {
         return c.isEmpty();
      }
      if (pValue instanceof Map<?, ?> m) {
         return m.isEmpty();
      }
      return pValue.getClass().isArray() && Array.getLength(pValue) == 0;
   }

   public static boolean isNotEmpty(Object pValue) {
      return !isEmpty(pValue);
   }

   public static boolean areEqual(Object pFirst, Object pSecond) {
      return Objects.equals(pFirst, pSecond);
   }

   public static boolean areNotEqual(Object pFirst, Object pSecond) {
      return !areEqual(pFirst, pSecond);
   }

   public static boolean isInteger(String pValue) {
      try {
         Integer.parseInt(pValue);
         return true;
      }
      catch (NumberFormatException | NullPointerException e) {
         return false;
      }
   }

   public static boolean isLong(String pValue) {
      try {
         Long.parseLong(pValue);
         return true;
      }
      catch (NumberFormatException | NullPointerException e) {
         return false;
      }
   }

   /** The value's text, or null for null. */
   public static String toString(Object pValue) {
      return pValue == null ? null : pValue.toString();
   }

   /** The items' texts joined by the separator. */
   public static String toString(Collection<?> pValues, String pSeparator) {
      return pValues.stream().map(String::valueOf).collect(Collectors.joining(pSeparator));
   }

   /** Closes a JDBC statement, result set or connection, ignoring failures. */
   public static void closeJDBCResource(AutoCloseable pResource) {
      if (pResource != null) {
         try {
            pResource.close();
         }
         catch (Exception e) {
            // nothing more can be done with a resource that fails to close
         }
      }
   }

   /** The message of the deepest cause that has one, cut to pMaxLength characters. */
   public static String extractErrorMessage(Throwable pError, int pMaxLength) {
      String message = null;
      for (Throwable t = pError; t != null; t = t.getCause()) {
         if (t.getMessage() != null) {
            message = t.getMessage();
         }
         if (t.getCause() == t) {
            break;
         }
      }
      if (message == null) {
         message = pError == null ? "" : pError.getClass().getName();
      }
      return message.length() > pMaxLength ? message.substring(0, pMaxLength) : message;
   }

   public static void sleep(long pMillis) {
      try {
         Thread.sleep(pMillis);
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
