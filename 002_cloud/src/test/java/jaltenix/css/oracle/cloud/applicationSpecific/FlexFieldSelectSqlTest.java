/*
 * Checks the SQL select expressions that the descriptive and key flexfield processes build from
 * setup rows, with no database involved. fetch answers each query with the rows of a marker string
 * the query contains, and records every query text in mSqls. The built expression joins "Prompt:
 * value" parts with chr(10) and uses decode on the context or structure column for segments that
 * belong to one context or structure. Table-validated values are looked up inside nvl, so the raw
 * column value shows when the lookup finds nothing.
 */
package jaltenix.css.oracle.cloud.applicationSpecific;

import jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield.DescriptiveFlexFieldSpecificTypeProcess;
import jaltenix.css.oracle.cloud.applicationSpecific.keyflexfield.KeyFlexFieldSpecificTypeProcess;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class FlexFieldSelectSqlTest {
   /**
    * Query texts in the order the process sent them; index 1 is the second query.
    */
   private final List<String> mSqls = new ArrayList<>();

   /**
    * Takes alternating keys and values, so the argument count must be even.
    */
   private static Map<String, Object> row(String... pKeyValues) {
      Map<String, Object> row = new HashMap<>();
      for (int i = 0; i < pKeyValues.length; i += 2) {
         row.put(pKeyValues[i], pKeyValues[i + 1]);
      }
      return row;
   }

   /** Answers each SQL with the rows of the first marker it contains. */
   private BiFunction<String, Function<Map<String, Object>, ? extends Serializable>, Stream<? extends Serializable>> fetch(Map<String, List<Map<String, Object>>> pRows) {
      return (sql, mapper) -> {
         mSqls.add(sql);
         // The first entry whose key occurs in the SQL supplies the rows. A query matching no key
         // throws, so every query the process sends must contain one of the markers.
         return pRows.entrySet().stream().filter(e -> sql.contains(e.getKey())).findFirst()
            .map(e -> e.getValue().stream().map(mapper)).orElseThrow();
      };
   }

   @Test
   void dffSelectShowsGlobalContextAndContextSegments() {
      // Setup used here: a visible context segment on ATTRIBUTE_CATEGORY; three global segments,
      // with ATTRIBUTE9 hidden; a CA context holding only a hidden segment; and a US context with
      // a table-validated Region.
      String sql = new DescriptiveFlexFieldSpecificTypeProcess(fetch(Map.of(
         "has_context_segment", List.of(row("APPLICATION_ID", "800", "CONTEXT_PROMPT", "Kind", "IS_CONTEXT_VISIBLE", "Y", "CONTEXT_DB_COLUMN", "ATTRIBUTE_CATEGORY")),
         "uom_class", List.of(
            row("CONTEXT_CODE", "Global Data Elements", "COLUMN_NAME", "ATTRIBUTE1", "IS_VISIBLE", "Y", "PROMPT", "Color"),
            row("CONTEXT_CODE", "Global Data Elements", "COLUMN_NAME", "ATTRIBUTE9", "IS_VISIBLE", "N", "PROMPT", "Hidden"),
            row("CONTEXT_CODE", "Global Data Elements", "COLUMN_NAME", "ATTRIBUTE3", "IS_VISIBLE", "Y", "PROMPT", "Code", "ZERO_FILL_FLAG", "Yes", "MAXIMUM_LENGTH", "5"),
            row("CONTEXT_CODE", "CA", "COLUMN_NAME", "ATTRIBUTE4", "IS_VISIBLE", "N", "PROMPT", "Hidden"),
            row("CONTEXT_CODE", "US", "COLUMN_NAME", "ATTRIBUTE2", "IS_VISIBLE", "Y", "PROMPT", "Region", "VALIDATION_TYPE", "TABLE",
               "VALUE_COLUMN_NAME", "CODE", "DESCRIPTION_COLUMN_NAME", "MEANING", "ID_COLUMN_NAME", "ID", "FROM_CLAUSE", "regions", "VALUE_SET_CODE", "REGIONS",
               "WHERE_CLAUSE", "WHERE region_type = :p_type AND enabled = 'Y' ORDER BY 1")))),
         Map.of(":Language", "'US'"), "PER", "PER_X", "t", null, "false").getSelectSql();

      // The second query uses application id 800 from the first answer and the :Language token.
      assertTrue(mSqls.get(1).contains("fds.application_id = 800") && mSqls.get(1).contains("fdst.language = 'US'"), mSqls.get(1));
      // Global segments come first. ATTRIBUTE3, with zero fill and maximum length 5, is wrapped as
      // lpad(t.ATTRIBUTE3, '5', '0'). The context shows its translated name, falling back to the
      // raw code.
      assertTrue(sql.startsWith("'Color: ' || t.ATTRIBUTE1 || chr(10) || 'Code *: ' || lpad(t.ATTRIBUTE3, '5', '0') || chr(10) || 'Kind: ' || nvl((SELECT name FROM fnd_df_contexts_tl WHERE application_id = 800"
         + " AND descriptive_flexfield_code = 'PER_X' AND context_code = t.ATTRIBUTE_CATEGORY AND language = 'US'), t.ATTRIBUTE_CATEGORY) || chr(10) || decode(t.ATTRIBUTE_CATEGORY "), sql);
      // The Region lookup keeps only the enabled condition, dropping the :p_type condition and the
      // ORDER BY. nvl(MEANING, CODE) prefers the description column over the value column.
      assertTrue(sql.contains(",'US', 'Region: ' || nvl((SELECT to_char(nvl(MEANING, CODE))FROM regions WHERE (enabled = 'Y') AND to_char(ID) = t.ATTRIBUTE2 AND rownum = 1), t.ATTRIBUTE2)"), sql);
      // A context whose segments are all hidden still gets a decode branch with an empty string.
      // The decode default is also "", and no hidden prompt appears anywhere.
      assertTrue(sql.endsWith(", '')") && !sql.contains("Hidden") && sql.contains(",'CA', '',"), sql);
   }

   @Test
   void dffWithoutSetupSelectsNothing() {
      // Without a context segment row there is no select expression at all: the result is null,
      // not an empty string.
      assertNull(new DescriptiveFlexFieldSpecificTypeProcess(fetch(Map.of("has_context_segment", List.of())),
         Map.of(), "PER", "PER_X", "t", null, "false").getSelectSql());
   }

   @Test
   void kffSelectDecodesEachStructure() {
      // Rows for structures 101 and 102. Every query the key flexfield process sends must contain
      // XXSISXX, or fetch throws.
      String sql = new KeyFlexFieldSpecificTypeProcess(fetch(Map.of("XXSISXX", List.of(
         row("STRUCTURE_INSTANCE_NUMBER", "101", "COLUMN_NAME", "SEGMENT1", "PROMPT", "Company"),
         row("STRUCTURE_INSTANCE_NUMBER", "101", "COLUMN_NAME", "SEGMENT2", "PROMPT", "Account's", "VALIDATION_TYPE", "TABLE",
            "VALUE_COLUMN_NAME", "FLEX_VALUE", "ID_COLUMN_NAME", "FLEX_VALUE_ID", "FROM_CLAUSE", "fnd_flex_values", "WHERE_CLAUSE", "WHERE enabled_flag = 'Y' ORDER BY 1"),
         row("STRUCTURE_INSTANCE_NUMBER", "102", "COLUMN_NAME", "SEGMENT1", "PROMPT", "Dept")))),
         "GL#", "gcc", "gcc.CHART_OF_ACCOUNTS_ID", Map.of(":Language", "'US'")).getSelectSql();

      // The apostrophe in Account's is doubled. The table lookup becomes a subselect with
      // display_value and id_value aliases and without the ORDER BY. A structure not listed falls
      // back to the structure column value itself.
      assertEquals("decode(gcc.CHART_OF_ACCOUNTS_ID, '101', 'Company: ' || gcc.SEGMENT1 || chr(10) || 'Account''s: ' || nvl((SELECT display_value FROM "
         + "(SELECT FLEX_VALUE display_value, FLEX_VALUE_ID id_value FROM fnd_flex_values WHERE enabled_flag = 'Y') WHERE id_value = gcc.SEGMENT2 AND rownum = 1), gcc.SEGMENT2), "
         + "'102', 'Dept: ' || gcc.SEGMENT1, gcc.CHART_OF_ACCOUNTS_ID)", sql);
   }
}
