/*
 * Wraps a JDBC connection so that a requested NLS_LANGUAGE is applied to the Oracle session for
 * the wrapper's lifetime. The constructor reads the session's current language and switches only
 * when the requested one differs, ignoring case. Close restores the original language and closes
 * the connection, unless the wrapper is cached or already closed.
 */
package jaltenix.css.oracle.ebs.environment;

import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class ConnectionWrapper
   implements Closeable
{
   private static final FlexLogger LOG = FlexLogger.getLogger(ConnectionWrapper.class.getName());

   private final Connection mConnection;

   // Read only when a non-empty language is requested; otherwise it stays null.
   private String mOriginalLanguage;
   // Stays null when no switch was made, so resetNlsLanguage does nothing.
   private String mAdjustedLanguage;

   private boolean mClosed;
   // While true, close leaves the connection open and keeps the adjusted language on the session.
   private boolean mCached;

   public ConnectionWrapper(Connection pConnection, String pNlsLanguage)
      throws SQLException
   {
      mConnection = Objects.requireNonNull(pConnection, "connection");
      adjustNlsLanguage(pNlsLanguage);
   }

   public Connection getConnection()
   {
      return mConnection;
   }

   void setCached(boolean pCached)
   {
      mCached = pCached;
   }

   private void adjustNlsLanguage(String pNlsLanguage)
      throws SQLException
   {
      if (FlexCommonUtils.isNotEmpty(pNlsLanguage)) {
         mOriginalLanguage = new OracleNlsSessionLanguageReader(mConnection).readCurrentLanguage();
         LOG.logFiner("adjustNlsLanguage", "Input NLS_LANGUAGE {0}", new Object[]{pNlsLanguage});
         LOG.logFiner("adjustNlsLanguage", "Original NLS_LANGUAGE {0}", new Object[]{mOriginalLanguage});
         if (!pNlsLanguage.equalsIgnoreCase(mOriginalLanguage)) {
            LOG.logFiner("adjustNlsLanguage", "set NLS_LANGUAGE {0}", new Object[]{pNlsLanguage});
            new OracleNlsSessionLanguageSetter(mConnection).setLanguage(pNlsLanguage);
            mAdjustedLanguage = pNlsLanguage;
         }
      }
   }

   private void resetNlsLanguage()
   {
      if (mAdjustedLanguage != null && !mAdjustedLanguage.equalsIgnoreCase(mOriginalLanguage)) {
         try {
            new OracleNlsSessionLanguageSetter(mConnection).setLanguage(mOriginalLanguage);
         }
         catch (SQLException pE) {
            // A failed reset is logged, not thrown, so close still goes on to close the
            // connection.
            LOG.logWarning("resetNlsLanguage", "Failed to reset NLS_LANGUAGE to: " + mOriginalLanguage, pE);
         }
      }
   }

   @Override
   public void close()
   {
      // cached connections stay open for reuse
      if (mClosed || mCached) {
         return;
      }
      // Set before the reset so that any later call to close returns at once.
      mClosed = true;
      resetNlsLanguage();
      FlexCommonUtils.closeJDBCResource(mConnection);
   }
}
