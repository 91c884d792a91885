package jaltenix.css.oracle.ebs.environment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the NLS_LANGUAGE of the connection's Oracle session. */
public final class OracleNlsSessionLanguageReader {
   private final Connection mConnection;

   public OracleNlsSessionLanguageReader(Connection pConnection) {
      mConnection = pConnection;
   }

   /** The session's language, e.g. AMERICAN, or null when the session reports none. */
   public String readCurrentLanguage() throws SQLException {
      // The parameter name is a bind value; only the first matching row is read, and no row gives
      // null.
      try (PreparedStatement stmt = mConnection.prepareStatement("SELECT value FROM nls_session_parameters WHERE parameter = ?")) {
         stmt.setString(1, "NLS_LANGUAGE");
         try (ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
         }
      }
   }
}
