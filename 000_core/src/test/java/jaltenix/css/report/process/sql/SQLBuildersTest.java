/*
 * Runs the SQL of each builder against an in-memory H2 database in Oracle mode that holds three
 * item rows, and checks the rows that come back. Each builder gets a proxy data source that
 * answers checkConditionExists, and tokens such as :NLSLanguage are replaced in the SQL text
 * before it runs. The tests cover the entity, list data, translation, filter, module step and
 * count builders, including fields whose existence check fails, the Oracle adapter's date text and
 * its IN list with a quote in a value.
 */
package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.metadata.pojo.CSSListDataSql;
import jaltenix.css.core.metadata.pojo.EntityType;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import jaltenix.css.core.metadata.pojo.SQLCheckExistsConditionConfig;
import jaltenix.css.core.metadata.pojo.translationprocess.SqlTranslationProcessConfig;
import jaltenix.css.report.process.datafetching.ModuleStepFetchContext;
import jaltenix.css.report.process.input.ModuleEntity;
import jaltenix.css.report.process.sql.adapter.OracleSQLAdapter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SQLBuildersTest {
   /**
    * Opened once before all tests and closed after them; the in-memory database lives only while
    * this connection is open, so the rows stay for all tests.
    */
   private static Connection sConnection;

   // Only checkConditionExists is asked: the column exists unless it is named MISSING.
   private static final CSSDataSource DATA_SOURCE = (CSSDataSource) Proxy.newProxyInstance(CSSDataSource.class.getClassLoader(),
      new Class<?>[]{CSSDataSource.class}, (p, m, a) -> !"MISSING".equals(((SQLCheckExistsConditionConfig) a[0]).getPropertyName()));

   /**
    * The value carries its own quotes, so replacing :NLSLanguage leaves a SQL string literal in
    * place.
    */
   private static final Map<String, String> TOKENS = Map.of(":NLSLanguage", "'AMERICAN'");

   @BeforeAll
   static void createData() throws SQLException {
      sConnection = DriverManager.getConnection("jdbc:h2:mem:builders;MODE=Oracle");
      try (Statement stmt = sConnection.createStatement()) {
         stmt.execute("CREATE TABLE items (id NUMBER, name VARCHAR2(30), lang VARCHAR2(30), created DATE)");
         // Two rows are AMERICAN and one is FRENCH; only row 1 has a created value.
         stmt.execute("INSERT INTO items VALUES (1, 'a', 'AMERICAN', DATE '2020-01-02'), (2, 'b', 'AMERICAN', NULL), (3, 'b', 'FRENCH', NULL)");
      }
   }

   @AfterAll
   static void close() throws SQLException {
      sConnection.close();
   }

   private static List<Map<String, Object>> run(AbstractSQLBuilder pBuilder) throws SQLException {
      List<Map<String, Object>> rows = new ArrayList<>();
      // getSQLString is run as it is, so tokens must be set on the builder before this call.
      try (Statement stmt = sConnection.createStatement(); ResultSet rs = stmt.executeQuery(pBuilder.getSQLString())) {
         while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
               // Column labels are used as keys, so the aliases a builder chooses are what the
               // tests look up.
               row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
         }
      }
      return rows;
   }

   private static ModuleStepField field(String pCode, String pSelect) {
      ModuleStepField field = new ModuleStepField();
      field.setCode(pCode);
      field.setSelectSql(pSelect);
      return field;
   }

   private static ModuleStep step(ModuleStepField... pFields) {
      ModuleStep step = new ModuleStep();
      // Every step reads items under alias i and keeps only rows in the token's language.
      step.setBaseSql("items i");
      step.setWhereClause("i.lang = :NLSLanguage");
      step.setFields(List.of(pFields));
      return step;
   }

   @Test
   void entityListAndTranslationSqlRunWithTokens() throws SQLException {
      EntityType entityType = new EntityType();
      entityType.setSql("SELECT id AS ENTITY_ID, name AS ENTITY_NAME, lang AS CONTEXT FROM items WHERE lang <> :NLSLanguage");
      // lang <> 'AMERICAN' leaves only row 3, with the aliases from the entity SQL as keys.
      assertEquals("[{ENTITY_ID=3, ENTITY_NAME=b, CONTEXT=FRENCH}]",
         run(new EntitySQLBuilder(entityType, DATA_SOURCE).withReplacementTokens(TOKENS)).toString());

      CSSListDataSql listSql = new CSSListDataSql();
      listSql.setSql("SELECT id, name FROM items WHERE id = 1");
      listSql.setIdColumn("id");
      listSql.setValueColumn("name");
      ListDataSQLBuilder list = new ListDataSQLBuilder(listSql, DATA_SOURCE);
      Map<String, Object> row = run(list).get(0);
      // The builder chooses its own column names, so they are read through getValueName, getIdName
      // and getContextName; no context column was configured, and the row holds null under that
      // name.
      assertEquals("a", row.get(list.getValueName()));
      assertEquals(1, ((Number) row.get(list.getIdName())).intValue());
      assertNull(row.get(list.getContextName()));

      SqlTranslationProcessConfig translation = new SqlTranslationProcessConfig();
      translation.setSql("SELECT name, lang FROM items WHERE lang = :NLSLanguage");
      translation.setIdColumn("name");
      translation.setValueColumn("lang");
      TranslationSQLBuilder translationBuilder = new TranslationSQLBuilder(translation, DATA_SOURCE);
      translationBuilder.withReplacementTokens(TOKENS);
      // Both AMERICAN rows come back, with lang under the builder's value name.
      assertEquals(2, run(translationBuilder).stream().filter(r -> "AMERICAN".equals(r.get(translationBuilder.getValueName()))).count());
   }

   @Test
   void filterSqlGivesDistinctValuesUnderTheFieldCode() throws SQLException {
      ModuleStepField name = field("Name", "i.name");
      // Rows 1 and 2 match the language, and their names a and b come back once each under the
      // field code; sorting removes any dependence on row order.
      assertEquals(List.of(Map.of("Name", "a"), Map.of("Name", "b")),
         run(new FilterSQLBuilder(step(name), name, DATA_SOURCE).withReplacementTokens(TOKENS)).stream()
            .sorted((x, y) -> x.get("Name").toString().compareTo(y.get("Name").toString())).toList());

      SQLCheckExistsConditionConfig missing = new SQLCheckExistsConditionConfig();
      missing.setPropertyName("MISSING");
      name.setCheckExistsCondition(missing);
      // When the existence check fails, the Name column is still there but holds null.
      assertNull(run(new FilterSQLBuilder(step(name), name, DATA_SOURCE).withReplacementTokens(TOKENS)).get(0).get("Name"));
   }

   @Test
   void moduleStepSqlSelectsFieldsAppliesFiltersAndEntityTokens() throws SQLException {
      ModuleStepField created = field("Created", "i.created");
      created.setDataType("DATE");
      ModuleStepField dff = field("Dff", "i.name");
      dff.setApplicationSpecificType("EBS_DFF");
      SQLCheckExistsConditionConfig missing = new SQLCheckExistsConditionConfig();
      missing.setPropertyName("MISSING");
      ModuleStepField absent = field("Absent", "i.no_such_column");
      absent.setCheckExistsCondition(missing);
      ModuleStep step = step(field("Id", "i.id"), field("Name", "i.name"), created, dff, absent);
      // With entity id 2, rows 1 and 2 match the language and row 2 is excluded, leaving row 1.
      step.setWhereClause("i.lang = :NLSLanguage AND i.id <> :EntityId");

      // The entity's id reaches the SQL as :EntityId through the context's replacement tokens.
      ModuleStepFetchContext context = new ModuleStepFetchContext(step, new ModuleEntity("2", "b", null), TOKENS);
      // it's must become 'it''s' inside the IN list, as OracleSQLAdapter.getInList does through
      // escapeSqlParameter, or the SQL would not parse.
      context.setFilters(Map.of("Name", List.of("a", "b", "it's")));
      List<Map<String, Object>> rows = run(new ModuleStepSQLBuilder(new OracleSQLAdapter(), context, DATA_SOURCE)
         .withApplicationSpecificSelectSqlMapper((f, tokens) -> "'Prompt: ' || " + f.getSelectSql() + " || " + tokens.get(":EntityId"))
         .withReplacementTokens(context.getReplacementTokens()));
      assertEquals(1, rows.size());
      Map<String, Object> row = rows.get(0);
      // Columns keep field order, and the failing field Absent still has its column.
      assertEquals(List.of("Id", "Name", "Created", "Dff", "Absent"), List.copyOf(row.keySet()));
      // The DATE field is turned into text through the Oracle pattern YYYY-MM-DD HH24:MI:SS, so a
      // plain date shows a 00:00:00 time.
      assertEquals("2020-01-02 00:00:00", row.get("Created"));
      assertEquals("Prompt: a2", row.get("Dff"));
      // Absent's check fails, so its select of a column the table lacks is not run, and the value
      // is null.
      assertNull(row.get("Absent"));

      // The count uses the same where clause and filters as the row query, so it also finds 1.
      assertEquals(1, ((Number) run(new ModuleStepCountSQLBuilder(new OracleSQLAdapter(), context, DATA_SOURCE)
         .withReplacementTokens(context.getReplacementTokens())).get(0).get("COUNT")).intValue());
      // An empty filter list gives 1 = 0 from getInList, so no row matches and the count is 0.
      context.setFilters(Map.of("Name", List.of()));
      assertEquals(0, ((Number) run(new ModuleStepCountSQLBuilder(new OracleSQLAdapter(), context, DATA_SOURCE)
         .withReplacementTokens(context.getReplacementTokens())).get(0).get("COUNT")).intValue());
   }
}
