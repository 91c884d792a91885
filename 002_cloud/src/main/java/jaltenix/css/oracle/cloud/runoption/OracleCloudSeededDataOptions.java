/*
 * Decides whether a data record is seeded from its CREATED_BY value, using exact seed user names
 * or name prefixes, and supplies quoted labels for those same users to the report legend.
 */
package jaltenix.css.oracle.cloud.runoption;

import jaltenix.css.report.orchestration.RunOptionEnum;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.css.report.runoption.RunOptionContext;
import jaltenix.css.report.runoption.options.SeededDataOptions;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OracleCloudSeededDataOptions extends SeededDataOptions {
	private static final long serialVersionUID = 961589309331413210L;
	/**
	 * Exact, case-sensitive matches; "-1" and "0" are compared as strings.
	 */
	private final List<String> mSeededUserNames = List.of("SEED_DATA_FROM_APPLICATION", "FUSION", "-1", "0");
	/**
	 * Checked with startsWith, so "update" matches "updated" but not "Update".
	 */
	private final List<String> mStartsWithSeededUserNames = List.of("update", "BUG-");

	public OracleCloudSeededDataOptions(Map<RunOptionEnum, Serializable> pInputs, RunOptionContext pContext) {
		super(pInputs, pContext);
	}

	// A record is seeded when its creator is a known seed user or starts with a seed prefix
	@Override
	protected boolean isSeededRecord(DataRecord pRecord) {
		String createdUser = (String) pRecord.getRecordFieldValue("CREATED_BY", "");
		return mSeededUserNames.contains(createdUser)
				|| mStartsWithSeededUserNames.stream().anyMatch(createdUser::startsWith);
	}

	@Override
	protected List<String> getSeededUsersListForLegend() {
		// Keep in step with the two lists above; prefix entries are shown with a trailing *.
		return List.of("'SEED_DATA_FROM_APPLICATION'", "'FUSION'", "'-1'", "'update*'", "'BUG-*'", "'0'");
	}
}
