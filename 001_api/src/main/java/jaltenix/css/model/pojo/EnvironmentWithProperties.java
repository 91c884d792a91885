/*
 * An environment plus its resolved property values by code; the map stays null until setProperties
 * is called.
 */
package jaltenix.css.model.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * An environment with its property values, credentials resolved.
 */
public class EnvironmentWithProperties extends EnvironmentDataObject {
   private Map<String, Serializable> mProperties;

   public EnvironmentWithProperties(EnvironmentDataObject pEnvironment) {
      super(pEnvironment);
   }

   public Map<String, Serializable> getProperties() {
      return mProperties;
   }

   public void setProperties(Map<String, Serializable> pProperties) {
      mProperties = pProperties;
   }
}
