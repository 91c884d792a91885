// Stand-in for the maker's security violation (jaltenix.core.dataaccess), which can't be had: an action the user may not take.
package jaltenix.core.dataaccess.exceptions;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

public class FlexSecurityViolationException extends FlexRuntimeException {
   public FlexSecurityViolationException(String pMessage) {
      super(pMessage);
   }
}
