/*
 * Calls the database stored procedure named by an entity context through the given JDBC
 * connection, passing each configured parameter as a string. execute first resolves the parameter
 * values, swapping in replacement tokens. It then builds a JDBC call escape with one placeholder
 * per value, binds the values in order and runs it. Each call opens and closes its own statement
 * on the shared connection.
 */
package jaltenix.css.oracle.ebs.environment;

import jaltenix.css.core.metadata.pojo.CSSCodeValue;
import jaltenix.css.core.metadata.pojo.EntityContext;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class OracleEntityContextProcedureExecutor {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleEntityContextProcedureExecutor.class.getName());
    private final Connection mConnection;

    public OracleEntityContextProcedureExecutor(Connection pConnection) {
        // The connection comes from the caller and is never closed here.
        mConnection = Objects.requireNonNull(pConnection, "connection");
    }

    public void execute(EntityContext pEntityContext, Map<String, String> pReplacementTokens) throws SQLException {
        String methodName = "execute";
        // A null context or empty procedure name makes the call a no-op with nothing sent to the
        // database.
        if (pEntityContext == null || FlexCommonUtils.isEmpty(pEntityContext.getProcedure())) {
            return;
        }

        List<String> parameterValues = resolveParameterValues(pEntityContext.getParameters(), pReplacementTokens);
        String callSql = buildProcedureCallSql(pEntityContext.getProcedure(), parameterValues.size());
        LOG.logFiner(methodName, "Execute {0} with parameters {1}", new Object[]{callSql, parameterValues});

        try (CallableStatement stmt = mConnection.prepareCall(callSql)) {
            for (int i = 0; i < parameterValues.size(); i++) {
                // JDBC indices start at 1, so value i binds to placeholder i + 1, in the order of
                // the context's parameter list.
                stmt.setString(i + 1, parameterValues.get(i));
            }
            stmt.execute();
        }
    }

    private String buildProcedureCallSql(String pProcedure, int pParameterCount) {
        // Example: count 3 gives "?, ?, ?", so procedure P becomes "{call P(?, ?, ?)}"; count 0
        // gives "{call P()}".
        String placeholders = pParameterCount > 0 ? String.join(", ", Collections.nCopies(pParameterCount, "?")) : "";
        return "{call " + pProcedure + "(" + placeholders + ")}";
    }

    private List<String> resolveParameterValues(List<CSSCodeValue> pParameters, Map<String, String> pReplacementTokens) {
        List<String> parameterValues = new ArrayList<>();
        // A null or empty parameter list yields no values, so the procedure is called without
        // arguments.
        if (FlexCommonUtils.isNotEmpty(pParameters)) {
            for (CSSCodeValue parameter : pParameters) {
                parameterValues.add(resolveParameterValue(parameter, pReplacementTokens));
            }
        }
        return parameterValues;
    }

    // A parameter value that names a replacement token is swapped for the token's unquoted value.
    private String resolveParameterValue(CSSCodeValue pParameter, Map<String, String> pReplacementTokens) {
        // A null parameter or null value stays null.
        String value = null;
        if (pParameter != null && pParameter.getValue() != null) {
            value = pParameter.getValue().toString();
        }
        // Token lookup is by exact string; values matching no key pass through unchanged.
        if (value != null && pReplacementTokens != null && pReplacementTokens.containsKey(value)) {
            value = CoreUtils.safeUnquoteStringValue(pReplacementTokens.get(value));
        }
        return value;
    }
}
