/*
 * Checks that removeParameterizedStatementsFromWhereClause drops conditions that use bind
 * parameters such as :name, ? or :{...} and keeps the other conditions. In every expected result
 * the clause starts with lower-case "where" and later keywords are in upper case. When no
 * condition is left, the result is "where 1 = 1".
 */
package jaltenix.css.oracle.cloud.applicationSpecific;

import org.junit.jupiter.api.Test;

import static jaltenix.css.oracle.cloud.applicationSpecific.WhereClauseParsingUtil.removeParameterizedStatementsFromWhereClause;
import static org.junit.jupiter.api.Assertions.*;

class WhereClauseParsingUtilTest {

   @Test
   void parameterConditionsArePrunedAndTheRestKept() {
      // A leading AND is kept behind "where 1 = 1" rather than being cut.
      assertEquals("where 1 = 1 AND b = 1", removeParameterizedStatementsFromWhereClause("and a = :x and b = 1"));
      assertEquals("where b = 1", removeParameterizedStatementsFromWhereClause("where a = ? OR b = 1"));
      // Inside an IN list only the parameter item goes; the other items stay in their order.
      assertEquals("where c IN (1, 3)", removeParameterizedStatementsFromWhereClause("c in (1, :p, 3)"));
      assertEquals("where d = 2", removeParameterizedStatementsFromWhereClause("upper(:p) = 'X' and d = 2"));
      assertEquals("where d = 2", removeParameterizedStatementsFromWhereClause("e = :{$flex$.X} and d = 2"));
      // A BETWEEN with a parameter as one bound is dropped whole.
      assertEquals("where d BETWEEN 1 AND 2", removeParameterizedStatementsFromWhereClause("d between 1 and 2 and e between :a and 3"));
   }

   @Test
   void subqueryOfParametersGoesAndALeadingWhereIsCutAfterTrimming() {
      assertEquals("where 1 = 1 AND b = 1", removeParameterizedStatementsFromWhereClause("and a = (select :p from dual) and b = 1"));
      // A subquery stays when only its own WHERE uses a parameter; that inner condition and its
      // WHERE go.
      assertEquals("where 1 = 1 AND a IN (SELECT id FROM t) AND b = 1", removeParameterizedStatementsFromWhereClause("and a in (select id from t where y = :p) and b = 1"));
      // Leading spaces or a newline are trimmed before a leading WHERE is cut, so "where" never
      // appears twice.
      assertEquals("where a = 1", removeParameterizedStatementsFromWhereClause(" where a = 1 and b = :x"));
      assertEquals("where a = 1", removeParameterizedStatementsFromWhereClause("\nWHERE a = 1 and b = :x"));
   }

   @Test
   void nothingLeftGivesATrueClause() {
      assertEquals("where 1 = 1", removeParameterizedStatementsFromWhereClause(""));
      // Both sides of the OR use parameters, so the whole group vanishes; ::y also counts as a
      // parameter.
      assertEquals("where 1 = 1", removeParameterizedStatementsFromWhereClause("(a = :x or b = ::y)"));
   }

   @Test
   void unparsableClauseFails() {
      // Text that cannot be parsed raises a RuntimeException instead of coming back unchanged.
      assertThrows(RuntimeException.class, () -> removeParameterizedStatementsFromWhereClause("a = = 1"));
   }
}
