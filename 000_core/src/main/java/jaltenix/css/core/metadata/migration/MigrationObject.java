package jaltenix.css.core.metadata.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * A migration object of the plug-in's metadata: what one migration step loads, level by level.
 */
public class MigrationObject {
   /**
    * The key MetadataCache files the object under; a step's migration object codes must match it
    * exactly.
    */
   private String mCode;
   private String mName;
   /** CSV_FILE, DATA_FILE, FBDI, HCM_DATA_FILE or BROWSER; the plug-in's step type factory maps it. */
   private String mMigrationType;
   /** The object (task) name the target's CSV import knows the files by. */
   private String mCsvObjectName;
   /** FBDI: the import job's package, definition and the FBDI job passed as its parameter. */
   private String mJobPackage;
   private String mJobDefinition;
   private String mFbdiJob;
   /**
    * Starts empty; the setter keeps the given list as it is, null included.
    */
   private List<MigrationLevel> mMigrationLevels = new ArrayList<>();

   public String getCode() {
      return mCode;
   }

   public void setCode(String pCode) {
      mCode = pCode;
   }

   public String getName() {
      return mName;
   }

   public void setName(String pName) {
      mName = pName;
   }

   public String getMigrationType() {
      return mMigrationType;
   }

   public void setMigrationType(String pMigrationType) {
      mMigrationType = pMigrationType;
   }

   public String getCsvObjectName() {
      return mCsvObjectName;
   }

   public void setCsvObjectName(String pCsvObjectName) {
      mCsvObjectName = pCsvObjectName;
   }

   public String getJobPackage() {
      return mJobPackage;
   }

   public void setJobPackage(String pJobPackage) {
      mJobPackage = pJobPackage;
   }

   public String getJobDefinition() {
      return mJobDefinition;
   }

   public void setJobDefinition(String pJobDefinition) {
      mJobDefinition = pJobDefinition;
   }

   public String getFbdiJob() {
      return mFbdiJob;
   }

   public void setFbdiJob(String pFbdiJob) {
      mFbdiJob = pFbdiJob;
   }

   public List<MigrationLevel> getMigrationLevels() {
      return mMigrationLevels;
   }

   /**
    * Kept as given, not copied; a null here makes loops over the levels throw.
    */
   public void setMigrationLevels(List<MigrationLevel> pMigrationLevels) {
      mMigrationLevels = pMigrationLevels;
   }
}
