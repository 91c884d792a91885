package jaltenix.css.model.enums;

/**
 * The applications an environment can be of, each naming its plug-in's environment class.
 */
public enum CSSApplicationTypeEnum {
   /**
    * The constant names are stored in CSS_ENVIRONMENT.APPLICATION_TYPE, so renaming a constant
    * breaks stored rows.
    */
   EBS("jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment"),
   CLOUD("jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment");

   private final String mEnvironmentClassName;

   CSSApplicationTypeEnum(String pEnvironmentClassName) {
      mEnvironmentClassName = pEnvironmentClassName;
   }

   public String getEnvironmentClassName() {
      return mEnvironmentClassName;
   }
}
