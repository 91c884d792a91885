/*
 * Static permission checks for security objects. Each public method maps to one action code and
 * asks the security manager whether the current user may perform it on an object id. A refusal
 * throws FlexSecurityViolationException naming the user, action, type and id.
 */
package jaltenix.css.model.security;

import jaltenix.core.dataaccess.exceptions.FlexSecurityViolationException;
import jaltenix.core.services.security.FlexSecurityManagerFactory;
import jaltenix.core.services.security.FlexSecurityObjectType;

/**
 * Refuses, with FlexSecurityViolationException, an action the current user is not granted.
 */
public final class CSSAccessChecker {
   public enum ActionType {
      READ,
      CREATEUPDATE,
      DELETE;

      /**
       * The code is the constant's name, which must match the action strings used in grants, such
       * as "READ".
       */
      public String getCode() {
         return name();
      }
   }

   /**
    * Another name for CREATEUPDATE.
    */
   public static final ActionType CREATEUPDATE_ACTION_TYPE = ActionType.CREATEUPDATE;

   private CSSAccessChecker() {
   }

   public static void checkReadAccess(FlexSecurityObjectType pObjectType, Long pObjectId) {
      check(pObjectType, ActionType.READ, pObjectId);
   }

   public static void checkCreateUpdateAccess(FlexSecurityObjectType pObjectType, Long pObjectId) {
      check(pObjectType, ActionType.CREATEUPDATE, pObjectId);
   }

   /** Creating needs create/update granted on every object of the type. */
   public static void checkCreateAccess(FlexSecurityObjectType pObjectType) {
      // Passes a null object id, so only a grant covering the whole type can allow it.
      check(pObjectType, ActionType.CREATEUPDATE, null);
   }

   public static void checkDeleteAccess(FlexSecurityObjectType pObjectType, Long pObjectId) {
      check(pObjectType, ActionType.DELETE, pObjectId);
   }

   private static void check(FlexSecurityObjectType pObjectType, ActionType pAction, Long pObjectId) {
      FlexSecurityManagerFactory security = FlexSecurityManagerFactory.getInstance();
      // Example message when refused: "User mallory may not READ CSS_ENVIRONMENT 5". The id part
      // is omitted when the id is null.
      if (!security.isActionPermitted(pObjectType.getCode(), pAction.getCode(), pObjectId)) {
         throw new FlexSecurityViolationException("User " + security.getCurrentUser() + " may not " + pAction.getCode()
            + " " + pObjectType.getCode() + (pObjectId == null ? "" : " " + pObjectId));
      }
   }
}
