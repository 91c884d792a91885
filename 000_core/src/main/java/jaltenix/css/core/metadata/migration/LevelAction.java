package jaltenix.css.core.metadata.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * The action details a level runs for the record actions it lists.
 */
public class LevelAction {
   /** Metadata flags of MigrationRecordAction ("INSERT", "UPDATE", "DELETE"). */
   private List<String> mActions = new ArrayList<>();
   /**
    * Both lists start empty, but the setters accept null, which the getters then return.
    */
   private List<ActionDetail> mActionDetails = new ArrayList<>();

   public List<String> getActions() {
      return mActions;
   }

   public void setActions(List<String> pActions) {
      mActions = pActions;
   }

   public List<ActionDetail> getActionDetails() {
      return mActionDetails;
   }

   public void setActionDetails(List<ActionDetail> pActionDetails) {
      mActionDetails = pActionDetails;
   }
}
