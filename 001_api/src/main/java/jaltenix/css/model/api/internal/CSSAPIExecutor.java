/*
 * Runs environment status checks at the same time on one shared work-stealing pool, so that
 * several connection tests don't wait on each other. invokeAllParallelStatus reads the current
 * user on the calling thread and wraps each call so that it runs signed in as that user. It then
 * waits for every task and collects the responses in the order of the calls. When a task fails,
 * the cause of the first failure in that order is thrown unchecked.
 */
package jaltenix.css.model.api.internal;

import jaltenix.core.services.security.FlexSecurityManagerFactory;
import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs API work in parallel, each task under the user who asked for it.
 */
public final class CSSAPIExecutor {
   /**
    * The only instance; every caller shares its pool.
    */
   private static final CSSAPIExecutor INSTANCE = new CSSAPIExecutor();

   private final ExecutorService mExecutor = Executors.newWorkStealingPool();

   public static CSSAPIExecutor singleton() {
      return INSTANCE;
   }

   /** Runs the status checks in parallel; the responses are in the order of pCalls. */
   public List<CSSEnvironmentTestResponse> invokeAllParallelStatus(List<EnvironmentStatusCheckCall> pCalls) {
      FlexSecurityManagerFactory security = FlexSecurityManagerFactory.getInstance();
      // Read here on the calling thread so that each task can sign in as the same user on a pool
      // thread.
      String user = security.getCurrentUser();
      List<Callable<CSSEnvironmentTestResponse>> tasks = new ArrayList<>();
      for (EnvironmentStatusCheckCall call : pCalls) {
         tasks.add(() -> {
            security.signIn(user);
            try {
               return call.call();
            }
            finally {
               // Resets the pool thread's user after each call, whether the call returned or
               // threw.
               security.signIn(null);
            }
         });
      }
      List<CSSEnvironmentTestResponse> responses = new ArrayList<>();
      try {
         // invokeAll returns only when every task is done, with futures in task order, so
         // responses line up with pCalls.
         for (Future<CSSEnvironmentTestResponse> future : mExecutor.invokeAll(tasks)) {
            responses.add(future.get());
         }
      }
      catch (InterruptedException e) {
         // Restores the interrupt flag before the failure is thrown on.
         Thread.currentThread().interrupt();
         throw new FlexRuntimeException(e);
      }
      catch (ExecutionException e) {
         // Throws the task's own exception rather than the ExecutionException that wraps it.
         throw new FlexRuntimeException(e.getCause());
      }
      return responses;
   }
}
