/*
 * Bean reporting one environment's health by id. The tests expect a null message for HEALTHY and
 * the failure text for UNHEALTHY.
 */
package jaltenix.css.model.pojo;

import jaltenix.css.model.enums.EnvironmentStatusEnum;

import java.io.Serializable;

/**
 * An environment's health, with the reason when unhealthy.
 */
public class EnvironmentStatusDataObject implements Serializable {
   private Long mEnvironmentId;
   private EnvironmentStatusEnum mStatus;
   /**
    * The reason for an unhealthy status.
    */
   private String mMessage;

   public Long getEnvironmentId() {
      return mEnvironmentId;
   }

   public void setEnvironmentId(Long pEnvironmentId) {
      mEnvironmentId = pEnvironmentId;
   }

   public EnvironmentStatusEnum getStatus() {
      return mStatus;
   }

   public void setStatus(EnvironmentStatusEnum pStatus) {
      mStatus = pStatus;
   }

   public String getMessage() {
      return mMessage;
   }

   public void setMessage(String pMessage) {
      mMessage = pMessage;
   }
}
