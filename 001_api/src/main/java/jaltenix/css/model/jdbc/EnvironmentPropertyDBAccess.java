/*
 * Builds an environment's property values as one flat map, using the caller's transaction. A
 * property with a plain value maps its code to that value. A property linked to a credential is
 * replaced by the credential's values, which CSSSecretManager reads. Later rows overwrite earlier
 * ones that produce the same key.
 */
package jaltenix.css.model.jdbc;

import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.css.model.secret.CSSSecretManager;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads environments' properties.
 */
public class EnvironmentPropertyDBAccess {
   private final FlexTransaction mTransaction;

   public EnvironmentPropertyDBAccess(FlexTransaction pTransaction) {
      mTransaction = pTransaction;
   }

   /** The environment's property values by code; a property with a credential gives the credential's values. */
   public Map<String, Serializable> getEnvironmentPropertyValues(Long pEnvironmentId) throws SQLException, FlexCheckedException {
      Map<String, Serializable> values = new HashMap<>();
      try (PreparedStatement statement = mTransaction.getConnection().prepareStatement(
         "SELECT PROPERTY_CODE, PROPERTY_VALUE, CREDENTIAL_ID FROM CSS_ENVIRONMENT_PROPERTY WHERE ENVIRONMENT_ID = ?")) {
         statement.setLong(1, pEnvironmentId);
         try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
               // getLong returns 0 for SQL NULL, so wasNull is what separates "no credential" from
               // a credential id.
               long credentialId = resultSet.getLong(3);
               if (resultSet.wasNull()) {
                  values.put(resultSet.getString(1), resultSet.getString(2));
               }
               else {
                  // The test shows how keys are named: property CSSORACLEEBS_DB with credential
                  // values USERNAME and PASSWORD yields the keys CSSORACLEEBS_DB_USERNAME and
                  // CSSORACLEEBS_DB_PASSWORD.
                  values.putAll(new CSSSecretManager().getSecret(credentialId).getSecretValuesMap(resultSet.getString(1)));
               }
            }
         }
      }
      return values;
   }
}
