/*
 * Connects the reporting framework to an Oracle database through a lazily built Oracle UCP
 * connection pool, and turns entity, filter, list, translation, count and data queries into mapped
 * Java values. Each query goes through streamResultSetFromSql, which borrows a connection, runs
 * the SQL, retries transient failures and hands back a lazy row stream. Closing that stream
 * releases the result set, statement and connection. Between beforeEntityExecution and
 * afterEntityExecution, each thread keeps one cached connection on which an entity context
 * procedure has run, so that entity's queries share that session. cleanup closes the cached
 * connection and destroys the pool, and the next query builds a new one.
 */
package jaltenix.css.oracle.ebs.environment;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.metadata.pojo.CSSListDataSql;
import jaltenix.css.core.metadata.pojo.CSSListItem;
import jaltenix.css.core.metadata.pojo.EntityContext;
import jaltenix.css.core.metadata.pojo.EntityType;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.css.core.metadata.pojo.SQLCheckExistsConditionConfig;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;
import jaltenix.css.core.metadata.tokens.MetadataTokenKey;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.oracle.ebs.applicationSpecific.OracleEBSSpecificResolver;
import jaltenix.css.oracle.ebs.util.ResultSetStreamer;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.input.ModuleEntity;
import jaltenix.css.report.process.sql.EntitySQLBuilder;
import jaltenix.css.report.process.sql.FilterSQLBuilder;
import jaltenix.css.report.process.sql.ListDataSQLBuilder;
import jaltenix.css.report.process.sql.ModuleStepCountSQLBuilder;
import jaltenix.css.report.process.sql.ModuleStepSQLBuilder;
import jaltenix.css.report.process.sql.TranslationSQLBuilder;
import jaltenix.css.report.process.sql.adapter.OracleSQLAdapter;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.ConnectionInitializationCallback;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.apache.commons.lang3.tuple.Pair;

