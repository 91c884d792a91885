package jaltenix.css.migration.groovy.functions;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The functions every migration script can call.
 */
public class MigrationCommonFunctions extends MigrationFunctions {
   private static final FlexLogger LOG = FlexLogger.getLogger(MigrationCommonFunctions.class.getName());

   public MigrationCommonFunctions(MigrationFunctionsContext pContext) {
      super(pContext);
   }

   /**
    * Runs pSql on the environment, each ? outside quoted text replaced in order by pParams as a
    * quoted SQL literal (null as NULL), and returns the rows.
    */
   public List<LinkedHashMap<String, Object>> cmExecuteSQL(String pSql, Object... pParams)
      throws EnvironmentFetchingException, EnvironmentConnectionException {
      final String methodName = "cmExecuteSQL";
      StringBuilder sql = new StringBuilder();
      boolean inQuotes = false;
      int paramIndex = 0;
      for (char c : pSql.toCharArray()) {
         // Each single quote toggles the quoted state, so a ? inside '...' stays text. A doubled
         // quote '' toggles twice and leaves the state unchanged.
         if (c == '\'') {
            inQuotes = !inQuotes;
         }
         if (c == '?' && !inQuotes) {
            // Parameters are taken in order, e.g. "a = ? and b = '?'" with (null) gives "a = NULL
            // and b = '?'".
            Object param = pParams[paramIndex++];
            // Every non-null parameter becomes quoted text through toString, so the number 5 is
            // written as a quoted string.
            sql.append(param == null ? "NULL" : "'" + CoreUtils.escapeSqlParameter(param.toString()) + "'");
         }
         else {
            sql.append(c);
         }
      }
      // Logs the SQL with the parameter values already filled in.
      LOG.logFiner(methodName, "Running {0}", sql);
      return getContext().getEnvironment().fetchDataForSql(sql.toString(), LinkedHashMap::new);
   }
}
