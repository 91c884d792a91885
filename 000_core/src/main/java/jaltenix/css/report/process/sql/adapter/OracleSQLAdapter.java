package jaltenix.css.report.process.sql.adapter;

import jaltenix.css.core.util.CoreUtils;

import java.util.List;

/** The Oracle forms of what the module step SQL needs. */
public class OracleSQLAdapter {
   /** Dates come back as yyyy-MM-dd HH:mm:ss text, the form the data sources parse. */
   public String getDateTimeAsText(String pExpression) {
      return "TO_CHAR(" + pExpression + ", 'YYYY-MM-DD HH24:MI:SS')";
   }

   /** "IN (...)" over quoted literals; an empty list matches nothing. */
   public String getInList(String pExpression, List<String> pValues) {
      // Oracle rejects an empty "IN ()", so an empty list becomes a condition that is always false
      // but still valid SQL.
      if (pValues.isEmpty()) {
         return "1 = 0";
      }
      StringBuilder sql = new StringBuilder(pExpression).append(" IN (");
      for (int i = 0; i < pValues.size(); i++) {
         // Quotes are doubled, so ["a", "it's"] gives "x IN ('a', 'it''s')". A null element is
         // written as bare NULL, which an IN list never matches.
         sql.append(i > 0 ? ", " : "").append(pValues.get(i) == null ? "NULL" : "'" + CoreUtils.escapeSqlParameter(pValues.get(i)) + "'");
      }
      return sql.append(")").toString();
   }
}
