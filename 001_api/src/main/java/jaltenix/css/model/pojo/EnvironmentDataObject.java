/*
 * Mutable bean for one stored environment: id, name, application type and active flag. The
 * protected copy constructor lets subclasses wrap an environment that has already been loaded with
 * extra data.
 */
package jaltenix.css.model.pojo;

import jaltenix.css.model.enums.CSSApplicationTypeEnum;

import java.io.Serializable;

/**
 * A stored environment.
 */
public class EnvironmentDataObject implements Serializable {
   private Long mEnvironmentId;
   private String mName;
   private CSSApplicationTypeEnum mApplicationType;
   /**
    * New objects are active unless setActive(false) is called.
    */
   private boolean mActive = true;

   public EnvironmentDataObject() {
   }

   /**
    * Copies all four fields; none of them is a mutable object, so the copy does not share state
    * with pOther.
    */
   protected EnvironmentDataObject(EnvironmentDataObject pOther) {
      mEnvironmentId = pOther.mEnvironmentId;
      mName = pOther.mName;
      mApplicationType = pOther.mApplicationType;
      mActive = pOther.mActive;
   }

   public Long getEnvironmentId() {
      return mEnvironmentId;
   }

   public void setEnvironmentId(Long pEnvironmentId) {
      mEnvironmentId = pEnvironmentId;
   }

   public String getName() {
      return mName;
   }

   public void setName(String pName) {
      mName = pName;
   }

   public CSSApplicationTypeEnum getApplicationType() {
      return mApplicationType;
   }

   public void setApplicationType(CSSApplicationTypeEnum pApplicationType) {
      mApplicationType = pApplicationType;
   }

   public boolean isActive() {
      return mActive;
   }

   public void setActive(boolean pActive) {
      mActive = pActive;
   }
}
