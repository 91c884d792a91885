package jaltenix.css.model.api;

import jaltenix.core.dataaccess.exceptions.FlexSecurityViolationException;
import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.core.dataaccess.jdbc.framework.FlexDBQueryCriteria;
import jaltenix.core.services.security.FlexSecurityObjectType;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the CRUD APIs: transactions, data objects by ids and criteria, and the access-check hooks.
 *
 * @param <D> data object, <R> database row, <K> key, <A> database access
 */
public abstract class AbstractCSSCrudAPI<D, R, K, A extends AbstractCSSCrudAPI.CrudDBAccess<D>> {
   /**
    * Failures are logged here as warnings before being rethrown, so callers need not log them
    * again.
    */
   private static final FlexLogger LOG = FlexLogger.getLogger(AbstractCSSCrudAPI.class.getName());

   /** The database access every API's access object gives. */
   public interface CrudDBAccess<D> {
      /**
       * The criteria select which rows are returned; an implementation reads within the
       * transaction it was built with.
       */
      List<D> getDataObjects(FlexDBQueryCriteria pCriteria) throws Exception;
   }

   /** Work done in a transaction. */
   @FunctionalInterface
   public interface TransactionWork<T> {
      T run(FlexTransaction pTransaction) throws Exception;
   }

   protected abstract A getDBAccess(FlexTransaction pTransaction);

   /**
    * Runs pWork in a new transaction, which is rolled back unless the work commits it; failures are
    * thrown unchecked.
    */
   protected <T> T useTransaction(String pMethodName, TransactionWork<T> pWork) {
      // try-with-resources closes the transaction before the catch block runs, so an uncommitted
      // transaction is already closed when the failure is logged.
      try (FlexTransaction transaction = new FlexTransaction()) {
         return pWork.run(transaction);
      }
      catch (Exception e) {
         LOG.logWarning(pMethodName, e, "Transaction failed");
         throw handleException(e);
      }
   }

   /** The exception to throw for pError: itself when unchecked, else wrapped. */
   protected RuntimeException handleException(Exception pError) {
      // Unchecked exceptions such as FlexSecurityViolationException pass through with their own
      // type, so callers can still catch them by type.
      return pError instanceof RuntimeException runtimeError ? runtimeError : new FlexRuntimeException(pError);
   }

   /**
    * The data objects among pIds that also meet pCriteria, in key order; with object-level security,
    * only those the current user may read.
    */
   public List<D> getDataObjectsIN(List<K> pIds, FlexDBQueryCriteria pCriteria) {
      // Ids the user may not read are dropped quietly rather than failing the whole call.
      List<K> ids = isObjectLevelSecuritySupported() && pIds != null ? pIds.stream().filter(this::isReadPermitted).toList() : pIds;
      // When no id is left, the database is never queried.
      if (FlexCommonUtils.isEmpty(ids)) {
         return new ArrayList<>();
      }
      // This adds the key filter to the caller's criteria object, so reusing that object keeps the
      // filter.
      pCriteria.andKeyIn(ids);
      return useTransaction("getDataObjectsIN", t -> getDBAccess(t).getDataObjects(pCriteria));
   }

   private boolean isReadPermitted(K pId) {
      try {
         doPreReadAccessCheck(pId);
         return true;
      }
      catch (FlexSecurityViolationException e) {
         return false;
      }
   }

   /**
    * Subclasses return true to filter getDataObjectsIN by doPreReadAccessCheck.
    */
   protected boolean isObjectLevelSecuritySupported() {
      return false;
   }

   protected FlexSecurityObjectType getFlexSecurityObjectType() {
      return null;
   }

   protected void doPreCreateAccessCheck() throws FlexSecurityViolationException {
   }

   protected void doPreReadAccessCheck(K pId) throws FlexSecurityViolationException {
   }

   protected void doPreUpdateAccessCheck(D pDataObject) throws FlexSecurityViolationException {
   }

   protected void doPreDeleteAccessCheck(K pId) throws FlexSecurityViolationException {
   }
}
