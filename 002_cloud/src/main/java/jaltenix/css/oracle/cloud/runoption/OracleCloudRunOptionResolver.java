/*
 * Overrides one hook of the parent resolver so seeded-data options come from
 * OracleCloudSeededDataOptions, with the same run options and context passed through.
 */
package jaltenix.css.oracle.cloud.runoption;

import jaltenix.css.report.orchestration.RunOptionEnum;
import jaltenix.css.report.orchestration.RunOptionResolver;
import jaltenix.css.report.runoption.RunOptionContext;
import jaltenix.css.report.runoption.options.SeededDataOptions;

import java.io.Serializable;
import java.util.Map;

public class OracleCloudRunOptionResolver extends RunOptionResolver {
	@Override
	protected SeededDataOptions getSeededDataOptions(Map<RunOptionEnum, Serializable> runOptions,
			RunOptionContext pContext) {
		// The subclass changes which records count as seeded and the legend text.
		return new OracleCloudSeededDataOptions(runOptions, pContext);
	}
}
