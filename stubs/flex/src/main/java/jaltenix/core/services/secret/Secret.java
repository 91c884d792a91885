// Stand-in for the maker's secret (jaltenix.core.services.secret), which can't be had: a stored credential's values by key.
package jaltenix.core.services.secret;

import java.util.HashMap;
import java.util.Map;

public class Secret {
   private final Map<String, String> mValues;

   public Secret(Map<String, String> pValues) {
      mValues = pValues;
   }

   /** Each value under pCode + "_" + its key, e.g. CSSORACLEEBS_DB_PASSWORD for key PASSWORD on code CSSORACLEEBS_DB. */
   public Map<String, String> getSecretValuesMap(String pCode) {
      Map<String, String> values = new HashMap<>();
      mValues.forEach((key, value) -> values.put(pCode + "_" + key, value));
      return values;
   }
}
