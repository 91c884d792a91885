/*
 * Wraps one row of a query over a descriptive flexfield context's segments, a row that carries
 * both the segment's own columns and its value set's table details, and reads each column as a
 * String through the base class's getString with fixed upper-case keys.
 */
package jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield;

import jaltenix.css.oracle.cloud.pojo.SQLResultRow;

import java.util.Map;

/**
 * One segment of a descriptive flexfield context, with its value set's table details.
 */
public class DescriptiveFlexFieldContextSegment extends SQLResultRow {

	public DescriptiveFlexFieldContextSegment(Map<String, Object> pRow) {
		super(pRow);
	}

	public String getContextCode() {
		return getString("CONTEXT_CODE");
	}

	public String getColumnName() {
		return getString("COLUMN_NAME");
	}

	public String getIsVisible() {
		return getString("IS_VISIBLE");
	}

	public String getPrompt() {
		return getString("PROMPT");
	}

	public String getValueColumnName() {
		return getString("VALUE_COLUMN_NAME");
	}

	public String getFromClause() {
		return getString("FROM_CLAUSE");
	}

	public String getWhereClause() {
		return getString("WHERE_CLAUSE");
	}

	public String getIdColumnName() {
		return getString("ID_COLUMN_NAME");
	}

	public String getDescriptionColumnName() {
		return getString("DESCRIPTION_COLUMN_NAME");
	}

	public String getValidationType() {
		return getString("VALIDATION_TYPE");
	}

	/**
	 * Returned as text like every getter here, so a caller that needs a number must parse it.
	 */
	public String getMaximumLength() {
		return getString("MAXIMUM_LENGTH");
	}

	public String getZeroFillFlag() {
		return getString("ZERO_FILL_FLAG");
	}

	public String getValueSetCode() {
		return getString("VALUE_SET_CODE");
	}

	public String getValueDataType() {
		return getString("VALUE_DATA_TYPE");
	}
}
