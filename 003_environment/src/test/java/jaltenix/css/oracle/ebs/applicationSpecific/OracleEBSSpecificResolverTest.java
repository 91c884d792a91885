/*
 * Checks resolve with a lambda in place of a database: the lambda records each SQL and feeds two
 * fixed segment rows through the resolver's own mapper. The test then covers the empty and non-DFF
 * cases.
 */
package jaltenix.css.oracle.ebs.applicationSpecific;

import jaltenix.css.core.metadata.pojo.ModuleStepField;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class OracleEBSSpecificResolverTest {

   @Test
   void descriptiveFlexfieldGivesOnePromptLinePerSegment() {
      ModuleStepField field = new ModuleStepField();
      field.setApplicationSpecificType("EBS_DFF");
      field.setApplicationSpecificParameters(Map.of("APPLICATION", "AR", "FLEXFIELD_CODE", "RA_CUSTOMER_TRX", "ALIAS", "h"));
      List<String> sqls = new java.util.ArrayList<>();
      String select = OracleEBSSpecificResolver.resolve(field, (sql, mapper) -> {
         sqls.add(sql);
         return List.of(Map.<String, Object>of("APPLICATION_COLUMN_NAME", "ATTRIBUTE1", "PROMPT", "Owner's name"),
            Map.<String, Object>of("APPLICATION_COLUMN_NAME", "ATTRIBUTE2", "PROMPT", "Color")).stream().map(mapper);
      }, Map.of(":NLSLanguage", "'AMERICAN'"));
      // The apostrophe is doubled inside the literal.
      assertEquals("'Owner''s name: ' || h.ATTRIBUTE1 || CHR(10) || 'Color: ' || h.ATTRIBUTE2", select);
      // The token value keeps its quotes in the SQL.
      assertTrue(sqls.get(0).contains("application_short_name = 'AR'") && sqls.get(0).contains("nls_language = 'AMERICAN'"));

      // No segments gives NULL; the empty token map also takes the missing-language path.
      assertEquals("NULL", OracleEBSSpecificResolver.resolve(field, (sql, mapper) -> java.util.stream.Stream.empty(), Map.of()));
      field.setApplicationSpecificType("KFF");
      field.setSelectSql("h.segment1");
      // Other types never call pFetch, so a null fetch function is accepted.
      assertEquals("h.segment1", OracleEBSSpecificResolver.resolve(field, null, Map.of()));
   }
}
