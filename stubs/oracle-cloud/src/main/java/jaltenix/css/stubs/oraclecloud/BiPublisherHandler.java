// Stand-in for BI Publisher's runReport SOAP service on an Oracle Fusion Cloud instance: runs the report's
// encoded `sql` parameter on the stand-in's database and answers the rows as the report's escaped row set XML.
package jaltenix.css.stubs.oraclecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

class BiPublisherHandler implements HttpHandler {
   private static final Pattern ENCODED = Pattern.compile("XXSISXX(.*?)XXSIFXX", Pattern.DOTALL);
   private final OracleCloudStandIn mStandIn;

   BiPublisherHandler(OracleCloudStandIn pStandIn) {
      mStandIn = pStandIn;
   }

   @Override
   public void handle(HttpExchange pExchange) throws IOException {
      String sql;
      try {
         Document request = OracleCloudStandIn.parseXml(OracleCloudStandIn.readBody(pExchange).getBytes(StandardCharsets.UTF_8));
         if (!mStandIn.isUser(OracleCloudStandIn.text(request.getDocumentElement(), "userID"), OracleCloudStandIn.text(request.getDocumentElement(), "password"))) {
            fault(pExchange, 500, "Failed to log into BI Publisher: invalid username or password");
            return;
         }
         sql = null;
         NodeList names = request.getElementsByTagNameNS("*", "name");
         for (int i = 0; i < names.getLength(); i++) {
            if ("sql".equals(names.item(i).getTextContent())) {
               sql = decode(OracleCloudStandIn.text((Element) names.item(i).getParentNode(), "item"));
            }
         }
      } catch (Exception e) {
         fault(pExchange, 400, "Invalid runReport request: " + e.getMessage());
         return;
      }
      String report;
      try {
         // The SQL runs while the request waits, and it comes from the request's own sql
         // parameter; BI Publisher instead runs the SQL of the report's data model, which is
         // stored on the server.
         report = runQuery(sql);
      } catch (Exception e) {
         fault(pExchange, 500, "Error running the report's SQL: " + e.getMessage());
         return;
      }
      OracleCloudStandIn.send(pExchange, 200, "text/xml;charset=UTF-8", """
            <?xml version="1.0" encoding="UTF-8"?>
            <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body>\
            <runReportResponse xmlns="http://xmlns.oracle.com/oxp/service/v2"><runReportReturn>\
            <reportBytes>%s</reportBytes><reportContentType>text/xml</reportContentType>\
            </runReportReturn></runReportResponse></soapenv:Body></soapenv:Envelope>"""
            .formatted(Base64.getEncoder().encodeToString(report.getBytes(StandardCharsets.UTF_8))));
   }

   private static void fault(HttpExchange pExchange, int pStatus, String pMessage) throws IOException {
      OracleCloudStandIn.send(pExchange, pStatus, "text/xml;charset=UTF-8", """
            <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body><soapenv:Fault>\
            <faultcode>soapenv:Server</faultcode><faultstring>%s</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>"""
            .formatted(escape(pMessage)));
   }

   /** Undoes the BI parameter masking: the text between each marker pair is shifted up by one code point. */
   static String decode(String pSql) {
      return ENCODED.matcher(pSql).replaceAll(match -> {
         StringBuilder plain = new StringBuilder();
         match.group(1).chars().forEach(c -> plain.append((char) (c + 1)));
         return Matcher.quoteReplacement(plain.toString());
      });
   }

   /** Runs the query and writes its rows as the report XML: the row set XML nested escaped in DATA_DS/G_1/RESULT. */
   private String runQuery(String pSql) throws Exception {
      String sql = pSql.contains("(+)") ? toAnsiJoins(pSql) : pSql;
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      StringBuilder rows = new StringBuilder("<?xml version=\"1.0\"?>\n<ROWSET>\n");
      try (Statement statement = mStandIn.getConnection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
         ResultSetMetaData meta = rs.getMetaData();
         while (rs.next()) {
            rows.append(" <ROW>\n");
            for (int i = 1; i <= meta.getColumnCount(); i++) {
               int type = meta.getColumnType(i);
               Object value = rs.getObject(i);
               if (value == null) {
                  continue;
               }
               String text = type == Types.DATE || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE ? dateFormat.format(rs.getTimestamp(i))
                     : value instanceof BigDecimal number ? number.toPlainString() : rs.getString(i);
               String name = xmlName(meta.getColumnLabel(i).toUpperCase());
               rows.append("  <").append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
            }
            rows.append(" </ROW>\n");
         }
      }
      rows.append("</ROWSET>\n");
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DATA_DS><G_1><RESULT>" + escape(rows.toString()) + "</RESULT></G_1></DATA_DS>";
   }

