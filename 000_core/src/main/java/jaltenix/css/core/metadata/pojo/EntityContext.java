package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;
import java.util.List;

/** The database procedure that sets an entity's session context, with its parameters in call order. */
public class EntityContext implements Serializable {
   private String mProcedure;
   /**
    * List order is the call order; null until set.
    */
   private List<CSSCodeValue> mParameters;

   public String getProcedure() {
      return mProcedure;
   }

   public void setProcedure(String pProcedure) {
      mProcedure = pProcedure;
   }

   public List<CSSCodeValue> getParameters() {
      return mParameters;
   }

   public void setParameters(List<CSSCodeValue> pParameters) {
      mParameters = pParameters;
   }
}
