/*
 * Connects the reporting core to an Oracle Fusion Cloud instance by turning every request into SQL
 * and running it through BI Publisher. Builders from the report package produce the SQL for
 * entities, filters, lists, translations, counts and data. Every query method funnels into
 * streamFromSql, which encodes the SQL, sends it to the report service with the stored credentials
 * and maps each returned row with the caller's function. fetchDataForSql drains and closes that
 * stream, while getData hands the open stream to its caller. Flexfield columns are resolved during
 * SQL building through getApplicationSpecificSelectSql, which issues its own queries to read the
 * flexfield setup.
 */
package jaltenix.css.oracle.cloud.environment;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.metadata.pojo.CSSListDataSql;
import jaltenix.css.core.metadata.pojo.CSSListItem;
import jaltenix.css.core.metadata.pojo.EntityType;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.css.core.metadata.pojo.SQLCheckExistsConditionConfig;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield.DescriptiveFlexFieldSpecificTypeProcess;
import jaltenix.css.oracle.cloud.applicationSpecific.keyflexfield.KeyFlexFieldSpecificTypeProcess;
import jaltenix.css.oracle.cloud.environment.bi.BiPublisherReportRequestStream;
import jaltenix.css.oracle.cloud.environment.bi.FusionSQLEncoder;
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
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An Oracle Fusion Cloud instance, read through BI Publisher: every SQL is sent encoded as the
 * parameter of a runReport call, and the rows come back in the report.
 */
