// Stand-in for the maker's transaction (jaltenix.core.dataaccess), which can't be had: one JDBC connection, without
// auto-commit, to the URL that the system property css.db.url gives (default an in-memory H2 database).
package jaltenix.core.dataaccess.jdbc;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class FlexTransaction implements AutoCloseable {
   public static final String DB_URL_PROPERTY = "css.db.url";

   private final Connection mConnection;

   public FlexTransaction() throws SQLException {
      mConnection = DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, "jdbc:h2:mem:css;DB_CLOSE_DELAY=-1"));
      mConnection.setAutoCommit(false);
   }

   public Connection getConnection() {
      return mConnection;
   }

   public void commit() throws SQLException {
      mConnection.commit();
   }

   public void rollback() throws SQLException {
      mConnection.rollback();
   }

   /** Rolls back what was not committed and closes the connection. */
   @Override
   public void close() {
      try {
         rollback();
      }
      catch (SQLException e) {
         // the connection is closed below either way
      }
      FlexCommonUtils.closeJDBCResource(mConnection);
   }
}
