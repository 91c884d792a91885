package jaltenix.css.model.api;

import jaltenix.core.dataaccess.exceptions.FlexSecurityViolationException;
import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.core.services.security.FlexSecurityManagerFactory;
import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.model.cache.EnvironmentHealthCache;
import jaltenix.css.model.enums.CSSApplicationTypeEnum;
import jaltenix.css.model.enums.EnvironmentStatusEnum;
import jaltenix.css.model.jdbc.EnvironmentDBAccess;
import jaltenix.css.model.jdbc.generated.queries.environment.EnvironmentCredentialUsageQueryResultRow;
import jaltenix.css.model.pojo.EnvironmentDataObject;
import jaltenix.css.model.pojo.EnvironmentPropertyDataObject;
import jaltenix.css.model.pojo.EnvironmentStatusDataObject;
import jaltenix.css.model.pojo.EnvironmentWithPermissions;
import jaltenix.css.stubs.oraclecloud.OracleCloudStandIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import static jaltenix.css.model.enums.CSSApplicationTypeEnum.CLOUD;
import static jaltenix.css.model.enums.CSSApplicationTypeEnum.EBS;
import static org.junit.jupiter.api.Assertions.*;

class EnvironmentAPITest {
   /**
    * signIn on this manager sets the user seen by the API calls that follow.
    */
   private static final FlexSecurityManagerFactory SECURITY = FlexSecurityManagerFactory.getInstance();
   /**
    * Property code of the EBS JDBC URL.
    */
   private static final String URL = "CSSORACLEEBS_JDBC_URL";
   /**
    * An EBS JDBC URL that the tests expect to fail to connect; they assert only that the test is
    * unsuccessful.
    */
   private static final String NOWHERE = "jdbc:oracle:thin:@//127.0.0.1:1/EBS";

   private final EnvironmentAPI mApi = new EnvironmentAPI();

   @BeforeAll
   static void createSchema() throws Exception {
      EnvironmentDBAccess.createSchema();
      // A null object id, the same id checkCreateAccess asks about.
      SECURITY.grant("admin", "CSS_ENVIRONMENT", null, "CREATEUPDATE");
      SECURITY.grant("admin", "CSS_ENVIRONMENT", null, "READ");
      // Credential 1 backs every property row that the tests link with CREDENTIAL_ID 1.
      sql("INSERT INTO CSS_CREDENTIAL VALUES (1, 'apps')");
      sql("INSERT INTO CSS_CREDENTIAL_VALUE VALUES (1, 'USERNAME', 'apps'), (1, 'PASSWORD', 'secret')");
   }

   @BeforeEach
   void signIn() {
      // Tests switch users partway through, so each one starts again as admin.
      SECURITY.signIn("admin");
   }

   /**
    * Commits its own transaction so that the API's separate transactions see the rows.
    */
   static void sql(String pSql, Object... pValues) throws Exception {
      try (FlexTransaction t = new FlexTransaction(); PreparedStatement s = t.getConnection().prepareStatement(pSql)) {
         for (int i = 0; i < pValues.length; i++) {
            s.setObject(i + 1, pValues[i]);
         }
         s.executeUpdate();
         t.commit();
      }
   }

   /**
    * Creates the environment through the API, then stores its URL property directly, under the EBS
    * or the cloud code depending on the type.
    */
   private Long create(CSSApplicationTypeEnum pType, boolean pActive, Map<String, List<String>> pPermissions, String pUrl) throws Exception {
      EnvironmentWithPermissions environment = new EnvironmentWithPermissions();
      environment.setName(pType + " environment");
      environment.setApplicationType(pType);
      environment.setActive(pActive);
      environment.setPermissions(pPermissions);
      Long id = mApi.createEnvironmentWithPermissions(environment).getEnvironmentId();
      sql("INSERT INTO CSS_ENVIRONMENT_PROPERTY (ENVIRONMENT_ID, PROPERTY_CODE, PROPERTY_VALUE) VALUES (?, ?, ?)", id,
         pType == EBS ? URL : "CSSORACLECLOUD_URL", pUrl);
      return id;
   }

