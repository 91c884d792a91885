/*
 * Runs ConnectionWrapper, OracleNlsSessionLanguageReader and OracleEntityContextProcedureExecutor
 * against in-memory H2 in Oracle mode. Each test gets a fresh database holding a one-row
 * nls_session_parameters table. A proxy over the H2 connection rewrites the language ALTER SESSION
 * into an update of that table, so a second connection can read back what a wrapper set.
 * setContext is registered as an H2 alias and records its arguments in CALLS.
 */
package jaltenix.css.oracle.ebs.environment;

import jaltenix.css.core.metadata.pojo.CSSCodeValue;
import jaltenix.css.core.metadata.pojo.EntityContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** ConnectionWrapper and the entity context procedure on H2 in Oracle mode. */
public class OracleSessionTest {
   /**
    * Static because H2 calls setContext as a static method; it is cleared before use.
    */
   private static final List<String> CALLS = new ArrayList<>();

   private String mUrl;
   private Connection mH2;

   /** The procedure H2 runs for the entity context. */
   public static void setContext(String pOrgId, String pMode) {
      CALLS.addAll(Arrays.asList(pOrgId, pMode));
   }

   @BeforeEach
   void createSession() throws SQLException {
      // nanoTime keeps the name unique per test, DB_CLOSE_DELAY=-1 keeps the data after
      // connections close, and NON_KEYWORDS=VALUE allows the column name value.
      mUrl = "jdbc:h2:mem:nls" + System.nanoTime() + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
      mH2 = DriverManager.getConnection(mUrl);
      try (Statement stmt = mH2.createStatement()) {
         stmt.execute("CREATE TABLE nls_session_parameters (parameter VARCHAR2(30), value VARCHAR2(64))");
         stmt.execute("INSERT INTO nls_session_parameters VALUES ('NLS_LANGUAGE', 'AMERICAN')");
      }
   }

   // H2 has no ALTER SESSION: the statement is turned into an update of the session parameter table.
   private Connection oracleSession() {
      return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (p, m, a) -> {
         // 33 is the length of the fixed prefix, so the rest, the quoted language, becomes the new
         // value: ALTER SESSION SET NLS_LANGUAGE = 'O''X' turns into SET value = 'O''X'.
         if (m.getName().equals("prepareStatement") && a[0].toString().startsWith("ALTER SESSION SET NLS_LANGUAGE = ")) {
            a[0] = "UPDATE nls_session_parameters SET value = " + a[0].toString().substring(33) + " WHERE parameter = 'NLS_LANGUAGE'";
         }
         try {
            return m.invoke(mH2, a);
         }
         catch (InvocationTargetException e) {
            // Rethrows the SQLException itself rather than the reflection wrapper.
            throw e.getCause();
         }
      });
   }

   // Read through a second connection, so it works after the wrapper closed the first.
   private String language() throws SQLException {
      try (Connection connection = DriverManager.getConnection(mUrl)) {
         return new OracleNlsSessionLanguageReader(connection).readCurrentLanguage();
      }
   }

   @Test
   void connectionWrapperSwitchesLanguageAndPutsItBackOnClose() throws SQLException {
      // Constructing the wrapper already switches the language.
      ConnectionWrapper wrapper = new ConnectionWrapper(oracleSession(), "CANADIAN FRENCH");
      assertEquals("CANADIAN FRENCH", language());
      wrapper.close();
      // Close restores the language read before the switch and closes the connection.
      assertEquals("AMERICAN", language());
      assertTrue(mH2.isClosed());
   }

   @Test
   void cachedConnectionWrapperStaysOpenInItsLanguage() throws SQLException {
      // The quote must survive both the setter's escaping and the rewrite.
      ConnectionWrapper wrapper = new ConnectionWrapper(oracleSession(), "O'X");
      assertEquals("O'X", language());
      wrapper.setCached(true);
      wrapper.close();
      // When cached, close leaves both the language and the connection as they are.
      assertEquals("O'X", language());
      assertFalse(mH2.isClosed());
   }

   @Test
   void entityContextProcedureIsCalledWithTokenValues() throws SQLException {
      try (Statement stmt = mH2.createStatement()) {
         stmt.execute("CREATE ALIAS set_ctx FOR \"" + getClass().getName() + ".setContext\"");
      }
      CSSCodeValue orgId = new CSSCodeValue();
      orgId.setValue(":EntityId");
      CSSCodeValue mode = new CSSCodeValue();
      mode.setValue("S");
      EntityContext context = new EntityContext();
      context.setProcedure("set_ctx");
      context.setParameters(List.of(orgId, mode));
      CALLS.clear();
      // The token value '204' carries SQL quotes, which the procedure does not receive; arguments
      // arrive in parameter order, and S is taken literally.
      new OracleEntityContextProcedureExecutor(mH2).execute(context, Map.of(":EntityId", "'204'"));
      assertEquals(List.of("204", "S"), CALLS);
   }
}
