/*
 * An immutable list value whose equality and hash cover all four fields, so sets such as the ones
 * CSSDataSource returns drop only exact duplicates.
 */
package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;
import java.util.Objects;

/** One value of a list, with its id, description and context; equal when all four are equal. */
public class CSSListItem implements Serializable {
   private final String mValue;
   private final String mId;
   private final String mDescription;
   private final String mContext;

   /**
    * Leaves description and context null; such an item equals only another item whose description
    * and context are also null.
    */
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

   public String getId() {
      return mId;
   }

   public String getDescription() {
      return mDescription;
   }

   public String getContext() {
      return mContext;
   }

   @Override
   public boolean equals(Object pOther) {
      // Objects.equals lets null fields compare, so two items with null contexts and otherwise
      // equal fields are equal.
      return pOther instanceof CSSListItem item && Objects.equals(mValue, item.mValue) && Objects.equals(mId, item.mId)
         && Objects.equals(mDescription, item.mDescription) && Objects.equals(mContext, item.mContext);
   }

   @Override
   public int hashCode() {
      return Objects.hash(mValue, mId, mDescription, mContext);
   }

   @Override
   public String toString() {
      // Shows only the id and the value, so two unequal items can print the same text.
      return "CSSListItem(" + mId + ", " + mValue + ")";
   }
}
