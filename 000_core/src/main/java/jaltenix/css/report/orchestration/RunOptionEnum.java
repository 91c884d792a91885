package jaltenix.css.report.orchestration;

/**
 * The options a report run takes besides its module steps.
 */
public enum RunOptionEnum {
   /** What to do with seeded records: a SeededDataOptions.Mode name (INCLUDE, MARK or EXCLUDE). */
   SEEDED_DATA
}