   @Test
   void createsAndUpdatesWithThePermissionsTheChecksRead() throws Exception {
      Long id = create(EBS, true, Map.of("bob", List.of("READ")), NOWHERE);
      SECURITY.signIn("bob");
      // bob's READ grant on this environment lets him read it back, permissions included.
      assertEquals(Map.of("bob", List.of("READ")), mApi.getEnvironmentWithPermissions(id).getPermissions());

      SECURITY.signIn("admin");
      EnvironmentWithPermissions environment = mApi.getEnvironmentWithPermissions(id);
      environment.setName("EBS test");
      environment.setPermissions(Map.of("carol", List.of("READ", "CREATEUPDATE")));
      mApi.updateEnvironmentWithPermissions(environment);
      EnvironmentWithPermissions updated = mApi.getEnvironmentWithPermissions(id);
      assertEquals("EBS test", updated.getName());
      // Actions come back sorted by ACTION_CODE, so the saved READ, CREATEUPDATE returns as
      // CREATEUPDATE, READ.
      assertEquals(Map.of("carol", List.of("CREATEUPDATE", "READ")), updated.getPermissions());

      SECURITY.signIn("bob");
      // The update replaced bob's grant with carol's, so bob is now refused.
      assertThrows(FlexSecurityViolationException.class, () -> mApi.getEnvironmentWithPermissions(id));
   }

   @Test
   void readsPropertiesWithCredentialValuesAndListsCredentialUsage() throws Exception {
      Long id = create(EBS, true, Map.of(), NOWHERE);
      // Links property CSSORACLEEBS_DB to credential 1; reading expands it into two keys prefixed
      // with the property code.
      sql("INSERT INTO CSS_ENVIRONMENT_PROPERTY (ENVIRONMENT_ID, PROPERTY_CODE, CREDENTIAL_ID) VALUES (?, 'CSSORACLEEBS_DB', 1)", id);
      assertEquals(Map.of(URL, NOWHERE, "CSSORACLEEBS_DB_USERNAME", "apps", "CSSORACLEEBS_DB_PASSWORD", "secret"),
         mApi.getEnvironmentWithProperties(id).getProperties());
      List<EnvironmentCredentialUsageQueryResultRow> usage = mApi.getCredentialUsageForEnvironment(id);
      assertEquals(1, usage.size());
      assertEquals("CSSORACLEEBS_DB", usage.get(0).getPropertyCode());
      assertEquals("apps", usage.get(0).getCredentialName());
   }

   @Test
   void listsByApplicationType() throws Exception {
      Long ebs = create(EBS, true, Map.of(), NOWHERE);
      Long cloud = create(CLOUD, true, Map.of(), NOWHERE);
      // Environments from other tests share the schema, so the check uses contains rather than
      // comparing the whole list.
      List<Long> ids = mApi.getEnvironmentsByApplicationType(CLOUD).stream().map(EnvironmentDataObject::getEnvironmentId).toList();
      assertTrue(ids.contains(cloud));
      assertFalse(ids.contains(ebs));
   }

   @Test
   void testConnectionByIdAnswersUnsuccessfulWithTheReason() throws Exception {
      Long id = create(EBS, true, Map.of(), NOWHERE);
      CSSEnvironmentTestResponse response = mApi.testConnection(id);
      assertFalse(response.isSuccess());
      assertNotNull(response.getMessage());

      SECURITY.signIn("mallory");
      // A user without read is not thrown at; testConnection answers unsuccessfully and puts the
      // refusal in the message.
      response = mApi.testConnection(id);
      assertFalse(response.isSuccess());
      assertTrue(response.getMessage().contains("may not READ"), response.getMessage());
   }

   @Test
   void testConnectionTestsEditedValuesOnlyForUsersWhoMaySaveThem() throws Exception {
      // The stored URL is not a URL, while the edited value is NOWHERE; dave holds only READ.
      Long id = create(EBS, true, Map.of("dave", List.of("READ")), "not a url");
      EnvironmentDataObject environment = mApi.getEnvironmentWithPermissions(id);
      EnvironmentPropertyDataObject edited = new EnvironmentPropertyDataObject();
      edited.setPropertyCode(URL);
      edited.setPropertyValue(NOWHERE);

      CSSEnvironmentTestResponse storedValues = mApi.testConnection(id);
      CSSEnvironmentTestResponse editedValues = mApi.testConnection(environment, List.of(edited));
      assertFalse(editedValues.isSuccess());
      // Different messages show that the edited value, not the stored one, was tested.
      assertNotEquals(storedValues.getMessage(), editedValues.getMessage());
      // The result of the edited-values test is cached under the environment's id.
      assertSame(editedValues, EnvironmentHealthCache.singleton().getIfCached(id));

      SECURITY.signIn("dave");
      // For a user who may only read, the edits are ignored and the stored values are tested,
      // giving the stored message.
      assertEquals(storedValues.getMessage(), mApi.testConnection(environment, List.of(edited)).getMessage());
   }

