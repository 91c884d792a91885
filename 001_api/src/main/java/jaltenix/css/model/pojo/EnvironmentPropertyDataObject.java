/*
 * Bean for one environment property: a code plus either a literal value or the id of a credential
 * that supplies values. The tests pass lists of these to testConnection to try edited values.
 */
package jaltenix.css.model.pojo;

import java.io.Serializable;

/**
 * One property of an environment: a value, or the credential that gives its values.
 */
public class EnvironmentPropertyDataObject implements Serializable {
   private String mPropertyCode;
   private String mPropertyValue;
   /**
    * Null for a property that holds a plain value.
    */
   private Long mCredentialId;

   public String getPropertyCode() {
      return mPropertyCode;
   }

   public void setPropertyCode(String pPropertyCode) {
      mPropertyCode = pPropertyCode;
   }

   public String getPropertyValue() {
      return mPropertyValue;
   }

   public void setPropertyValue(String pPropertyValue) {
      mPropertyValue = pPropertyValue;
   }

   public Long getCredentialId() {
      return mCredentialId;
   }

   public void setCredentialId(Long pCredentialId) {
      mCredentialId = pCredentialId;
   }
}
