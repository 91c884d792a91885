/*
 * main runs its steps in a fixed order: schema, credential rows, grant and sign-in, then one loop
 * that creates the environments and collects their ids. Later loops reuse those ids to update,
 * read, test and list them. Direct table writes go through sql, which binds its values to the ?
 * marks in order and commits each statement in its own transaction, so each row is committed
 * before the next API call. Each API answer goes through print as JSON. The run ends by switching
 * the thread's user to otherUser and repeating one connection test.
 */
package jaltenix.css.examples;

import com.fasterxml.jackson.databind.ObjectMapper;
import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.core.services.security.FlexSecurityManagerFactory;
import jaltenix.css.model.api.EnvironmentAPI;
import jaltenix.css.model.enums.CSSApplicationTypeEnum;
import jaltenix.css.model.jdbc.EnvironmentDBAccess;
import jaltenix.css.model.pojo.EnvironmentPropertyDataObject;
import jaltenix.css.model.pojo.EnvironmentWithPermissions;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the environment API: creates the schema, stores the credentials, signs
 * the user in, then creates each environment of the JSON input named on the command line through
 * the API (its properties stored by the host, as the API saves none) and prints each API answer.
 */
public class EnvironmentApiExample {
   /** The user's input. */
   public record Input(String user, List<Credential> credentials, List<Environment> environments,
                       List<EnvironmentPropertyDataObject> editedProperties, String otherUser) {
   }

   public record Credential(Long id, String name, Map<String, String> values) {
   }

   /** An environment; credentialProperties name the credential a property takes its values from. */
   public record Environment(EnvironmentWithPermissions environment, Map<String, String> properties,
                             Map<String, Long> credentialProperties) {
   }

   public static void main(String[] pArgs) throws Exception {
      // Only pArgs[0] is read, and with no argument this throws ArrayIndexOutOfBoundsException;
      // Jackson fills the records from JSON properties named like their components.
      Input input = new ObjectMapper().readValue(new File(pArgs[0]), Input.class);
      FlexSecurityManagerFactory security = FlexSecurityManagerFactory.getInstance();
      // The schema must exist before any of the inserts below and before the grant.
      EnvironmentDBAccess.createSchema();
      // Credentials are stored first so that the ids named in credentialProperties already exist
      // when the property rows refer to them.
      for (Credential credential : input.credentials()) {
         sql("INSERT INTO CSS_CREDENTIAL (CREDENTIAL_ID, NAME) VALUES (?, ?)", credential.id(), credential.name());
         for (Map.Entry<String, String> value : credential.values().entrySet()) {
            sql("INSERT INTO CSS_CREDENTIAL_VALUE (CREDENTIAL_ID, VALUE_KEY, SECRET_VALUE) VALUES (?, ?, ?)",
               credential.id(), value.getKey(), value.getValue());
         }
      }
      // The grant uses a null object id, so it names no single environment; only input.user() is
      // granted here, and otherUser gets nothing.
      security.grant(input.user(), "CSS_ENVIRONMENT", null, "CREATEUPDATE");
      security.signIn(input.user());

      EnvironmentAPI api = new EnvironmentAPI();
      List<Long> ids = new ArrayList<>();
      for (Environment environment : input.environments()) {
         // The id comes from the create answer and is kept in ids for the loops after this one.
         Long id = api.createEnvironmentWithPermissions(environment.environment()).getEnvironmentId();
         ids.add(id);
         // Plain properties fill PROPERTY_VALUE, while the loop below fills CREDENTIAL_ID instead
         // and leaves PROPERTY_VALUE unset.
         for (Map.Entry<String, String> property : environment.properties().entrySet()) {
            sql("INSERT INTO CSS_ENVIRONMENT_PROPERTY (ENVIRONMENT_ID, PROPERTY_CODE, PROPERTY_VALUE) VALUES (?, ?, ?)", id,
               property.getKey(), property.getValue());
         }
         for (Map.Entry<String, Long> property : environment.credentialProperties().entrySet()) {
            sql("INSERT INTO CSS_ENVIRONMENT_PROPERTY (ENVIRONMENT_ID, PROPERTY_CODE, CREDENTIAL_ID) VALUES (?, ?, ?)", id,
               property.getKey(), property.getValue());
         }
         // The environment is read again only after its property rows are stored.
         print("created", api.getEnvironmentWithPermissions(id));
      }
      for (Long id : ids) {
         EnvironmentWithPermissions environment = api.getEnvironmentWithPermissions(id);
         // The name gets a suffix, e.g. "Dev" becomes "Dev (updated)".
         environment.setName(environment.getName() + " (updated)");
         print("updated " + id, api.updateEnvironmentWithPermissions(environment));
         print("with properties " + id, api.getEnvironmentWithProperties(id));
         print("credential usage " + id, api.getCredentialUsageForEnvironment(id));
         print("test connection " + id, api.testConnection(id));
      }
      for (CSSApplicationTypeEnum type : CSSApplicationTypeEnum.values()) {
         print("by application type " + type, api.getEnvironmentsByApplicationType(type));
      }
      // From here ids.get(0) needs at least one environment in the input; with none, the run stops
      // with IndexOutOfBoundsException.
      print("statuses", api.getEnvironmentStatusesIN(ids));
      // Tests the edited values of the first environment; its answer is cached for the status.
      print("test connection " + ids.get(0) + " with edited properties",
         api.testConnection(api.getEnvironmentWithPermissions(ids.get(0)), input.editedProperties()));
      // The statuses are printed a second time, after the edited-properties test, so the two
      // answers can be compared.
      print("statuses", api.getEnvironmentStatusesIN(ids));
      // otherUser signs in on the same thread and holds no grant from this run.
      security.signIn(input.otherUser());
      print("test connection " + ids.get(0) + " as " + input.otherUser(), api.testConnection(ids.get(0)));
   }

   /**
    * pValues bind by position, i + 1, because JDBC parameters count from 1; their count must match
    * the ? marks in pSql.
    */
   private static void sql(String pSql, Object... pValues) throws Exception {
      try (FlexTransaction transaction = new FlexTransaction(); PreparedStatement statement = transaction.getConnection().prepareStatement(pSql)) {
         for (int i = 0; i < pValues.length; i++) {
            statement.setObject(i + 1, pValues[i]);
         }
         statement.executeUpdate();
         // The commit comes before the try block closes the transaction and the statement.
         transaction.commit();
      }
   }

   private static void print(String pWhat, Object pAnswer) throws Exception {
      // A new ObjectMapper is made on each call; the answer is printed after a "== label: "
      // prefix.
      System.out.println("== " + pWhat + ": " + new ObjectMapper().writeValueAsString(pAnswer));
   }
}