   @Test
   void statusesOfActiveEnvironmentsComeFromTheCacheOrATestUnderTheAskingUser() throws Exception {
      Long active = create(EBS, true, Map.of(), NOWHERE);
      Long inactive = create(EBS, false, Map.of(), NOWHERE);
      Long cached = create(CLOUD, true, Map.of(), NOWHERE);
      // A cached healthy answer, so the cloud environment reports HEALTHY without running a test
      // on its NOWHERE URL.
      EnvironmentHealthCache.singleton().updateEnvironmentStatus(cached, new CSSEnvironmentTestResponse(true, null));

      List<EnvironmentStatusDataObject> statuses = mApi.getEnvironmentStatusesIN(List.of(active, inactive, cached));
      // Statuses keep the order of the requested ids; the inactive environment is left out.
      assertEquals(List.of(active, cached), statuses.stream().map(EnvironmentStatusDataObject::getEnvironmentId).toList());
      assertEquals(EnvironmentStatusEnum.UNHEALTHY, statuses.get(0).getStatus());
      // The failure comes from the connection, not from security, so the parallel test ran as
      // admin.
      assertFalse(statuses.get(0).getMessage().contains("may not"), statuses.get(0).getMessage());
      assertEquals(EnvironmentStatusEnum.HEALTHY, statuses.get(1).getStatus());
      assertNull(statuses.get(1).getMessage());
   }

   @Test
   void refusesUsersWithoutPermission() throws Exception {
      Long id = create(EBS, true, Map.of(), NOWHERE);
      EnvironmentWithPermissions environment = mApi.getEnvironmentWithPermissions(id);
      SECURITY.signIn("mallory");
      // Unlike testConnection, these calls refuse by throwing.
      assertThrows(FlexSecurityViolationException.class, () -> mApi.createEnvironmentWithPermissions(environment));
      assertThrows(FlexSecurityViolationException.class, () -> mApi.updateEnvironmentWithPermissions(environment));
      assertThrows(FlexSecurityViolationException.class, () -> mApi.getEnvironmentWithProperties(id));
      assertThrows(FlexSecurityViolationException.class, () -> mApi.getCredentialUsageForEnvironment(id));
   }

   @Test
   void testConnectionSucceedsForOracleCloudWithItsPasswordFromACredentialAndOnlyReadersGetItsStatus() throws Exception {
      OracleCloudStandIn standIn = OracleCloudStandIn.start(0, "apps", "secret", List.of());
      try {
         Long id = create(CLOUD, true, Map.of(), "http://127.0.0.1:" + standIn.getPort());
         // The CSSORACLECLOUD property takes its username and password from credential 1.
         sql("INSERT INTO CSS_ENVIRONMENT_PROPERTY (ENVIRONMENT_ID, PROPERTY_CODE, CREDENTIAL_ID) VALUES (?, 'CSSORACLECLOUD', 1)", id);
         CSSEnvironmentTestResponse response = mApi.testConnection(id);
         assertTrue(response.isSuccess(), response.getMessage());

         SECURITY.signIn("guest");
         // guest holds no read grant, so the environment is filtered out and no status comes back.
         assertEquals(List.of(), mApi.getEnvironmentStatusesIN(List.of(id)));
         SECURITY.signIn("admin");
         // admin gets HEALTHY, whether from the answer the earlier testConnection cached or from a
         // new test.
         assertEquals(EnvironmentStatusEnum.HEALTHY, mApi.getEnvironmentStatusesIN(List.of(id)).get(0).getStatus());
      }
      finally {
         standIn.stop();
      }
   }
}
