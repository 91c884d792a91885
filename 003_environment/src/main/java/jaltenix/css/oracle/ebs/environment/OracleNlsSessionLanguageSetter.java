package jaltenix.css.oracle.ebs.environment;

import jaltenix.css.core.util.CoreUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Sets the NLS_LANGUAGE of the connection's Oracle session. */
public final class OracleNlsSessionLanguageSetter {
   private final Connection mConnection;

   public OracleNlsSessionLanguageSetter(Connection pConnection) {
      mConnection = pConnection;
   }

   /**
    * pLanguage is a language name such as CANADIAN FRENCH; quotes in it are doubled, so O'X goes
    * in as 'O''X'.
    */
   public void setLanguage(String pLanguage) throws SQLException {
      // ALTER SESSION takes no bind parameters, so the value goes in as a quoted literal.
      String sql = "ALTER SESSION SET NLS_LANGUAGE = '" + CoreUtils.escapeSqlParameter(pLanguage) + "'";
      try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
         stmt.execute();
      }
   }
}
