/*
 * Serves environment records on top of the generic CRUD base, adding lookups with properties or
 * permissions, connection tests and batch health status. Each public method runs its
 * CSSAccessChecker check before any database work, then calls useTransaction, which hands a
 * transaction to getDBAccess so every query in one callback shares that transaction. Connection
 * tests pick a plugin integration by the environment's application type, build a CSSEnvironment
 * from property values and run the test through that plugin. EnvironmentHealthCache is shared
 * state: the detail-based testConnection writes to it, and getEnvironmentStatusesIN both reads it
 * and fills it.
 */
package jaltenix.css.model.api;

import jaltenix.core.dataaccess.exceptions.FlexSecurityViolationException;
import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.core.dataaccess.jdbc.framework.FlexDBQueryCriteria;
import jaltenix.core.services.secret.Secret;
import jaltenix.core.services.security.FlexSecurityManagerFactory;
import jaltenix.core.services.security.FlexSecurityObjectType;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.model.api.internal.CSSAPIExecutor;
import jaltenix.css.model.api.internal.EnvironmentStatusCheckCall;
import jaltenix.css.model.cache.EnvironmentHealthCache;
import jaltenix.css.model.enums.CSSApplicationTypeEnum;
import jaltenix.css.model.enums.EnvironmentStatusEnum;
import jaltenix.css.model.jdbc.EnvironmentDBAccess;
import jaltenix.css.model.jdbc.EnvironmentPropertyDBAccess;
import jaltenix.css.model.jdbc.entities.EnvironmentDBRow;
import jaltenix.css.model.jdbc.generated.queries.environment.EnvironmentCredentialUsageQueryResultRow;
import jaltenix.css.model.plugin.PluginIntegrationFactory;
import jaltenix.css.model.pojo.EnvironmentDataObject;
import jaltenix.css.model.pojo.EnvironmentPropertyDataObject;
import jaltenix.css.model.pojo.EnvironmentStatusDataObject;
import jaltenix.css.model.pojo.EnvironmentWithPermissions;
import jaltenix.css.model.pojo.EnvironmentWithProperties;
import jaltenix.css.model.secret.CSSSecretManager;
import jaltenix.css.model.security.CSSAccessChecker;
import jaltenix.css.model.security.CSSSecurityConstants;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Environment API
 */
