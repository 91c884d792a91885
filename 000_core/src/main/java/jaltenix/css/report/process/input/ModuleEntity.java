package jaltenix.css.report.process.input;

import java.io.Serializable;

/** One entity of an entity type as its SQL returns it: id, name and context. */
public class ModuleEntity implements Serializable {
   private final String mId;
   private final String mName;
   private final String mContext;

   /**
    * Name and context may be column values of any type and are kept as their toString text; null
    * stays null.
    */
   public ModuleEntity(String pId, Object pName, Object pContext) {
      mId = pId;
      mName = pName == null ? null : pName.toString();
      mContext = pContext == null ? null : pContext.toString();
   }

   public String getId() {
      return mId;
   }

   public String getName() {
      return mName;
   }

   public String getContext() {
      return mContext;
   }

   @Override
   public String toString() {
      return "ModuleEntity(" + mId + ", " + mName + ")";
   }
}
