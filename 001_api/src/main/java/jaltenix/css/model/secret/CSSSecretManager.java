/*
 * Loads a credential's key and value pairs from CSS_CREDENTIAL_VALUE in its own short transaction
 * and wraps them in a Secret.
 */
package jaltenix.css.model.secret;

import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.core.services.secret.Secret;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads stored credentials.
 */
public class CSSSecretManager {
   /** The credential's stored values by key (e.g. USERNAME, PASSWORD). */
   public Secret getSecret(Long pCredentialId) throws FlexCheckedException {
      Map<String, String> values = new HashMap<>();
      // Uses a separate read-only transaction that is never committed, apart from any transaction
      // the caller holds.
      try (FlexTransaction transaction = new FlexTransaction();
           PreparedStatement statement = transaction.getConnection().prepareStatement(
              "SELECT VALUE_KEY, SECRET_VALUE FROM CSS_CREDENTIAL_VALUE WHERE CREDENTIAL_ID = ?")) {
         statement.setLong(1, pCredentialId);
         try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
               values.put(resultSet.getString(1), resultSet.getString(2));
            }
         }
      }
      catch (SQLException e) {
         // Database errors reach the caller as FlexCheckedException.
         throw new FlexCheckedException(e);
      }
      // Zero rows counts as not found, whether the credential is missing or simply has no values.
      if (values.isEmpty()) {
         throw new FlexCheckedException("Credential " + pCredentialId + " not found");
      }
      return new Secret(values);
   }
}