public class EnvironmentAPI
    extends AbstractCSSCrudAPI<EnvironmentDataObject, EnvironmentDBRow, Long, EnvironmentDBAccess> {
  private static final FlexLogger LOG = FlexLogger.getLogger(EnvironmentAPI.class.getName());

  /**
   * Selecting environments by application type.
   */
  public List<EnvironmentDataObject> getEnvironmentsByApplicationType(CSSApplicationTypeEnum pApplicationType) {
    String methodName = "getEnvironmentsByApplicationType";
    LOG.logInfoEntering(methodName, pApplicationType);

    // The query runs inside useTransaction with a DB access object bound to that transaction; the
    // list comes straight from that query.
    List<EnvironmentDataObject> environments = useTransaction(methodName,
      t -> getDBAccess(t).getEnvironmentsByApplicationType(pApplicationType));

    LOG.logInfoExiting(methodName, environments);
    return environments;
  }

  /**
   * Returns the environment together with its property values.
   */
  public EnvironmentWithProperties getEnvironmentWithProperties(Long pEnvironmentId) {
    LOG.logFinerEntering("getEnvironmentWithProperties", pEnvironmentId);

    // The check runs before the transaction opens, so a denied caller fails without touching the
    // database.
    CSSAccessChecker.checkReadAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT, pEnvironmentId);

    EnvironmentWithProperties response = useTransaction("getEnvironmentWithProperties", t -> {
      // The environment row and its property values are read through the same transaction t, so
      // both come from one consistent unit of work.
      EnvironmentDataObject environment = getDBAccess(t).getById(pEnvironmentId);
      EnvironmentWithProperties environmentWithProperties = new EnvironmentWithProperties(environment);
      environmentWithProperties.setProperties(new EnvironmentPropertyDBAccess(t).getEnvironmentPropertyValues(pEnvironmentId));
      return environmentWithProperties;
    });

    LOG.logFinerExiting("getEnvironmentWithProperties");
    return response;
  }

  /**
   * Test Connection Response
   *
   * @param pEnvironmentId Environment Id
   * @return Response
   */
  public CSSEnvironmentTestResponse testConnection(Long pEnvironmentId) {
    String methodName = "testConnection";
    LOG.logInfoEntering("testConnection", pEnvironmentId);
    CSSEnvironmentTestResponse response = null;
    // Any Exception, including a failed read access check, a plugin lookup error or a failing
    // test, is caught and turned into an unsuccessful response. The message comes from
    // extractErrorMessage with a limit of 100, so this overload does not throw for those failures.
    try {
      EnvironmentWithProperties environment = getEnvironmentWithProperties(pEnvironmentId);
      // This path uses the stored property values, skips setup and leaves EnvironmentHealthCache
      // unchanged, unlike the overload that takes property details.
      CSSEnvironment cssEnvironment =
          PluginIntegrationFactory.getInstance(environment.getApplicationType()).getEnvironmentInstance(
              environment.getName(),
              environment.getProperties());
      response = PluginIntegrationFactory.getInstance(environment.getApplicationType())
                                         .runStatement(cssEnvironment::testConnection);

    } catch (Exception e) {
      LOG.logWarning(methodName, e, "Test connection failed for {0}", pEnvironmentId);
      response = new CSSEnvironmentTestResponse(false, FlexCommonUtils.extractErrorMessage(e, 100));
    }
    LOG.logInfoExiting(methodName, response);
    return response;
  }

  /**
   * Test Connection Response
   *
   * @param environment         Environment
   * @param pEnvironmentDetails Environment Details
   * @return Response
   */
  public CSSEnvironmentTestResponse testConnection(EnvironmentDataObject environment,
                                                   List<EnvironmentPropertyDataObject> pEnvironmentDetails) {
    String methodName = "testConnection";
    LOG.logInfoEntering("testConnection", environment);
    // The null check must come before getEnvironmentId, which is the first use of the argument.
    if (environment == null) {
      throw new IllegalArgumentException("Environment cannot be null");
    }
    Long environmentId = environment.getEnvironmentId();
    // Without create/update permission on this environment, the supplied property list is ignored
    // and the stored environment is tested by id instead, with that overload's catch-all error
    // handling.
    if (!hasEnvironmentCreateUpdateAccess(environmentId)) {
      CSSEnvironmentTestResponse response = testConnection(environmentId);
      LOG.logInfoExiting("testConnection", response);
      return response;
    }
    Map<String, Serializable> envProperties = new HashMap<>();
    // A property with a credential id is replaced by the values of its secret, keyed from the
    // property code and merged with putAll. Other properties are stored as code to value. Entries
    // with the same key overwrite earlier ones, so the list order decides which value wins.
    for(EnvironmentPropertyDataObject p:pEnvironmentDetails){
      if (p.getCredentialId() != null) {
        try {
          Secret secret = new CSSSecretManager().getSecret(p.getCredentialId());
          envProperties.putAll(secret.getSecretValuesMap(p.getPropertyCode()));
        } catch (FlexCheckedException pE) {
          // A secret lookup failure is converted by handleException and thrown, so this overload,
          // unlike the id-based one, propagates errors to the caller.
          throw handleException(pE);
        }
      }
      else {
        envProperties.put(p.getPropertyCode(), p.getPropertyValue());
      }
    }
    CSSEnvironment cssEnvironment =
        PluginIntegrationFactory.getInstance(environment.getApplicationType()).getEnvironmentInstance(environment.getName(),
            envProperties);

    //First we call setup always so that the objects get initialized
    try {
      // Setup failures are only logged, so the connection test below still runs on a partly
      // initialised environment.
      PluginIntegrationFactory.getInstance(environment.getApplicationType()).runStatement(() -> {
        cssEnvironment.setup();
        return null;
      });
    } catch (Exception e) {
      LOG.logWarning(methodName, e, "Ignore setup failure for {0}", cssEnvironment);
    }

    // The test runs outside any try block, so an exception here reaches the caller and the cache
    // is not updated; only a returned response is stored.
    CSSEnvironmentTestResponse response = PluginIntegrationFactory.getInstance(environment.getApplicationType()).runStatement(cssEnvironment::testConnection);
    EnvironmentHealthCache.singleton().updateEnvironmentStatus(environment.getEnvironmentId(), response);
    LOG.logInfoExiting("testConnection", response);
    return response;
  }

  /**
   * Getting the Environment Status of a Group of Environments.
   */
  public List<EnvironmentStatusDataObject> getEnvironmentStatusesIN(List<Long> pEnvironmentIds) {
    // Returns one status per active environment found among the ids. For example, with ids 1, 2
    // and 3, where 2 is inactive and 1 is already cached, only 3 is tested and the result holds
    // entries for 1 and 3. Inactive or unknown ids are left out, and the order follows the list
    // returned by getDataObjectsIN.
    String methodName = "getEnvironmentStatusesIN";
    LOG.logInfoEntering(methodName, pEnvironmentIds);
    List<EnvironmentStatusDataObject> result = new ArrayList<>();
    //First get the active environments among the requested ids
    FlexDBQueryCriteria criteria = EnvironmentDBRow.getTableDef().createQueryCriteria();
    // Only rows flagged "Y" in the active column are considered, so inactive environments are
    // neither tested nor reported.
    criteria.andEqual(EnvironmentDBRow.ISACTIVE_INDEX, "Y");
    List<EnvironmentDataObject> environments = new EnvironmentAPI().getDataObjectsIN(pEnvironmentIds, criteria);
    // If no active environment matches, an empty list is returned and no cache lookup or test
    // happens.
    if (FlexCommonUtils.isNotEmpty(environments)) {
      Map<Long, CSSEnvironmentTestResponse> responseMap = new HashMap<>();
      //Now check the cache for environment response
      List<EnvironmentDataObject> uncachedEnvironments = new ArrayList<>();
      for (EnvironmentDataObject env : environments) {
        // A null from getIfCached means there is no usable entry, so that environment joins the
        // list to be tested.
        CSSEnvironmentTestResponse cached = EnvironmentHealthCache.singleton()
            .getIfCached(env.getEnvironmentId());
        if (cached != null) {
          responseMap.put(env.getEnvironmentId(), cached);
        } else {
          uncachedEnvironments.add(env);
        }
      }
      //Now see if there are any uncached environments to test
      if (FlexCommonUtils.isNotEmpty(uncachedEnvironments)) {
        List<EnvironmentStatusCheckCall> callables = new ArrayList<>();
        for (EnvironmentDataObject env : uncachedEnvironments) {
          callables.add(new EnvironmentStatusCheckCall(env.getEnvironmentId()));
        }
        // Each uncached environment gets its own EnvironmentStatusCheckCall, and the calls are
        // handed to the shared executor together.
        List<CSSEnvironmentTestResponse> testResponses = CSSAPIExecutor.singleton()
            .invokeAllParallelStatus(callables);
        // Responses are paired with environments by index, which relies on invokeAllParallelStatus
        // returning one response per callable in the same order.
        for (int i = 0; i < uncachedEnvironments.size(); i++) {
          EnvironmentDataObject env = uncachedEnvironments.get(i);
          CSSEnvironmentTestResponse testResponse = testResponses.get(i);
          responseMap.put(env.getEnvironmentId(), testResponse);
          //Now update the cache for future requests
          EnvironmentHealthCache.singleton().updateEnvironmentStatus(env.getEnvironmentId(), testResponse);
        }
      }
      for (EnvironmentDataObject env : environments) {
        CSSEnvironmentTestResponse testResponse = responseMap.get(env.getEnvironmentId());
        EnvironmentStatusDataObject status = new EnvironmentStatusDataObject();
        status.setEnvironmentId(env.getEnvironmentId());
        // A successful test maps to HEALTHY with no message; otherwise the status is UNHEALTHY and
        // carries the test's message.
        if (testResponse.isSuccess()) {
          status.setStatus(EnvironmentStatusEnum.HEALTHY);
        } else {
          status.setStatus(EnvironmentStatusEnum.UNHEALTHY);
          status.setMessage(testResponse.getMessage());
        }
        result.add(status);
      }
    }
    LOG.logInfoExiting(methodName, result);
    return result;
  }

  /**
   * Returns an Instance of {@link EnvironmentDBAccess}
   */
  @Override
  protected EnvironmentDBAccess getDBAccess(FlexTransaction pTransaction) {
    // A new access object is built for every transaction, so it never outlives the transaction it
    // was given.
    return new EnvironmentDBAccess(pTransaction);
  }

  /**
   * Enables object level security.
   */
  protected boolean isObjectLevelSecuritySupported() {
    return true;
  }

  /**
   * Returning the flex security object type to support object level security.
   */
  @Override
  protected FlexSecurityObjectType getFlexSecurityObjectType() {
    return CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT;
  }

  /**
   * Returning the environment data object with its permissions.
   */
  public EnvironmentWithPermissions getEnvironmentWithPermissions(Long pEnvironmentId) {
    LOG.logInfoEntering("getEnvironmentWithPermissions", pEnvironmentId);
    // Read access for this specific id is checked before the transaction opens.
    CSSAccessChecker.checkReadAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT, pEnvironmentId);
    EnvironmentWithPermissions response =
        useTransaction("getEnvironmentWithPermissions", t -> getDBAccess(t).getEnvironmentWithPermissions(pEnvironmentId));
    LOG.logInfoExiting("getEnvironmentWithPermissions", response);
    return response;
  }

  /**
   * Create an environment and setting the permissions along with it.
   */
  public EnvironmentWithPermissions createEnvironmentWithPermissions(EnvironmentWithPermissions pPojo) {
    LOG.logInfoEntering("createEnvironmentWithPermissions", pPojo);
    // Creation has no id yet, so only type-level create access is checked.
    doPreCreateAccessCheck();
    EnvironmentWithPermissions response = useTransaction("createEnvironmentWithPermissions", t -> {
      EnvironmentWithPermissions envWithPermissions = getDBAccess(t).createEnvironmentWithPermissions(pPojo);
      // The commit happens inside the callback, so the environment and its permissions are saved
      // together in one transaction.
      t.commit();
      return envWithPermissions;
    });
    LOG.logInfoExiting("createEnvironmentWithPermissions", response);
    return response;
  }

  /**
   * Update an environment and update the permissions along with it.
   */
  public EnvironmentWithPermissions updateEnvironmentWithPermissions(EnvironmentWithPermissions pPojo) {
    LOG.logInfoEntering("updateEnvironmentWithPermissions", pPojo);
    // The per-object check needs the environment id, so it runs only when a pojo is given.
    if (pPojo != null) {
      CSSAccessChecker.checkCreateUpdateAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT, pPojo.getEnvironmentId());
    }
    EnvironmentWithPermissions response = useTransaction("updateEnvironmentWithPermissions", t -> {
      EnvironmentWithPermissions envWithPermissions = getDBAccess(t).updateEnvironmentWithPermissions(pPojo);
      // Commit inside the callback keeps the environment update and its permission changes in one
      // transaction.
      t.commit();
      return envWithPermissions;
    });
    LOG.logInfoExiting("updateEnvironmentWithPermissions", response);
    return response;
  }


  /**
   * Pre-create access check.
   */
  @Override
  protected void doPreCreateAccessCheck() throws FlexSecurityViolationException {
    CSSAccessChecker.checkCreateAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT);
  }

  /**
   * Base-class hook: the read check is made against the specific environment id.
   */
  @Override
  protected void doPreReadAccessCheck(Long pId) throws FlexSecurityViolationException {
    CSSAccessChecker.checkReadAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT, pId);
  }

  /**
   * Base-class hook: the update check uses the data object's own id and is skipped when the object
   * is null.
   */
  @Override
  protected void doPreUpdateAccessCheck(EnvironmentDataObject pDataObject) throws FlexSecurityViolationException {
    if (pDataObject != null) {
      CSSAccessChecker.checkCreateUpdateAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT, pDataObject.getEnvironmentId());
    }
  }
  /**
   * getFlexSecurityObjectType in this class always returns the environment constant, so the delete
   * check always runs here.
   */
  @Override
  protected void doPreDeleteAccessCheck(Long pId) throws FlexSecurityViolationException {
    if (getFlexSecurityObjectType() != null) {
      CSSAccessChecker.checkDeleteAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT, pId);
    }
  }

  /**
   * Asks the security manager directly for a yes-or-no answer instead of going through a throwing
   * checker, so testConnection can choose a path rather than fail.
   */
  private boolean hasEnvironmentCreateUpdateAccess(Long pEnvironmentId) {
    return FlexSecurityManagerFactory.getInstance()
               .isActionPermitted(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT.getCode(),
                   CSSAccessChecker.CREATEUPDATE_ACTION_TYPE.getCode(), pEnvironmentId);
  }
  /**
   * Read access on the environment is checked first, then the credential usage rows are loaded in
   * one transaction and returned unchanged.
   */
  public List<EnvironmentCredentialUsageQueryResultRow> getCredentialUsageForEnvironment(Long pEnvironmentId) {
    LOG.logInfoEntering("getCredentialUsageForEnvironment", pEnvironmentId);
    CSSAccessChecker.checkReadAccess(CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT, pEnvironmentId);
    List<EnvironmentCredentialUsageQueryResultRow> response =
            useTransaction("getCredentialUsageForEnvironment", t -> getDBAccess(t).getCredentialUsageForEnvironment(pEnvironmentId));
    LOG.logInfoExiting("getCredentialUsageForEnvironment", response);
    return response;
  }
}
