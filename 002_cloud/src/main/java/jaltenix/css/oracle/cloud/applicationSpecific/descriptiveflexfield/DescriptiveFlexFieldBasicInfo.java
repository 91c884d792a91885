/*
 * Holds one row of a descriptive flexfield's basic setup query and reads four of its columns, each
 * as a String, through the base class's getString with fixed upper-case keys.
 */
package jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield;

import jaltenix.css.oracle.cloud.pojo.SQLResultRow;

import java.util.Map;

/**
 * A descriptive flexfield's basic row: its application and where its context is kept.
 */
public class DescriptiveFlexFieldBasicInfo extends SQLResultRow {

	public DescriptiveFlexFieldBasicInfo(Map<String, Object> pRow) {
		super(pRow);
	}

	public String getApplicationId() {
		return getString("APPLICATION_ID");
	}

	public String getContextPrompt() {
		return getString("CONTEXT_PROMPT");
	}

	public String getIsContextVisible() {
		return getString("IS_CONTEXT_VISIBLE");
	}

	public String getContextDbColumn() {
		return getString("CONTEXT_DB_COLUMN");
	}
}