public class OracleEBSEnvironment extends CSSEnvironment {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleEBSEnvironment.class.getName());

    public static final String CSSORACLEEBS_JDBC_URL = "CSSORACLEEBS_JDBC_URL";

    public static final String CSSORACLEEBS_DB_USERNAME = "CSSORACLEEBS_DB_USERNAME";

    public static final String CSSORACLEEBS_DB_PASSWORD = "CSSORACLEEBS_DB_PASSWORD";

    private final String mJdbcUrl;

    private final String mUsername;

    private final String mPassword;

    private PoolDataSource mConnectionPool;

    private final Map<String, String> mLanguageDisplayNameCache = new HashMap<>();

    private final ThreadLocal<ConnectionWrapper> mCachedConnectionWrapper = new ThreadLocal<>();

    /**
     * Each property is cast to String, so a non-String value throws ClassCastException here, and a
     * missing key leaves the field null until the pool is built.
     */
    public OracleEBSEnvironment(String pName, Map<String, Serializable> pProperties) {
        super(pName, pProperties);
        mJdbcUrl = (String) pProperties.get(CSSORACLEEBS_JDBC_URL);
        mUsername = (String) pProperties.get(CSSORACLEEBS_DB_USERNAME);
        mPassword = (String) pProperties.get(CSSORACLEEBS_DB_PASSWORD);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a pool; every later call
     * returns the same pool until cleanup sets the field back to null.
     */
    private synchronized PoolDataSource getConnectionPool() throws SQLException {
        String methodName = "getConnectionPool";
        if (mConnectionPool == null) {
            PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
            // Logs the location the pool class was loaded from, and masks the password in the next
            // line so it never reaches the log.
            LOG.logInfo(methodName, "Pool loaded from {0}", pds.getClass().getProtectionDomain().getCodeSource().getLocation().toString());
            LOG.logInfo(methodName, "Create pool using {0} {1} {2}", mJdbcUrl, mUsername, FlexCommonUtils.isEmpty(mPassword) ? "null" : "*****");
            pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
            pds.setURL(mJdbcUrl);
            pds.setUser(mUsername);
            pds.setPassword(mPassword);

            // The pool starts and stays at one connection and grows to at most 20; each borrowed
            // connection is first checked with the cheap DUAL query.
            pds.setInitialPoolSize(1);
            pds.setMinPoolSize(1);
            pds.setMaxPoolSize(20);
            pds.setValidateConnectionOnBorrow(true);
            pds.setSQLForValidateConnection("SELECT 1 FROM DUAL");
            // Idle connections are dropped after 300 s and any connection after 1800 s of life,
            // while a borrow waits up to 30 s for a free one before failing.
            pds.setInactiveConnectionTimeout(300);
            pds.setTimeToLiveConnectionTimeout(1800);

            pds.setConnectionWaitDuration(Duration.ofSeconds(30));
            // Zero turns off abandoned-connection reclaiming, so a connection held by a slow
            // consumer of a streamed result is not taken back.
            pds.setAbandonedConnectionTimeout(0);
            // Harvesting stays off (Integer.MAX_VALUE): it would reclaim connections still borrowed
            // by open result set streams.
            pds.setConnectionHarvestTriggerCount(Integer.MAX_VALUE);
            pds.setConnectionHarvestMaxCount(5);
            // A connection is retired after 600 s of reuse, and one used within the last 30 s is
            // handed out without running the validation query.
            pds.setMaxConnectionReuseTime(600);
            pds.setSecondsToTrustIdleConnection(30);

            // Oracle Properties
            pds.setConnectionProperty("oracle.net.CONNECT_TIMEOUT", "15000");
            // Connect timeout is 15000 ms and socket read timeout is 300000 ms, so a single query
            // that sends nothing for five minutes fails.
            pds.setConnectionProperty("oracle.jdbc.ReadTimeout", "300000");

            // Set current schema only if different
            if (!"APPS".equalsIgnoreCase(mUsername)) {
                // For any user other than APPS, each new physical connection switches its current
                // schema to APPS, so unqualified table names in the generated SQL resolve there.
                pds.registerConnectionInitializationCallback(new ConnectionInitializationCallback() {
                    public void initialize(Connection connection) throws SQLException {
                        try (Statement stmt = connection.createStatement()) {
                            stmt.execute("ALTER SESSION SET CURRENT_SCHEMA = APPS");
                        }
                    }
                });
            }
            // The identity hash makes the pool name unique to this instance in the process-wide
            // UCP manager, and cleanup destroys the pool by this name.
            pds.setConnectionPoolName("Pool-" + System.identityHashCode(this));
            LOG.logInfo(methodName, "Connection pool {0} created", pds.getConnectionPoolName());
            mConnectionPool = pds;
        }

        return mConnectionPool;
    }

    public Map<String, Serializable> getTranslationData(SqlTranslationProcessConfig pSql, Map<String, String> pReplacementTokens)
            throws EnvironmentConnectionException, EnvironmentFetchingException {
        // The builder supplies both the SQL and the column names that hold the id and the value of
        // each row.
        TranslationSQLBuilder builder = new TranslationSQLBuilder(pSql, this);
        builder.withReplacementTokens(pReplacementTokens);
        try (Stream<Pair<String, String>> stream = streamResultSetFromSql(
                builder.getSQLString(),
                row -> Pair.of(row.get(builder.getIdName()).toString(), row.get(builder.getValueName()).toString()),
                getNlsLanguageFromReplacementTokens(pReplacementTokens)
        )) {
            // For a duplicate id the merge function keeps the first value read, so ids 1→a then
            // 1→b give {1=a}; a null id or value column makes toString throw.
            return stream.collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (a, b) -> a));
        }
    }

    /**
     * Returns the unquoted NLS language token when one is present and non-empty, otherwise null,
     * which tells the connection wrapper no language was asked for.
     */
    private String getNlsLanguageFromReplacementTokens(Map<String, String> pReplacementTokens) {
        if (pReplacementTokens != null) {
            String tokenValue = pReplacementTokens.get(MetadataTokenKey.NLS_LANGUAGE.getReplacementToken());
            if (FlexCommonUtils.isNotEmpty(tokenValue)) {
                return CoreUtils.safeUnquoteStringValue(tokenValue);
            }
        }
        return null;
    }

    public List<ModuleEntity> getEntities(EntityType pEntityType, Map<String, String> pReplacementTokens) throws EnvironmentConnectionException, EnvironmentFetchingException {
        String methodName = "getEntities";
        LOG.logInfoEntering(methodName, pEntityType != null ? pEntityType.getCode() : "null", pReplacementTokens);
        List<ModuleEntity> list;
        try (Stream<ModuleEntity> stream = streamResultSetFromSql(
                new EntitySQLBuilder(pEntityType, this).withReplacementTokens(pReplacementTokens).getSQLString(),
                row -> new ModuleEntity(
                        row.get("ENTITY_ID").toString(),
                        row.get("ENTITY_NAME"),
                        row.get("CONTEXT")
                ),
                getNlsLanguageFromReplacementTokens(pReplacementTokens))) {
            // toList drains the whole stream before the try closes it, so the connection is back
            // in the pool before the list is returned.
            list = stream.toList();
        }
        LOG.logInfoExiting(methodName, list.size());
        return list;
    }

    public Set<CSSListItem> getFieldListData(ModuleStep pModuleStep, ModuleStepField pField,
                                                  Map<String, String> pReplacementTokens) throws EnvironmentConnectionException, EnvironmentFetchingException {
        String methodName = "getFieldListData";
        LOG.logInfoEntering(methodName, pModuleStep != null ? pModuleStep.getBaseModule() : "null", pField != null ? pField.getCode() : "null", pReplacementTokens);

        Set<CSSListItem> list;
        try (Stream<CSSListItem> stream = streamResultSetFromSql(
                new FilterSQLBuilder(pModuleStep, pField, this).withReplacementTokens(pReplacementTokens).getSQLString(),
                row -> {
                    // A null reading for the field code yields null, and the filter below drops
                    // it, so the set never holds an item for a null value.
                    Object result = row.get(pField.getCode());
                    if (result == null) {
                        return null; // Filter out null values
                    }
                    return new CSSListItem(result.toString(),result.toString());
                }, getNlsLanguageFromReplacementTokens(pReplacementTokens))) {
            list = stream.filter(Objects::nonNull).collect(Collectors.toSet());
        }
        LOG.logInfoExiting(methodName, list != null? list.size() : "null");
        return list;
    }

    /**
     * Runs each list SQL in order on its own connection and unions all the items; a null or empty
     * list returns an empty set without touching the database.
     */
    public Set<CSSListItem> evalListData(List<CSSListDataSql> pLovSqls) throws EnvironmentConnectionException, EnvironmentFetchingException {
        Set<CSSListItem> listItems = new HashSet<>();
        if (FlexCommonUtils.isNotEmpty(pLovSqls)) {
            for (CSSListDataSql sql : pLovSqls) {
                ListDataSQLBuilder builder = new ListDataSQLBuilder(sql, this);
                try (Stream<CSSListItem> stream = streamResultSetFromSql(
                        builder.getSQLString(),
                        row -> new CSSListItem(row.get(builder.getValueName()).toString(),
                                row.get(builder.getIdName()).toString(),
                                null,
                                row.get(builder.getContextName()) != null ? row.get(builder.getContextName()).toString() : null
                        ),
                        null)) {
                    listItems.addAll(stream.toList());
                }
            }
        }
        return listItems;
    }

    /**
     * Answers whether a column exists on a table of that name in any schema visible to the
     * connection. An empty or null property name returns false without a query.
     */
    public boolean checkConditionExists(SQLCheckExistsConditionConfig pConfig) {
        String schema = pConfig.getSchema(); // Not used: the query below does not filter by owner
        String objectNameRaw = pConfig.getObjectName();
        String propertyNameRaw = pConfig.getPropertyName();

        // Normalize inputs: trim and uppercase for case-insensitive comparison (Oracle standard);
        // single quotes are doubled so the values stay inside their SQL literals
        String table = (objectNameRaw == null) ? "" : objectNameRaw.trim().toUpperCase().replace("'", "''");
        String column = (propertyNameRaw == null) ? "" : propertyNameRaw.trim().toUpperCase().replace("'", "''");

        if (FlexCommonUtils.isNotEmpty(column)) {
            // For object " po_lines " and property "qty" the query becomes select 'QTY',
            // decode((... table_name = 'PO_LINES' and column_name = 'QTY'), 0, 'false', 'true')
            // from dual.
            String sql = "select '%s', decode((select count(*) from all_tab_columns where table_name = '%s' and column_name = '%s'), 0, 'false', 'true') from dual\n".formatted(column, table, column);
            String existsStr;
            try (Stream<String> stream = streamResultSetFromSql(sql,
                    row -> row.values().stream().skip(1).findFirst().map(String::valueOf).orElse("false"),
                    null)) {
                existsStr = stream.findFirst().orElse("false");
            } catch (Exception pE) {
                // Checked failures are rethrown unchecked, because the method declares no
                // exceptions.
                throw new RuntimeException(pE);
            }
            return Boolean.parseBoolean(existsStr);
        }
        return false;
    }

    /**
     * The cache is filled once, from the first call on this instance, and never refreshed. An
     * unknown code is returned unchanged. Synchronized so that no caller reads a half-filled cache.
     */
    public synchronized String getLanguageDisplayName(String pLanguage) throws EnvironmentConnectionException, EnvironmentFetchingException {
        // When the query returns no rows the cache stays empty, so the next call queries again
        // instead of relying on a cached empty result.
        if (mLanguageDisplayNameCache.isEmpty()) {
            fetchDataForSql(
                "select fl.language_code, fl.nls_language from fnd_languages fl where fl.installed_flag in ('B','I')",
                    row -> {
                        // Oracle returns unquoted column aliases in upper case, which is why the
                        // keys are LANGUAGE_CODE and NLS_LANGUAGE; rows with either value null are
                        // skipped.
                        String languageCode = (String) row.get("LANGUAGE_CODE");
                        String nlsLanguage = (String) row.get("NLS_LANGUAGE");
                        if (languageCode != null && nlsLanguage != null) {
                            mLanguageDisplayNameCache.put(languageCode, nlsLanguage);
                        }
                        // The mapper fills the cache as a side effect, so the list returned by
                        // fetchDataForSql holds only nulls and is ignored.
                        return null;
                    });
        }
        return mLanguageDisplayNameCache.getOrDefault(pLanguage, pLanguage);
    }

    /**
     * Reads the whole result into a list and closes the stream, so the connection is released
     * before returning; no NLS language is set.
     */
    public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper) throws EnvironmentConnectionException, EnvironmentFetchingException {
        try (Stream<T> stream = streamResultSetFromSql(pSql, pRowMapper::apply, null)) {
            return stream.toList();
        }
    }

    public Integer getTotalCount(ModuleStepFetchContext pFetchContext) throws EnvironmentConnectionException, EnvironmentFetchingException {
        try (Stream<Integer> stream = streamResultSetFromSql(getCountSQLString(pFetchContext),
                row -> {
                    // Each row's COUNT column is summed; null or non-integer readings are skipped,
                    // so rows "10", "5" and null give 15 and no rows give 0.
                    Object r = row.get("COUNT");
                    if (r != null && FlexCommonUtils.isInteger(r.toString())) {
                        return Integer.parseInt(r.toString());
                    } else {
                        return null;
                    }
                },
                getNlsLanguageFromReplacementTokens(pFetchContext.getReplacementTokens()))) {
            // summingInt adds in int, so a total above Integer.MAX_VALUE wraps to a negative
            // number.
            return stream.filter(Objects::nonNull).collect(Collectors.summingInt(Integer::intValue));
        }
    }

    /**
     * Protected so a subclass can change the count SQL; the count builder uses the same fetch
     * context and tokens as getSQLString.
     */
    protected String getCountSQLString(ModuleStepFetchContext pFetchContext) {
        ModuleStepCountSQLBuilder sqlBuilder = (ModuleStepCountSQLBuilder) new ModuleStepCountSQLBuilder(new OracleSQLAdapter(), pFetchContext, this)
                .withReplacementTokens(pFetchContext.getReplacementTokens());
        return sqlBuilder.getSQLString();
    }

    /**
     * The stream is still open when returned: the caller must close it, or the result set,
     * statement and connection stay held.
     */
    public Stream<DataRecord> getData(ModuleStepFetchContext pFetchContext) throws EnvironmentConnectionException, EnvironmentFetchingException {
        return streamResultSetFromSql(
                getSQLString(pFetchContext),
                row -> {
                    DataRecord outputRecord = new DataRecord(pFetchContext.getBaseModuleStep());
                    row.forEach((key, value) -> {
                        // Every column is copied under its result set name, and each value is cast
                        // to Serializable, so a non-serializable column value throws
                        // ClassCastException.
                        outputRecord.addRecordField(key, (Serializable) value);
                    });
                    return outputRecord;
                }, getNlsLanguageFromReplacementTokens(pFetchContext.getReplacementTokens()));
    }

    public CSSDataSource.DateParseResponse getMillisecondsFromDateTimeField(DataRecord.DataRecordField pField) {
        // The String sentinels "0" and "1" are tested before the numeric check, which would
        // otherwise read them as 0 and 1 milliseconds.
        if (pField.value() != null && pField.value().equals("0")) {
            return new CSSDataSource.DateParseResponse(null, "NOT RECORDED");
        } else if (pField.value() != null && pField.value().equals("1")) {
            return new CSSDataSource.DateParseResponse(null, "NOT APPLICABLE");
        } else if (FlexCommonUtils.isLong(pField.getStringValue())) {
            return new CSSDataSource.DateParseResponse(Long.parseLong(pField.getStringValue()), null);
        } else {
            // Any other text must match yyyy-MM-dd HH:mm:ss and is read as UTC, so "1970-01-01
            // 00:00:01" gives 1000; text that does not match throws DateTimeParseException.
            LocalDateTime dateTime = LocalDateTime.parse(pField.getStringValue(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return new CSSDataSource.DateParseResponse(dateTime.atZone(ZoneId.of("UTC")).toInstant().toEpochMilli(), null);
        }
    }

    private ConnectionWrapper getConnection(String pNlsLanguage) throws EnvironmentConnectionException {
        // A thread-local cached wrapper is returned as is, and the language argument is then
        // ignored, because that session was set up in beforeEntityExecution.
        ConnectionWrapper cached = mCachedConnectionWrapper.get();
        if (cached != null) {
            return cached;
        } else {
            try {
                // Getting the pool may build it first; a failure there or in borrowing is wrapped
                // in EnvironmentConnectionException.
                return new ConnectionWrapper(getConnectionPool().getConnection(), pNlsLanguage);
            } catch (Exception e) {
                throw new EnvironmentConnectionException(e);
            }
        }
    }

    public CSSEnvironmentTestResponse testConnection() {
        String methodName = "testConnection";
        LOG.logInfoEntering(methodName, mJdbcUrl);
        CSSEnvironmentTestResponse response = null;
        try {
            try (Stream<?> s = streamResultSetFromSql("select sysdate from dual", row -> row, null)) {
                // The test passes only when the query returns exactly one row.
                response = new CSSEnvironmentTestResponse(s.count() == 1, null);
            }
        } catch (Exception e) {
            LOG.logWarning(methodName, e, "Test connection failed for {0}", mJdbcUrl);
            response = new CSSEnvironmentTestResponse(false, FlexCommonUtils.extractErrorMessage(e, 100));
        } finally {
            // Runs whether or not the test passed, so a test destroys the pool and this thread's
            // cached connection, and the next query builds a new pool.
            cleanup();
        }
        LOG.logInfoExiting(methodName, response);
        return response;
    }

    private String getSQLString(ModuleStepFetchContext pFetchContext) {
        ModuleStepSQLBuilder builder = (ModuleStepSQLBuilder) new ModuleStepSQLBuilder(new OracleSQLAdapter(), pFetchContext, this)
                .withApplicationSpecificSelectSqlMapper((applicationSpecific, replacementTokens) -> OracleEBSSpecificResolver.resolve(applicationSpecific, (sql, rowMapper) -> {
                    try {
                        return streamResultSetFromSql(sql, rowMapper::apply, null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, replacementTokens))
                .withReplacementTokens(pFetchContext.getReplacementTokens());
        return builder.getSQLString();
    }

    /**
     * Counts the first attempt, so a query runs at most three times, with a one-second sleep after
     * each failed attempt that can be retried.
     */
    private static final int MAX_QUERY_RETRIES = 3;

    private <T> Stream<T> streamResultSetFromSql(String pSQL, ResultSetStreamer.RowMapper<T> pMapper, String pNLSLanguage) throws EnvironmentConnectionException, EnvironmentFetchingException {
        String methodName = "streamResultSetFromSql";
        LOG.logInfoEntering(methodName);
        ConnectionWrapper connectionWrapper = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        for (int attempt = 1; attempt <= MAX_QUERY_RETRIES; attempt++) {
            boolean resultSetStreamed = false;
            try {
                Stream<T> records = null;
                // The locals are final copies for the onClose lambda, while the outer variables,
                // reassigned on each attempt, are what the catch block closes.
                ConnectionWrapper localConnectionWrapper = connectionWrapper = getConnection(pNLSLanguage);
                Connection localConnection = localConnectionWrapper.getConnection();

                PreparedStatement localStmt = stmt = localConnection.prepareStatement(pSQL);
                // Rows are fetched from the server 100 at a time as the stream is consumed, not
                // all at once.
                stmt.setFetchSize(100);
                ResultSet localRs = rs = stmt.executeQuery();
                records = new ResultSetStreamer().processResultSetStream(rs, pMapper);

                // Set only once the stream exists; from here on the JDBC resources belong to the
                // stream and are closed by onClose, not by the catch block.
                resultSetStreamed = true;
                LOG.logInfoExiting(methodName);

                // Return the stream - the JDBC resources are released when the stream is closed
                return records.onClose(() -> {
                    try {
                        FlexCommonUtils.closeJDBCResource(localRs);
                        FlexCommonUtils.closeJDBCResource(localStmt);
                        localConnectionWrapper.close();
                    } catch (Exception e) {
                        // Ignore errors during cleanup
                    }
                });

            } catch (Exception e) {
                // Clean up on error if we haven't successfully streamed the result set
                if (!resultSetStreamed) {
                    // Closes whatever this attempt opened and clears the references, so a retry
                    // starts without holding the failed attempt's statement or connection.
                    FlexCommonUtils.closeJDBCResource(rs);
                    FlexCommonUtils.closeJDBCResource(stmt);
                    if (connectionWrapper != null) {
                        connectionWrapper.close();
                    }
                    rs = null;
                    stmt = null;
                    connectionWrapper = null;
                }

                // On attempts 1 and 2 a recoverable or transient SQL failure, found anywhere in
                // the cause chain, is retried; on the third attempt every failure is thrown.
                if (attempt < MAX_QUERY_RETRIES && isRetryableException(e)) {
                    LOG.logWarning(methodName, e, "Attempt {0}/{1} failed, retrying...", attempt, MAX_QUERY_RETRIES);
                    FlexCommonUtils.sleep(1000);
                    continue;
                }

                // Connection failures keep their own type; any other failure, including one from
                // the mapper or stream setup, becomes EnvironmentFetchingException.
                if (e instanceof EnvironmentConnectionException) {
                    throw (EnvironmentConnectionException) e;
                }
                throw new EnvironmentFetchingException(e);
            }
        }
        throw new EnvironmentFetchingException("Failed after " + MAX_QUERY_RETRIES + " attempts");
    }

    /**
     * Walks the cause chain recursively, so a connection exception wrapping a
     * SQLRecoverableException still counts as retryable.
     */
    private boolean isRetryableException(Throwable e) {
        if (e instanceof SQLRecoverableException) {
            return true;
        }
        if (e instanceof SQLTransientException) {
            return true;
        }
        if (e.getCause() != null) {
            return isRetryableException(e.getCause());
        }
        return false;
    }

    @Override
    public String toString() {
        // Identifies the instance by identity hash and JDBC URL only, so the username and password
        // never appear in logs.
        return "OracleEBSEnvironment@" + System.identityHashCode(this) + "(" + mJdbcUrl + ")";
    }

    @Override
    public void cleanup() {
        String methodName = "cleanup";
        // The thread's cached connection is returned before the pool is destroyed; errors while
        // destroying are logged and ignored.
        super.cleanup();
        closeConnectionWrapper();
        LOG.logInfo(methodName, "Cleanup called for {0}", this);
        if (mConnectionPool != null) {
            try {
                UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
                mgr.destroyConnectionPool(mConnectionPool.getConnectionPoolName());
                LOG.logInfo(methodName, "Connection pool {0} closed", mConnectionPool.getConnectionPoolName());
            } catch (Exception e) {
                LOG.logWarning(methodName, e, "Ignore error in cleanup.");
            }
            // Cleared even when destroying failed, so the next getConnectionPool call builds a new
            // pool rather than reusing a destroyed one.
            mConnectionPool = null;
        }
    }

    @Override
    public void afterEntityExecution(ModuleStep pModuleStep, ModuleEntity pEntity, Map<String, String> pReplacementTokens) throws EnvironmentFetchingException, EnvironmentConnectionException {
        String methodName = "afterEntityExecution";
        super.afterEntityExecution(pModuleStep, pEntity, pReplacementTokens);
        // Closes this thread's cached connection after every entity, whether or not one was opened
        // in beforeEntityExecution.
        closeConnectionWrapper();
        if (pModuleStep.getEntityTypeObject() != null && pModuleStep.getEntityTypeObject().getEntityContext() != null) {
            LOG.logInfo(methodName, "Entity {0}", pEntity);
        }
    }

    private void closeConnectionWrapper() {
        // Removed from the thread-local before closing, so a failure in close cannot leave a
        // closed wrapper for later queries to reuse; the wrapper is marked not cached first, then
        // closed.
        ConnectionWrapper connectionWrapper = mCachedConnectionWrapper.get();
        mCachedConnectionWrapper.remove();
        if (connectionWrapper != null) {
            connectionWrapper.setCached(false);
            connectionWrapper.close();
        }
    }

    @Override
    public void beforeEntityExecution(ModuleStep pModuleStep, ModuleEntity pEntity, Map<String, String> pReplacementTokens) throws EnvironmentFetchingException, EnvironmentConnectionException {
        String methodName = "beforeEntityExecution";
        super.beforeEntityExecution(pModuleStep, pEntity, pReplacementTokens);
        // Drops any connection left cached from an earlier entity, so the getConnection call below
        // borrows a new one with this entity's NLS language.
        closeConnectionWrapper();
        if (pModuleStep.getEntityTypeObject() != null && pModuleStep.getEntityTypeObject().getEntityContext() != null) {
            LOG.logInfo(methodName, "Entity {0}", pEntity);
            String nlsLanguage = getNlsLanguageFromReplacementTokens(pReplacementTokens);
            ConnectionWrapper connectionWrapper = getConnection(nlsLanguage);
            // Marked and stored before the procedure runs, so every query for this entity on this
            // thread reuses the session the entity context was set up on.
            connectionWrapper.setCached(true);

            mCachedConnectionWrapper.set(connectionWrapper);

            EntityContext entityContext = pModuleStep.getEntityTypeObject().getEntityContext();
            try {
                new OracleEntityContextProcedureExecutor(connectionWrapper.getConnection()).execute(entityContext, pReplacementTokens);
            } catch (SQLException e) {
                // If the entity context procedure fails, the cached connection is closed and
                // cleared before the error is wrapped, so no half-set-up session is reused.
                closeConnectionWrapper();
                throw new EnvironmentConnectionException(e);
            }
        }
    }
}
