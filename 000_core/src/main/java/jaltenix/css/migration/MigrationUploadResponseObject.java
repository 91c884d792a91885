/*
 * Holds the outcome of one migration step for one migration object: a name, a status text and two
 * log texts. MigrationStepType.afterMetadataProcessing builds one with status "SUCCESS" and a
 * record count as its message. The three-argument constructor copies that message into both logs.
 */
package jaltenix.css.migration;

import java.io.Serializable;

/**
 * The outcome of one migration step for one migration object, as the plug-in result reports it.
 */
public class MigrationUploadResponseObject implements Serializable {
   /**
    * Status is free text, so a response may carry this value, "SUCCESS" or any other string.
    */
   public static final String STATUS_ERROR = "ERROR";

   private String mUploadDetailsName;
   private String mStatus;
   private String mUserLogs;
   private String mDetailedLogs;

   public MigrationUploadResponseObject() {
   }

   /** pMessage serves as both the user and the detailed log. */
   public MigrationUploadResponseObject(String pUploadDetailsName, String pStatus, String pMessage) {
      mUploadDetailsName = pUploadDetailsName;
      mStatus = pStatus;
      mUserLogs = pMessage;
      mDetailedLogs = pMessage;
   }

   public String getUploadDetailsName() {
      return mUploadDetailsName;
   }

   public void setUploadDetailsName(String pUploadDetailsName) {
      mUploadDetailsName = pUploadDetailsName;
   }

   public String getStatus() {
      return mStatus;
   }

   public void setStatus(String pStatus) {
      mStatus = pStatus;
   }

   public String getUserLogs() {
      return mUserLogs;
   }

   public void setUserLogs(String pUserLogs) {
      mUserLogs = pUserLogs;
   }

   public String getDetailedLogs() {
      return mDetailedLogs;
   }

   public void setDetailedLogs(String pDetailedLogs) {
      mDetailedLogs = pDetailedLogs;
   }

   @Override
   public String toString() {
      // Example: name "Orders", status "SUCCESS" and user log "3 records processed" give "Orders:
      // SUCCESS", a newline, then "3 records processed". The detailed log is not included.
      return mUploadDetailsName + ": " + mStatus + "\n" + mUserLogs;
   }
}
