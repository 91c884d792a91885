/*
 * Checks three static helpers: doubling and undoing single quotes in SQL literals, the retry loop
 * that repeats a call while a check asks for another try, and splitting a long message into
 * several log chunks.
 */
package jaltenix.css.core.util;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class CoreUtilsTest {

   @Test
   void quoting() {
      // A single quote is doubled, so it's becomes it''s; safeUnquoteStringValue strips the outer
      // quotes and halves the doubled quote, and leaves a value without quotes as it is.
      assertEquals("it''s", CoreUtils.escapeSqlParameter("it's"));
      assertEquals("it's", CoreUtils.safeUnquoteStringValue("'it''s'"));
      assertEquals("AMERICAN", CoreUtils.safeUnquoteStringValue("AMERICAN"));
   }

   @Test
   void useRetriesRetriesUntilTheCheckPasses() {
      AtomicInteger calls = new AtomicInteger();
      // An error is retried like an unwanted result.
      Integer result = CoreUtils.useRetries(() -> {
         // Trace: call 1 throws and the check sees e != null, so it retries; call 2 returns 2, and
         // 2 < 3 asks again; call 3 returns 3, the check is false, and 3 is the result.
         if (calls.incrementAndGet() == 1) {
            throw new IllegalStateException("ERROR 404");
         }
         return calls.get();
      }, (r, e) -> e != null || r < 3, 0, 10);
      assertEquals(3, result);
   }

   @Test
   void useRetriesGivesNullWhenTimeRunsOutAndRethrowsErrorsNotRetried() {
      // A check that always asks for another try still ends, with null as the result, for these
      // arguments.
      assertNull(CoreUtils.useRetries(() -> "running", (r, e) -> true, 1, 0));
      // When the check declines to retry an error, the original exception type comes out of
      // useRetries.
      assertThrows(IllegalStateException.class,
         () -> CoreUtils.useRetries(() -> { throw new IllegalStateException("boom"); }, (r, e) -> false, 0, 10));
   }

   @Test
   void logFullMessageInChunksPassesTheWholeMessage() {
      List<String> chunks = new ArrayList<>();
      // 9000 characters must be split into more than one chunk, and joining the chunks in order
      // must give back the message exactly, with nothing lost or repeated at chunk edges.
      String message = "x".repeat(9000);
      CoreUtils.logFullMessageInChunks("m", message, (m, chunk) -> chunks.add(chunk));
      assertTrue(chunks.size() > 1);
      assertEquals(message, String.join("", chunks));
   }
}