   /** Each character that can't be in an XML name is written as _xHHHH_, e.g. COUNT(*) -> COUNT_x0028__x002A__x0029_. */
   private static String xmlName(String pLabel) {
      StringBuilder name = new StringBuilder();
      for (int i = 0; i < pLabel.length(); i++) {
         char c = pLabel.charAt(i);
         boolean valid = Character.isLetter(c) || c == '_' || i > 0 && (Character.isDigit(c) || c == '-' || c == '.');
         name.append(valid ? String.valueOf(c) : String.format("_x%04X_", (int) c));
      }
      return name.toString();
   }

   private static String escape(String pText) {
      return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   /** Rewrites Oracle's (+) outer joins into ANSI LEFT JOINs, which H2 runs. */
   static String toAnsiJoins(String pSql) throws Exception {
      Select select = (Select) CCJSqlParserUtil.parse(pSql);
      rewrite(select);
      return select.toString();
   }

   private static void rewrite(Select pSelect) {
      if (pSelect instanceof SetOperationList list) {
         list.getSelects().forEach(BiPublisherHandler::rewrite);
      } else if (pSelect instanceof ParenthesedSelect parenthesed) {
         rewrite(parenthesed.getSelect());
      } else if (pSelect instanceof PlainSelect plain) {
         rewrite(plain);
      }
   }

   private static void rewrite(PlainSelect pSelect) {
      List<FromItem> items = new ArrayList<>();
      items.add(pSelect.getFromItem());
      if (pSelect.getJoins() != null) {
         if (!pSelect.getJoins().stream().allMatch(Join::isSimple)) {
            return;
         }
         pSelect.getJoins().forEach(join -> items.add(join.getRightItem()));
      }
      items.stream().filter(item -> item instanceof Select).forEach(item -> rewrite((Select) item));
      // The conditions of each outer-joined table (the side marked (+)) move into its LEFT JOIN's ON.
      Map<String, List<Expression>> outerConditions = new LinkedHashMap<>();
      List<Expression> where = new ArrayList<>();
      for (Expression condition : conjuncts(pSelect.getWhere())) {
         Column column = condition instanceof BinaryExpression binary ? Stream.of(binary.getLeftExpression(), binary.getRightExpression())
               .filter(side -> side instanceof Column marked && marked.getOldOracleJoinSyntax() != 0).map(Column.class::cast).findFirst().orElse(null) : null;
         if (column != null) {
            column.setOldOracleJoinSyntax(0);
            outerConditions.computeIfAbsent(column.getTable().getName().toLowerCase(), key -> new ArrayList<>()).add(condition);
         } else {
            where.add(condition);
         }
      }
      if (outerConditions.isEmpty()) {
         return;
      }
      List<FromItem> inner = items.stream().filter(item -> !outerConditions.containsKey(alias(item))).toList();
      List<FromItem> outer = new ArrayList<>(items.stream().filter(item -> outerConditions.containsKey(alias(item))).toList());
      List<String> placed = new ArrayList<>(inner.stream().map(BiPublisherHandler::alias).toList());
      List<Join> joins = new ArrayList<>();
      inner.stream().skip(1).forEach(item -> {
         Join join = new Join();
         join.setCross(true);
         join.setRightItem(item);
         joins.add(join);
      });
      // An outer table joins once every other table its conditions name is in place.
      while (!outer.isEmpty()) {
         FromItem next = outer.stream().filter(item -> items.stream().map(BiPublisherHandler::alias)
                     .filter(other -> !other.equals(alias(item)) && !placed.contains(other))
                     .noneMatch(other -> Pattern.compile("\\b" + Pattern.quote(other) + "\\.", Pattern.CASE_INSENSITIVE)
                           .matcher(outerConditions.get(alias(item)).toString()).find()))
               .findFirst().orElse(outer.get(0));
         outer.remove(next);
         placed.add(alias(next));
         Join join = new Join();
         join.setLeft(true);
         join.setRightItem(next);
         join.setOnExpressions(List.of(and(outerConditions.get(alias(next)))));
         joins.add(join);
      }
      pSelect.setFromItem(inner.get(0));
      pSelect.setJoins(joins);
      pSelect.setWhere(where.isEmpty() ? null : and(where));
   }

   private static String alias(FromItem pItem) {
      return (pItem.getAlias() != null ? pItem.getAlias().getName() : pItem instanceof Table table ? table.getName() : "").toLowerCase();
   }

   private static List<Expression> conjuncts(Expression pExpression) {
      List<Expression> result = new ArrayList<>();
      if (pExpression instanceof AndExpression and) {
         result.addAll(conjuncts(and.getLeftExpression()));
         result.addAll(conjuncts(and.getRightExpression()));
      } else if (pExpression != null) {
         result.add(pExpression);
      }
      return result;
   }

   private static Expression and(List<Expression> pConditions) {
      return pConditions.stream().reduce(AndExpression::new).orElseThrow();
   }
}
