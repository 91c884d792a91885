// Stand-in for the maker's security object type (jaltenix.core.services.security), which can't be had: the code
// that grants are kept under.
package jaltenix.core.services.security;

public final class FlexSecurityObjectType {
   private final String mCode;

   public FlexSecurityObjectType(String pCode) {
      mCode = pCode;
   }

   public String getCode() {
      return mCode;
   }
}
