package jaltenix.css.report.runoption.options;

import jaltenix.css.report.orchestration.RunOptionEnum;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.runoption.RunOptionContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Keeps, marks or leaves out seeded records as the SEEDED_DATA run option says (INCLUDE when not
 * given). A plug-in says which records are seeded; by default none is.
 */
public class SeededDataOptions implements Serializable {
   private static final long serialVersionUID = 1L;

   public enum Mode { INCLUDE, MARK, EXCLUDE }

   /** The column that MARK adds to every record: Y for a seeded record, N otherwise. */
   public static final String SEEDED_FIELD = "SEEDED";

   private final Mode mMode;

   public SeededDataOptions(Map<RunOptionEnum, Serializable> pInputs, RunOptionContext pContext) {
      Serializable value = pInputs == null ? null : pInputs.get(RunOptionEnum.SEEDED_DATA);
      // No map or no SEEDED_DATA entry means INCLUDE. The text is trimmed and upper-cased, so "
      // mark" selects MARK. Any other word makes valueOf throw IllegalArgumentException.
      mMode = value == null ? Mode.INCLUDE : Mode.valueOf(value.toString().trim().toUpperCase());
   }

   public Mode getMode() {
      return mMode;
   }

   public Stream<DataRecord> apply(Stream<DataRecord> pRecords) {
      switch (mMode) {
         case MARK:
            // peek adds the column to each record only when the stream is consumed, and it changes
            // the records themselves.
            return pRecords.peek(record -> record.addRecordField(SEEDED_FIELD, isSeededRecord(record) ? "Y" : "N"));
         case EXCLUDE:
            // With the default isSeededRecord nothing is dropped.
            return pRecords.filter(record -> !isSeededRecord(record));
         default:
            return pRecords;
      }
   }

   /** The line that tells the reader which records count as seeded, null when all are kept as they are. */
   public String getLegend() {
      if (mMode == Mode.INCLUDE) {
         return null;
      }
      // With MARK and users ["U1", "U2"] this reads "Seeded records (created by U1, U2) are marked
      // Y in column SEEDED".
      return "Seeded records (created by " + String.join(", ", getSeededUsersListForLegend()) + ") "
         + (mMode == Mode.MARK ? "are marked Y in column " + SEEDED_FIELD : "are left out");
   }

   /**
    * A plug-in overrides this. The default counts no record as seeded.
    */
   protected boolean isSeededRecord(DataRecord pRecord) {
      return false;
   }

   /**
    * Names listed in the legend. A plug-in overrides this together with isSeededRecord.
    */
   protected List<String> getSeededUsersListForLegend() {
      return List.of();
   }
}
