/*
 * Converts one CSS_ENVIRONMENT row, given as a value array, into an EnvironmentDataObject. The
 * INDEX constants give each column's position in both the array and TABLE_DEF's column list.
 */
package jaltenix.css.model.jdbc.entities;

import jaltenix.core.dataaccess.jdbc.framework.FlexDBTableDef;
import jaltenix.css.model.enums.CSSApplicationTypeEnum;
import jaltenix.css.model.pojo.EnvironmentDataObject;

/**
 * A row of CSS_ENVIRONMENT, its values by column index.
 */
public class EnvironmentDBRow {
   /**
    * These indexes must match the column order passed to FlexDBTableDef below.
    */
   public static final int ENVIRONMENTID_INDEX = 0;
   public static final int NAME_INDEX = 1;
   public static final int APPLICATIONTYPE_INDEX = 2;
   public static final int ISACTIVE_INDEX = 3;

   private static final FlexDBTableDef TABLE_DEF =
      new FlexDBTableDef("CSS_ENVIRONMENT", "ENVIRONMENT_ID", "NAME", "APPLICATION_TYPE", "ISACTIVE");

   private final Object[] mValues;

   public EnvironmentDBRow(Object[] pValues) {
      mValues = pValues;
   }

   public static FlexDBTableDef getTableDef() {
      return TABLE_DEF;
   }

   public EnvironmentDataObject toDataObject() {
      EnvironmentDataObject environment = new EnvironmentDataObject();
      // Casts to Number so the id converts whatever numeric type the select returns.
      environment.setEnvironmentId(((Number) mValues[ENVIRONMENTID_INDEX]).longValue());
      environment.setName((String) mValues[NAME_INDEX]);
      // valueOf throws IllegalArgumentException for a stored name that is not an enum constant.
      environment.setApplicationType(CSSApplicationTypeEnum.valueOf((String) mValues[APPLICATIONTYPE_INDEX]));
      // Only exactly "Y" counts as active; any other value, including null, reads as inactive.
      environment.setActive("Y".equals(mValues[ISACTIVE_INDEX]));
      return environment;
   }
}
