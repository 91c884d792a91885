/*
 * Checks how the report operation's run option resolver handles the SEEDED_DATA option. MARK sets
 * a seeded flag on every record, and EXCLUDE drops the seeded ones. Both tests push the same seven
 * creator values through the resolved SeededDataOptions and compare the results position by
 * position.
 */
package jaltenix.css.oracle.cloud;

import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.report.ReportExecutionContext;
import jaltenix.css.report.orchestration.RunOptionEnum;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.runoption.RunOptionContext;
import jaltenix.css.report.runoption.options.SeededDataOptions;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CSSOracleCloudReportOperationTest {
   /**
    * The first four values are expected to count as seeded and the last three not. FUSIONX shows
    * that FUSION is not matched as a prefix, and the null entry gives a record with no CREATED_BY
    * field at all.
    */
   private static final List<String> CREATORS = Arrays.asList("FUSION", "update_42", "BUG-7", "0", "JOHN", "FUSIONX", null);

   /** The seeded-data options as the operation resolves them through the resolver class it names. */
   private static SeededDataOptions options(String pMode) throws Exception {
      ReportExecutionContext context = new ReportExecutionContext(".", Map.of(), new PluginDataSourceInput("cloud", Map.of()),
         List.of(), Map.of(RunOptionEnum.SEEDED_DATA, pMode));
      // The resolver is created by reflection through its no-argument constructor, from the class
      // the operation itself returns, so the test follows whatever resolver the operation names.
      return new CSSOracleCloudReportOperation(context).getRunOptionResolverImplClass().getDeclaredConstructor().newInstance()
         .resolveSeededDataOptions(context.getRunOptions(), new RunOptionContext(context));
   }

   private static List<DataRecord> apply(SeededDataOptions pOptions) {
      return pOptions.apply(CREATORS.stream().map(creator -> {
         DataRecord record = new DataRecord(null);
         if (creator != null) {
            record.addRecordField("CREATED_BY", creator);
         }
         return record;
      })).toList();
   }

   @Test
   void seededRecordsAreMarked() throws Exception {
      SeededDataOptions options = options("MARK");
      // Flags line up with CREATORS in order. The legend must mention the update* pattern that
      // made update_42 count as seeded.
      assertEquals(List.of("Y", "Y", "Y", "Y", "N", "N", "N"), apply(options).stream().map(r -> r.getRecordFieldValue(SeededDataOptions.SEEDED_FIELD, null)).toList());
      assertTrue(options.getLegend().contains("'update*'"), options.getLegend());
   }

   @Test
   void seededRecordsAreLeftOut() throws Exception {
      // Only the three non-seeded records remain, in their original order. The last one has no
      // CREATED_BY, so the default null comes back.
      assertEquals(Arrays.asList("JOHN", "FUSIONX", null), apply(options("EXCLUDE")).stream().map(r -> r.getRecordFieldValue("CREATED_BY", null)).toList());
   }
}
