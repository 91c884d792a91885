/*
 * Report counterpart of the migration operation: it builds an Oracle Cloud environment from the
 * plugin data source's name and properties. It also supplies the Oracle Cloud metadata source and
 * names the run option resolver class for the base report operation to use.
 */
package jaltenix.css.oracle.cloud;

import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.metadata.OracleCloudMetadataSource;
import jaltenix.css.oracle.cloud.runoption.OracleCloudRunOptionResolver;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.report.ReportExecutionContext;
import jaltenix.css.report.ReportPluginOperation;
import jaltenix.css.report.orchestration.RunOptionResolver;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

public class CSSOracleCloudReportOperation extends ReportPluginOperation<OracleCloudEnvironment> {

  private static final FlexLogger LOG = FlexLogger.getLogger(CSSOracleCloudReportOperation.class.getName());

  public CSSOracleCloudReportOperation(ReportExecutionContext pExecutionContext) {
    super(pExecutionContext);
  }

  public IMetadataSource getMetadataSource() {
    return new OracleCloudMetadataSource();
  }

  @Override
  public OracleCloudEnvironment createDataSource(PluginDataSourceInput pPluginSource) {
    return new OracleCloudEnvironment(pPluginSource.getName(), pPluginSource.getProperties());
  }

  /**
   * Returns a class rather than an instance, leaving construction of the resolver to the base
   * operation.
   */
  protected Class<? extends RunOptionResolver> getRunOptionResolverImplClass() {
    return OracleCloudRunOptionResolver.class;
  }

  /**
   * No checks are performed, so validation always passes.
   */
  public void validate() throws FlexCheckedException {
  }
}
