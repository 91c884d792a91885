package jaltenix.css.migration;

/**
 * What a record asks of the target; a level runs the level action whose actions hold the flag.
 */
public enum MigrationRecordAction {
   /**
    * The flag is the constant's name, e.g. "INSERT", matched against the actions of a level
    * action.
    */
   INSERT, UPDATE, DELETE;

   public String getMetadataFlag() {
      return name();
   }
}
