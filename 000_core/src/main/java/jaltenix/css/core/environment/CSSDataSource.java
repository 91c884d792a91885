/*
 * Declares the reads a report needs from one environment: the entities a step runs per,
 * list-of-values sets, translations, counts, row streams, and the date conversion of a fetched
 * field. CSSEnvironment implements it, so each environment answers these reads with its own SQL.
 * Most methods throw EnvironmentConnectionException or EnvironmentFetchingException, which keeps
 * reaching the environment apart from reading from it.
 */
package jaltenix.css.core.environment;

import jaltenix.css.core.metadata.pojo.CSSListDataSql;
import jaltenix.css.core.metadata.pojo.CSSListItem;
import jaltenix.css.core.metadata.pojo.EntityType;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.css.core.metadata.pojo.SQLCheckExistsConditionConfig;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.input.ModuleEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The data source a report reads: entities, list values, counts, rows and translations of the
 * module steps, as the environment's SQL returns them.
 */
public interface CSSDataSource {

   /** A date field as epoch milliseconds, or a text that stands in for a date. */
   record DateParseResponse(Long milliseconds, String text) implements Serializable {
   }

   /**
    * Returns one entity per row of the entity type's SQL, which selects ENTITY_ID, ENTITY_NAME and
    * CONTEXT.
    */
   List<ModuleEntity> getEntities(EntityType pEntityType, Map<String, String> pReplacementTokens)
      throws EnvironmentConnectionException, EnvironmentFetchingException;

   Set<CSSListItem> getFieldListData(ModuleStep pModuleStep, ModuleStepField pField, Map<String, String> pReplacementTokens)
      throws EnvironmentConnectionException, EnvironmentFetchingException;

   /**
    * Returns a Set, so an item that several of the SQLs give with the same value, id, description
    * and context appears only once, by CSSListItem equality.
    */
   Set<CSSListItem> evalListData(List<CSSListDataSql> pLovSqls) throws EnvironmentConnectionException, EnvironmentFetchingException;

   /**
    * Unlike most reads here, it declares no checked exception and answers with a plain boolean.
    */
   boolean checkConditionExists(SQLCheckExistsConditionConfig pConfig);

   String getLanguageDisplayName(String pLanguage) throws EnvironmentConnectionException, EnvironmentFetchingException;

   Map<String, Serializable> getTranslationData(SqlTranslationProcessConfig pSql, Map<String, String> pReplacementTokens)
      throws EnvironmentConnectionException, EnvironmentFetchingException;

   Integer getTotalCount(ModuleStepFetchContext pFetchContext) throws EnvironmentConnectionException, EnvironmentFetchingException;

   /** The caller closes the stream. */
   Stream<DataRecord> getData(ModuleStepFetchContext pFetchContext) throws EnvironmentConnectionException, EnvironmentFetchingException;

   DateParseResponse getMillisecondsFromDateTimeField(DataRecord.DataRecordField pField);
}
