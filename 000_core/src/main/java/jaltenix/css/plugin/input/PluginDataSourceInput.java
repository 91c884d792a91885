package jaltenix.css.plugin.input;

import java.io.Serializable;
import java.util.Map;

/**
 * The environment a plug-in operation runs against, as the host hands it in: its name and properties.
 */
public class PluginDataSourceInput implements Serializable {
   private final String mName;
   private final Map<String, Serializable> mProperties;

   /**
    * The properties map is kept by reference, not copied; its values must be Serializable.
    */
   public PluginDataSourceInput(String pName, Map<String, Serializable> pProperties) {
      mName = pName;
      mProperties = pProperties;
   }

   public String getName() {
      return mName;
   }

   public Map<String, Serializable> getProperties() {
      return mProperties;
   }
}
