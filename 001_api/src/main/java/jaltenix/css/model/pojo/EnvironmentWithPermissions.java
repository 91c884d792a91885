/*
 * An environment plus a map from each principal to its granted action codes. The default map is a
 * TreeMap, so principals iterate in sorted order.
 */
package jaltenix.css.model.pojo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An environment with its permissions: the action codes granted to each user.
 */
public class EnvironmentWithPermissions extends EnvironmentDataObject {
   private Map<String, List<String>> mPermissions = new TreeMap<>();

   public EnvironmentWithPermissions() {
   }

   public EnvironmentWithPermissions(EnvironmentDataObject pEnvironment) {
      super(pEnvironment);
   }

   public Map<String, List<String>> getPermissions() {
      return mPermissions;
   }

   /**
    * Replaces the map outright; the map passed in may be immutable, like the tests' Map.of.
    */
   public void setPermissions(Map<String, List<String>> pPermissions) {
      mPermissions = pPermissions;
   }
}
