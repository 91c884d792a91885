package jaltenix.css.migration;

import jaltenix.css.core.metadata.migration.MigrationObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One step of a migration run: the migration objects (by code) to load and the records to load
 * them with.
 */
public class MigrationStep {
   private String mName;
   private List<String> mMigrationObjectCodes = new ArrayList<>();
   private List<MigrationRecord> mRecords = new ArrayList<>();
   /** Filled by the operation from the metadata, in the order of the codes. */
   private List<MigrationObject> mMigrationObjects = new ArrayList<>();

   public String getName() {
      return mName;
   }

   public void setName(String pName) {
      mName = pName;
   }

   public List<String> getMigrationObjectCodes() {
      return mMigrationObjectCodes;
   }

   /**
    * Keeps the given list itself, not a copy, so later changes to it show here.
    */
   public void setMigrationObjectCodes(List<String> pMigrationObjectCodes) {
      mMigrationObjectCodes = pMigrationObjectCodes;
   }

   public List<MigrationRecord> getRecords() {
      return mRecords;
   }

   public void setRecords(List<MigrationRecord> pRecords) {
      mRecords = pRecords;
   }

   public List<MigrationObject> getMigrationObjects() {
      return mMigrationObjects;
   }

   public void setMigrationObjects(List<MigrationObject> pMigrationObjects) {
      mMigrationObjects = pMigrationObjects;
   }

   /**
    * One record: its values (Groovy variables while it is processed) and its action.
    */
   public static class MigrationRecord {
      /**
       * Defaults to INSERT, so a record that never sets an action is inserted.
       */
      private MigrationRecordAction mAction = MigrationRecordAction.INSERT;
      /**
       * Each key becomes a Groovy variable while this record is processed, and is removed before
       * the next record's keys are set.
       */
      private Map<String, Object> mValues = new HashMap<>();

      public MigrationRecordAction getAction() {
         return mAction;
      }

      public void setAction(MigrationRecordAction pAction) {
         mAction = pAction;
      }

      public Map<String, Object> getValues() {
         return mValues;
      }

      public void setValues(Map<String, Object> pValues) {
         mValues = pValues;
      }
   }
}
