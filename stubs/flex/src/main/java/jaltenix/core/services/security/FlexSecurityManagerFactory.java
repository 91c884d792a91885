// Stand-in for the maker's sign-in and permission service (jaltenix.core.services.security), which can't be had:
// the current user per thread, set by the host, and grants by object type, object id (null: every object of the type)
// and action, kept in the CSS_PERMISSION table where the host saves an object's permissions.
package jaltenix.core.services.security;

import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class FlexSecurityManagerFactory {
   private static final FlexSecurityManagerFactory INSTANCE = new FlexSecurityManagerFactory();

   private final ThreadLocal<String> mCurrentUser = new ThreadLocal<>();

   public static FlexSecurityManagerFactory getInstance() {
      return INSTANCE;
   }

   /** Makes pUser the current user of this thread; null signs out. */
   public void signIn(String pUser) {
      mCurrentUser.set(pUser);
   }

   public String getCurrentUser() {
      return mCurrentUser.get();
   }

   /** Grants pUser the action on the object, or on every object of the type when pObjectId is null. */
   public void grant(String pUser, String pObjectTypeCode, Long pObjectId, String pActionCode) {
      try (FlexTransaction transaction = new FlexTransaction();
           PreparedStatement statement = transaction.getConnection().prepareStatement(
              "INSERT INTO CSS_PERMISSION (OBJECT_TYPE, OBJECT_ID, PRINCIPAL, ACTION_CODE) VALUES (?, ?, ?, ?)")) {
         statement.setString(1, pObjectTypeCode);
         statement.setObject(2, pObjectId);
         statement.setString(3, pUser);
         statement.setString(4, pActionCode);
         statement.executeUpdate();
         transaction.commit();
      }
      catch (SQLException e) {
         throw new FlexRuntimeException(e);
      }
   }

   /** Whether the current user holds the action on the object, or on every object of the type. */
   public boolean isActionPermitted(String pObjectTypeCode, String pActionCode, Long pObjectId) {
      if (getCurrentUser() == null) {
         return false;
      }
      try (FlexTransaction transaction = new FlexTransaction();
           PreparedStatement statement = transaction.getConnection().prepareStatement(
              "SELECT 1 FROM CSS_PERMISSION WHERE OBJECT_TYPE = ? AND ACTION_CODE = ? AND PRINCIPAL = ?"
                 + " AND (OBJECT_ID IS NULL OR OBJECT_ID = ?)")) {
         statement.setString(1, pObjectTypeCode);
         statement.setString(2, pActionCode);
         statement.setString(3, getCurrentUser());
         statement.setObject(4, pObjectId);
         try (ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next();
         }
      }
      catch (SQLException e) {
         throw new FlexRuntimeException(e);
      }
   }
}
