package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;
import java.util.Objects;

/** One value of a list, with its id, description and context; equal when all four are equal. */
public class CSSListItem implements Serializable {
   private String mValue;
   private String mId;
   private String mDescription;
   private String mContext;

   public CSSListItem() {
   }

   public CSSListItem(String pValue, String pId) {
      this(pValue, pId, null, null);
   }

   public CSSListItem(String pValue, String pId, String pDescription, String pContext) {
      mValue = pValue;
      mId = pId;
      mDescription = pDescription;
      mContext = pContext;
   }

   public String getValue() {
      return mValue;
   }

   public void setValue(String pValue) {
      mValue = pValue;
   }

   public String getId() {
      return mId;
   }

   public void setId(String pId) {
      mId = pId;
   }

   public String getDescription() {
      return mDescription;
   }

   public void setDescription(String pDescription) {
      mDescription = pDescription;
   }

   public String getContext() {
      return mContext;
   }

   public void setContext(String pContext) {
      mContext = pContext;
   }

   @Override
   public boolean equals(Object pOther) {
      return pOther instanceof CSSListItem item && Objects.equals(mValue, item.mValue) && Objects.equals(mId, item.mId)
         && Objects.equals(mDescription, item.mDescription) && Objects.equals(mContext, item.mContext);
   }

   @Override
   public int hashCode() {
      return Objects.hash(mValue, mId, mDescription, mContext);
   }

   @Override
   public String toString() {
      return "CSSListItem(" + mId + ", " + mValue + ")";
   }
}
