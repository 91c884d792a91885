/*
 * Reads and writes CSS_ENVIRONMENT rows and their CSS_PERMISSION rows on a transaction the caller
 * passes in; none of the instance methods commits it. Lookups by criteria go through
 * FlexDBQueryCriteria and EnvironmentDBRow, while the permission, credential-usage and write
 * statements are hand-written prepared statements. Create and update both write the environment
 * row, then its permissions, and then read the environment back with its permissions, so the
 * caller gets what the database now holds. Permissions are stored as one row per principal and
 * action, tagged with the environment security object type. createSchema is the one exception: it
 * opens and commits a transaction of its own.
 */
package jaltenix.css.model.jdbc;

import jaltenix.core.dataaccess.jdbc.FlexTransaction;
import jaltenix.core.dataaccess.jdbc.framework.FlexDBQueryCriteria;
import jaltenix.css.model.api.AbstractCSSCrudAPI;
import jaltenix.css.model.enums.CSSApplicationTypeEnum;
import jaltenix.css.model.jdbc.entities.EnvironmentDBRow;
import jaltenix.css.model.jdbc.generated.queries.environment.EnvironmentCredentialUsageQueryResultRow;
import jaltenix.css.model.pojo.EnvironmentDataObject;
import jaltenix.css.model.pojo.EnvironmentWithPermissions;
import jaltenix.css.model.security.CSSSecurityConstants;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes environments and their permissions.
 */
public class EnvironmentDBAccess implements AbstractCSSCrudAPI.CrudDBAccess<EnvironmentDataObject> {
   /**
    * Every permission row this class writes carries this code, and every read and delete filters
    * on it.
    */
   private static final String PERMISSION_OBJECT_TYPE = CSSSecurityConstants.SECURITY_OBJECT_TYPE_ENVIRONMENT.getCode();

   /**
    * Owned by the caller, who decides whether the work is committed.
    */
   private final FlexTransaction mTransaction;

   public EnvironmentDBAccess(FlexTransaction pTransaction) {
      mTransaction = pTransaction;
   }

