/*
 * Holds the security object type for environments; its code CSS_ENVIRONMENT tags permission rows
 * and grants.
 */
package jaltenix.css.model.security;

import jaltenix.core.services.security.FlexSecurityObjectType;

public final class CSSSecurityConstants {
   public static final FlexSecurityObjectType SECURITY_OBJECT_TYPE_ENVIRONMENT = new FlexSecurityObjectType("CSS_ENVIRONMENT");

   private CSSSecurityConstants() {
   }
}
