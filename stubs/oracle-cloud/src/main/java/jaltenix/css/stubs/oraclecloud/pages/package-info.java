// Stand-in for the Oracle Fusion Cloud pages that OracleCloudDriver drives (sign-in, navigator, setup, user preferences):
// their handlers come here and are registered in OracleCloudStandIn.
package jaltenix.css.stubs.oraclecloud.pages;