   /** Creates the tables of schema.sql where missing; the host calls it before using the API. */
   public static void createSchema() throws IOException, SQLException {
      String sql;
      try (InputStream in = EnvironmentDBAccess.class.getResourceAsStream("schema.sql")) {
         sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      try (FlexTransaction transaction = new FlexTransaction();
           Statement statement = transaction.getConnection().createStatement()) {
         // Each semicolon-separated piece runs as one statement; blank pieces, such as the text
         // after the last semicolon, are skipped.
         for (String ddl : sql.split(";")) {
            if (!ddl.isBlank()) {
               statement.execute(ddl);
            }
         }
         // Without this commit, closing the transaction would roll the DDL and inserts back.
         transaction.commit();
      }
   }

   @Override
   public List<EnvironmentDataObject> getDataObjects(FlexDBQueryCriteria pCriteria) throws SQLException {
      List<EnvironmentDataObject> environments = new ArrayList<>();
      // Each array holds one row's values in the column order of EnvironmentDBRow's table
      // definition.
      for (Object[] values : pCriteria.select(mTransaction)) {
         environments.add(new EnvironmentDBRow(values).toDataObject());
      }
      return environments;
   }

   public List<EnvironmentDataObject> getEnvironmentsByApplicationType(CSSApplicationTypeEnum pApplicationType) throws SQLException {
      // The type is stored as the enum constant's name, so the filter compares against name(); for
      // example, CLOUD matches rows holding "CLOUD".
      return getDataObjects(EnvironmentDBRow.getTableDef().createQueryCriteria()
         .andEqual(EnvironmentDBRow.APPLICATIONTYPE_INDEX, pApplicationType.name()));
   }

   public EnvironmentDataObject getById(Long pEnvironmentId) throws SQLException {
      List<EnvironmentDataObject> environments = getDataObjects(EnvironmentDBRow.getTableDef().createQueryCriteria()
         .andEqual(EnvironmentDBRow.ENVIRONMENTID_INDEX, pEnvironmentId));
      // A missing id raises an unchecked error rather than returning null;
      // getEnvironmentWithPermissions and both write methods rely on this.
      if (environments.isEmpty()) {
         throw new FlexRuntimeException("Environment " + pEnvironmentId + " not found");
      }
      return environments.get(0);
   }

   public EnvironmentWithPermissions getEnvironmentWithPermissions(Long pEnvironmentId) throws SQLException {
      // Starts from a copy of the environment. Its permissions map is the default TreeMap, so
      // principals come out sorted, and the ORDER BY sorts each principal's actions. For example,
      // stored READ and CREATEUPDATE for carol read back as {carol=[CREATEUPDATE, READ]}.
      EnvironmentWithPermissions environment = new EnvironmentWithPermissions(getById(pEnvironmentId));
      try (PreparedStatement statement = mTransaction.getConnection().prepareStatement("SELECT PRINCIPAL, ACTION_CODE"
         + " FROM CSS_PERMISSION WHERE OBJECT_TYPE = ? AND OBJECT_ID = ? ORDER BY PRINCIPAL, ACTION_CODE")) {
         statement.setString(1, PERMISSION_OBJECT_TYPE);
         statement.setLong(2, pEnvironmentId);
         try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
               // The first row for a principal creates that principal's list; later rows append to
               // it.
               environment.getPermissions().computeIfAbsent(resultSet.getString(1), k -> new ArrayList<>()).add(resultSet.getString(2));
            }
         }
      }
      return environment;
   }

   public EnvironmentWithPermissions createEnvironmentWithPermissions(EnvironmentWithPermissions pEnvironment) throws SQLException {
      long environmentId;
      // Asks the driver to return the generated ENVIRONMENT_ID so the permissions can be keyed to
      // the new row.
      try (PreparedStatement statement = mTransaction.getConnection().prepareStatement(
         "INSERT INTO CSS_ENVIRONMENT (NAME, APPLICATION_TYPE, ISACTIVE) VALUES (?, ?, ?)", new String[] {"ENVIRONMENT_ID"})) {
         setEnvironmentValues(statement, pEnvironment);
         statement.executeUpdate();
         try (ResultSet keys = statement.getGeneratedKeys()) {
            // The single insert produces exactly one generated key row.
            keys.next();
            environmentId = keys.getLong(1);
         }
      }
      savePermissions(environmentId, pEnvironment.getPermissions());
      // Reading back fills in the new id and returns the permissions in sorted order.
      return getEnvironmentWithPermissions(environmentId);
   }

   /** Updates the environment and replaces its permissions. */
   public EnvironmentWithPermissions updateEnvironmentWithPermissions(EnvironmentWithPermissions pEnvironment) throws SQLException {
      // The id must be set; a null Long fails with NullPointerException when it is unboxed for
      // setLong.
      Long environmentId = pEnvironment.getEnvironmentId();
      try (PreparedStatement statement = mTransaction.getConnection().prepareStatement(
         "UPDATE CSS_ENVIRONMENT SET NAME = ?, APPLICATION_TYPE = ?, ISACTIVE = ? WHERE ENVIRONMENT_ID = ?")) {
         setEnvironmentValues(statement, pEnvironment);
         // The id goes in the fourth placeholder because setEnvironmentValues fills the first
         // three.
         statement.setLong(4, environmentId);
         statement.executeUpdate();
      }
      // Deleting all of the environment's rows before saving makes the passed map the complete new
      // set; an empty map leaves no permissions.
      try (PreparedStatement statement = mTransaction.getConnection().prepareStatement(
         "DELETE FROM CSS_PERMISSION WHERE OBJECT_TYPE = ? AND OBJECT_ID = ?")) {
         statement.setString(1, PERMISSION_OBJECT_TYPE);
         statement.setLong(2, environmentId);
         statement.executeUpdate();
      }
      savePermissions(environmentId, pEnvironment.getPermissions());
      // An unknown id fails here, and the transaction is not committed.
      return getEnvironmentWithPermissions(environmentId);
   }

   public List<EnvironmentCredentialUsageQueryResultRow> getCredentialUsageForEnvironment(Long pEnvironmentId) throws SQLException {
      List<EnvironmentCredentialUsageQueryResultRow> rows = new ArrayList<>();
      // The inner join lists only properties whose credential id matches a stored credential;
      // properties with a plain value are left out.
      try (PreparedStatement statement = mTransaction.getConnection().prepareStatement(
         "SELECT p.PROPERTY_CODE, c.CREDENTIAL_ID, c.NAME FROM CSS_ENVIRONMENT_PROPERTY p JOIN CSS_CREDENTIAL c"
            + " ON c.CREDENTIAL_ID = p.CREDENTIAL_ID WHERE p.ENVIRONMENT_ID = ? ORDER BY p.PROPERTY_CODE")) {
         statement.setLong(1, pEnvironmentId);
         try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
               rows.add(new EnvironmentCredentialUsageQueryResultRow(resultSet.getString(1), resultSet.getLong(2), resultSet.getString(3)));
            }
         }
      }
      return rows;
   }

   /**
    * Fills the first three placeholders, which share the same order in both the insert and the
    * update. The application type must not be null, because name() is called on it.
    */
   private static void setEnvironmentValues(PreparedStatement pStatement, EnvironmentDataObject pEnvironment) throws SQLException {
      pStatement.setString(1, pEnvironment.getName());
      pStatement.setString(2, pEnvironment.getApplicationType().name());
      // Stored as Y or N; EnvironmentDBRow reads back only "Y" as active.
      pStatement.setString(3, pEnvironment.isActive() ? "Y" : "N");
   }

   /**
    * Writes one insert per principal and action pair, reusing the same statement. A principal with
    * an empty action list writes no rows, so that principal does not appear in the read-back.
    */
   private void savePermissions(Long pEnvironmentId, Map<String, List<String>> pPermissions) throws SQLException {
      try (PreparedStatement statement = mTransaction.getConnection().prepareStatement(
         "INSERT INTO CSS_PERMISSION (OBJECT_TYPE, OBJECT_ID, PRINCIPAL, ACTION_CODE) VALUES (?, ?, ?, ?)")) {
         for (Map.Entry<String, List<String>> permission : pPermissions.entrySet()) {
            for (String action : permission.getValue()) {
               statement.setString(1, PERMISSION_OBJECT_TYPE);
               statement.setLong(2, pEnvironmentId);
               statement.setString(3, permission.getKey());
               statement.setString(4, action);
               statement.executeUpdate();
            }
         }
      }
   }
}
