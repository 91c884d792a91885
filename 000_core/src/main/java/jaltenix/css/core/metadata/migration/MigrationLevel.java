package jaltenix.css.core.metadata.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a migration object; each record runs every level in order. For file types a level
 * is written to the file named by csvFileName (levels without one write nothing).
 */
public class MigrationLevel {
   private String mCode;
   private String mCsvFileName;
   /** The business object (XML node path, HCM METADATA object) of the level's rows. */
   private String mCsvNodePath;
   private Integer mNodeSequence;
   /**
    * Starts empty so a level without actions loops over nothing; setLevelActions(null) undoes
    * that.
    */
   private List<LevelAction> mLevelActions = new ArrayList<>();

   public String getCode() {
      return mCode;
   }

   public void setCode(String pCode) {
      mCode = pCode;
   }

   public String getCsvFileName() {
      return mCsvFileName;
   }

   public void setCsvFileName(String pCsvFileName) {
      mCsvFileName = pCsvFileName;
   }

   public String getCsvNodePath() {
      return mCsvNodePath;
   }

   public void setCsvNodePath(String pCsvNodePath) {
      mCsvNodePath = pCsvNodePath;
   }

   public Integer getNodeSequence() {
      return mNodeSequence;
   }

   public void setNodeSequence(Integer pNodeSequence) {
      mNodeSequence = pNodeSequence;
   }

   public List<LevelAction> getLevelActions() {
      return mLevelActions;
   }

   /**
    * Kept as given, not copied, so the caller's list and this level share changes.
    */
   public void setLevelActions(List<LevelAction> pLevelActions) {
      mLevelActions = pLevelActions;
   }
}