public class OracleCloudEnvironment extends CSSEnvironment {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudEnvironment.class.getName());

    /**
     * Property keys read by the constructor; each value must be a String, since it is cast
     * directly.
     */
    public static final String CSSORACLECLOUD_URL = "CSSORACLECLOUD_URL";

    public static final String CSSORACLECLOUD_USERNAME = "CSSORACLECLOUD_USERNAME";

    public static final String CSSORACLECLOUD_PASSWORD = "CSSORACLECLOUD_PASSWORD";

    /**
     * Appended to the configured base URL in streamFromSql to reach the report web service.
     */
    private static final String BI_SERVICE_PATH = "/xmlpserver/services/ExternalReportWSSService";

    /** The report whose data model runs the SQL given in its sql parameter. */
    private static final String BI_REPORT_PATH = "/Custom/CSS/CSSSqlReport.xdo";

    private final String mUrl;

    private final String mUsername;

    private final String mPassword;

    /**
     * Maps language code to display name; it is read and written only inside the synchronized
     * getLanguageDisplayName, which guards it.
     */
    private final Map<String, String> mLanguageDisplayNameCache = new HashMap<>();

    public OracleCloudEnvironment(String pName, Map<String, Serializable> pProperties) {
        super(pName, pProperties);
        // A missing URL leaves mUrl null, and the first query then fails when streamFromSql calls
        // endsWith on it.
        mUrl = (String) pProperties.get(CSSORACLECLOUD_URL);
        mUsername = (String) pProperties.get(CSSORACLECLOUD_USERNAME);
        mPassword = (String) pProperties.get(CSSORACLECLOUD_PASSWORD);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public CSSEnvironmentTestResponse testConnection() {
        String methodName = "testConnection";
        LOG.logInfoEntering(methodName, mUrl);
        CSSEnvironmentTestResponse response;
        // Any query that yields exactly one row counts as connected; try-with-resources closes the
        // stream before the response is returned.
        try (Stream<?> s = streamFromSql("select 'Y' connected from dual", row -> row)) {
            response = new CSSEnvironmentTestResponse(s.count() == 1, null);
        } catch (Exception e) {
            LOG.logWarning(methodName, e, "Test connection failed for {0}", mUrl);
            response = new CSSEnvironmentTestResponse(false, FlexCommonUtils.extractErrorMessage(e, 300));
        }
        LOG.logInfoExiting(methodName, response);
        return response;
    }

    public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pRowMapper) throws EnvironmentConnectionException, EnvironmentFetchingException {
        try (Stream<T> stream = streamFromSql(pSql, pRowMapper)) {
            // Drains the stream into a list before the try closes it, so the caller gets detached
            // rows. toList keeps null results from the mapper, which getLanguageDisplayName and
            // getTranslationData rely on when they use the mapper only for its side effect.
            return stream.toList();
        }
    }

    /**
     * The cache is filled once, from the first call on this instance. An unknown code is returned
     * unchanged. Synchronized so that no caller reads a half-filled cache.
     */
    public synchronized String getLanguageDisplayName(String pLanguage) throws EnvironmentConnectionException, EnvironmentFetchingException {
        // An empty cache triggers the query. If the instance returns no usable rows, the cache
        // stays empty and the next call queries again.
        if (mLanguageDisplayNameCache.isEmpty()) {
            fetchDataForSql("select fl.language_code, fl.nls_language from fnd_languages fl where fl.installed_flag in ('B','I')",
                    row -> {
                        String languageCode = (String) row.get("LANGUAGE_CODE");
                        String nlsLanguage = (String) row.get("NLS_LANGUAGE");
                        // A row with a null code or a null name is skipped rather than stored.
                        if (languageCode != null && nlsLanguage != null) {
                            mLanguageDisplayNameCache.put(languageCode, nlsLanguage);
                        }
                        return null;
                    });
        }
        // A code the instance does not list, say "XX", comes back as "XX".
        return mLanguageDisplayNameCache.getOrDefault(pLanguage, pLanguage);
    }

    public List<ModuleEntity> getEntities(EntityType pEntityType, Map<String, String> pReplacementTokens) throws EnvironmentConnectionException, EnvironmentFetchingException {
        // ENTITY_ID must be non-null in each row, since toString is called on it; the name and
        // context are passed on as fetched.
        return fetchDataForSql(new EntitySQLBuilder(pEntityType, this).withReplacementTokens(pReplacementTokens).getSQLString(),
                row -> new ModuleEntity(row.get("ENTITY_ID").toString(), row.get("ENTITY_NAME"), row.get("CONTEXT")));
    }

    /** Null values are skipped; duplicates collapse into one item. */
    public Set<CSSListItem> getFieldListData(ModuleStep pModuleStep, ModuleStepField pField, Map<String, String> pReplacementTokens)
            throws EnvironmentConnectionException, EnvironmentFetchingException {
        String sql = new FilterSQLBuilder(pModuleStep, pField, this).withReplacementTokens(pReplacementTokens).getSQLString();
        // The value is looked up by the field's code, so the filter SQL must label its column with
        // exactly that key. Each non-null value becomes both the label and the id of its item.
        try (Stream<Object> stream = streamFromSql(sql, row -> row.get(pField.getCode()))) {
            return stream.filter(Objects::nonNull).map(value -> new CSSListItem(value.toString(), value.toString())).collect(Collectors.toSet());
        }
    }

    public Set<CSSListItem> evalListData(List<CSSListDataSql> pLovSqls) throws EnvironmentConnectionException, EnvironmentFetchingException {
        Set<CSSListItem> listItems = new HashSet<>();
        // A list that isNotEmpty rejects skips all queries and returns an empty set.
        if (FlexCommonUtils.isNotEmpty(pLovSqls)) {
            for (CSSListDataSql sql : pLovSqls) {
                ListDataSQLBuilder builder = new ListDataSQLBuilder(sql, this);
                // Each SQL runs in turn and its items are merged into one set. The value and id
                // columns must be non-null, while a missing context gives a null context.
                listItems.addAll(fetchDataForSql(builder.getSQLString(), row -> new CSSListItem(
                        row.get(builder.getValueName()).toString(),
                        row.get(builder.getIdName()).toString(),
                        null,
                        row.get(builder.getContextName()) != null ? row.get(builder.getContextName()).toString() : null)));
            }
        }
        return listItems;
    }

    /** Whether the table has the column, matched upper-cased in any visible schema. */
    public boolean checkConditionExists(SQLCheckExistsConditionConfig pConfig) {
        // Both names are trimmed and upper-cased to match the dictionary, so " my_table " is
        // compared as "MY_TABLE".
        String table = pConfig.getObjectName() == null ? "" : pConfig.getObjectName().trim().toUpperCase();
        String column = pConfig.getPropertyName() == null ? "" : pConfig.getPropertyName().trim().toUpperCase();
        // A blank column name answers false without any query; a blank table name is still
        // queried.
        if (FlexCommonUtils.isEmpty(column)) {
            return false;
        }
        // Both names are escaped before they are formatted into the literals, since the query text
        // is built by string substitution.
        String sql = "select count(*) column_count from all_tab_columns where table_name = '%s' and column_name = '%s'"
                .formatted(CoreUtils.escapeSqlParameter(table), CoreUtils.escapeSqlParameter(column));
        try {
            // count(*) returns exactly one row, so get(0) is the answer: true when at least one
            // visible schema has the column.
            return fetchDataForSql(sql, row -> Integer.parseInt(row.get("COLUMN_COUNT").toString()) > 0).get(0);
        } catch (FlexCheckedException e) {
            // The method declares no checked exceptions, so fetch failures are rethrown unchecked.
            throw new FlexRuntimeException(e);
        }
    }

    /** Maps the id column to the value column; when an id repeats, the first row wins. */
    public Map<String, Serializable> getTranslationData(SqlTranslationProcessConfig pSql, Map<String, String> pReplacementTokens)
            throws EnvironmentConnectionException, EnvironmentFetchingException {
        TranslationSQLBuilder builder = new TranslationSQLBuilder(pSql, this);
        builder.withReplacementTokens(pReplacementTokens);
        Map<String, Serializable> result = new HashMap<>();
        // The map is filled as a side effect of the row mapper, and the returned list is
        // discarded. putIfAbsent keeps the first value for a repeated id, and a null id or value
        // fails on toString.
        fetchDataForSql(builder.getSQLString(), row -> result.putIfAbsent(row.get(builder.getIdName()).toString(), row.get(builder.getValueName()).toString()));
        return result;
    }

    /** Sums the COUNT column over all rows; a query with no rows gives 0. */
    public Integer getTotalCount(ModuleStepFetchContext pFetchContext) throws EnvironmentConnectionException, EnvironmentFetchingException {
        String sql = new ModuleStepCountSQLBuilder(new OracleSQLAdapter(), pFetchContext, this)
                .withReplacementTokens(pFetchContext.getReplacementTokens()).getSQLString();
        // Values that are null or not integers are skipped; rows "3", null and "4" give 7.
        return fetchDataForSql(sql, row -> row.get("COUNT")).stream()
                .filter(count -> count != null && FlexCommonUtils.isInteger(count.toString()))
                .mapToInt(count -> Integer.parseInt(count.toString())).sum();
    }

    public Stream<DataRecord> getData(ModuleStepFetchContext pFetchContext) throws EnvironmentConnectionException, EnvironmentFetchingException {
        // The application-specific mapper lets DFF and KFF fields be expanded into select
        // expressions while the SQL is built.
        String sql = new ModuleStepSQLBuilder(new OracleSQLAdapter(), pFetchContext, this)
                .withApplicationSpecificSelectSqlMapper(this::getApplicationSpecificSelectSql)
                .withReplacementTokens(pFetchContext.getReplacementTokens())
                .getSQLString();
        // The stream stays open and lazy, so the caller must close it, and rows are read from BI
        // Publisher only as the stream is consumed.
        return streamFromSql(sql, row -> {
            DataRecord outputRecord = new DataRecord(pFetchContext.getBaseModuleStep());
            // Every column of the row becomes a record field under its column label; each value
            // must be Serializable, or the cast fails.
            row.forEach((key, value) -> outputRecord.addRecordField(key, (Serializable) value));
            return outputRecord;
        });
    }

    /**
     * "0" and "1" are markers rather than timestamps; an all-digit value is epoch milliseconds;
     * anything else is yyyy-MM-dd HH:mm:ss in UTC.
     */
    public CSSDataSource.DateParseResponse getMillisecondsFromDateTimeField(DataRecord.DataRecordField pField) {
        String value = pField.getStringValue();
        if ("0".equals(value)) {
            return new CSSDataSource.DateParseResponse(null, "NOT RECORDED");
        } else if ("1".equals(value)) {
            return new CSSDataSource.DateParseResponse(null, "NOT APPLICABLE");
        } else if (FlexCommonUtils.isLong(value)) {
            // A value that isLong accepts, such as 1700000000000, is taken as epoch milliseconds
            // as it stands.
            return new CSSDataSource.DateParseResponse(Long.parseLong(value), null);
        }
        // Any other text must match the pattern exactly, or parse throws DateTimeParseException;
        // the local time is read as UTC before conversion.
        LocalDateTime dateTime = LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return new CSSDataSource.DateParseResponse(dateTime.atZone(ZoneId.of("UTC")).toInstant().toEpochMilli(), null);
    }

    /** The select expression of a DFF or KFF field, built from the flexfield's setup in the instance. */
    private String getApplicationSpecificSelectSql(ModuleStepField pField, Map<String, String> pReplacementTokens) {
        Map<String, String> parameters = pField.getApplicationSpecificParameters();
        // A BiFunction cannot throw checked exceptions, so the flexfield processes get a fetcher
        // that rethrows them as FlexRuntimeException.
        BiFunction<String, Function<Map<String, Object>, ? extends Serializable>, Stream<? extends Serializable>> fetch = (sql, rowMapper) -> {
            try {
                return streamFromSql(sql, rowMapper);
            } catch (FlexCheckedException e) {
                throw new FlexRuntimeException(e);
            }
        };
        // The parameter keys read from the field differ by type, and any type other than DFF or
        // KFF yields null.
        switch (pField.getApplicationSpecificType()) {
            case "DFF":
                return new DescriptiveFlexFieldSpecificTypeProcess(fetch, pReplacementTokens, parameters.get("APPLICATION"), parameters.get("FLEXFIELD_CODE"),
                        parameters.get("ALIAS"), parameters.get("CONTEXT"), parameters.get("TRANSLATABLE")).getSelectSql();
            case "KFF":
                return new KeyFlexFieldSpecificTypeProcess(fetch, parameters.get("FLEXFIELD_CODE"), parameters.get("ALIAS"),
                        parameters.get("STRUCTURE_COLUMN"), pReplacementTokens).getSelectSql();
            default:
                return null;
        }
    }

    /**
     * Runs pSql through BI Publisher and returns the mapped rows lazily; the caller closes the
     * stream. A network failure is a connection error, anything else (an HTTP error with the
     * server's text, a bad answer) a fetching error.
     */
    private <T> Stream<T> streamFromSql(String pSql, Function<Map<String, Object>, T> pRowMapper) throws EnvironmentConnectionException, EnvironmentFetchingException {
        // The key flexfield process hands over SQL that is already encoded
        String sql = pSql.contains(FusionSQLEncoder.SQL_ENCODING_PREFIX) ? pSql : FusionSQLEncoder.convertSqlForBiParameter(pSql);
        // At most one trailing slash is dropped, so "host/" and "host" both give "host" followed
        // by the service path.
        String url = (mUrl.endsWith("/") ? mUrl.substring(0, mUrl.length() - 1) : mUrl) + BI_SERVICE_PATH;
        try {
            // Rows come back lazily from the report stream. IOException is caught before the
            // general clause, so network failures become connection errors and everything else
            // becomes a fetching error.
            return new BiPublisherReportRequestStream(url, mUsername, mPassword).streamBIReportOutput(BI_REPORT_PATH, sql, pRowMapper::apply);
        } catch (IOException e) {
            throw new EnvironmentConnectionException(e);
        } catch (Exception e) {
            throw new EnvironmentFetchingException(e);
        }
    }

    @Override
    public String toString() {
        // Shows only the URL and the identity hash, which keeps the credentials out of logs.
        return "OracleCloudEnvironment@" + System.identityHashCode(this) + "(" + mUrl + ")";
    }
}
