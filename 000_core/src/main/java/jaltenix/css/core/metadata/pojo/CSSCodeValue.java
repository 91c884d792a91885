package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;

/** A code with its value, e.g. a parameter of an entity context procedure. */
public class CSSCodeValue implements Serializable {
   /**
    * Neither field is checked; both stay null until set.
    */
   private String mCode;
   private String mValue;

   public String getCode() {
      return mCode;
   }

   public void setCode(String pCode) {
      mCode = pCode;
   }

   public String getValue() {
      return mValue;
   }

   public void setValue(String pValue) {
      mValue = pValue;
   }
}
