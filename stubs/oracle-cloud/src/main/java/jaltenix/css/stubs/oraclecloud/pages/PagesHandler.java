// Stand-in for the Oracle Fusion Cloud pages (fscmUI/faces/...) that OracleCloudDriver drives: sign-in, home, navigator,
// setup and maintenance, setup search, user preferences (the FND_DATE_FORMAT profile value) and the Manage Persons task
// page (scope, address and person DFF fields), as plain HTML forms with the driver's element ids, session by cookie.
package jaltenix.css.stubs.oraclecloud.pages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * Serves the pages the driver clicks through as simple HTML with fixed element ids. A request
 * without a known session cookie gets the sign-in page. A good sign-in POST maps a random session
 * id to the user and redirects back to the same URL. Signed-in requests are routed by the path
 * after fscmUI/faces/. The preferences and Manage Persons pages read and write the shared database
 * through rows, update and prepare: the user-level FND_DATE_FORMAT value, which overrides the site
 * one, and saved persons with their enabled PER_PERSONS_DFF segment values. SQL errors come back
 * as a 500 page holding an error paragraph.
 */
public class PagesHandler implements HttpHandler {
   private static final String COOKIE = "CSS_CLOUD_SESSION";
   private static final String MANAGE_PERSONS = "Manage Persons";
   /** The Manage Persons fields: element id, label, column of css_saved_persons. */
   private static final String[][] PERSON_FIELDS = {{"personNumber", "Person Number", "person_number"}, {"lastName", "Last Name", "last_name"},
      {"addressLine1", "Address Line 1", "address_line_1"}, {"city", "City", "city"}, {"postalCode", "Postal Code", "postal_code"}, {"country", "Country", "country"}};

   private final Connection mConnection;
   private final BiPredicate<String, String> mIsUser;
   /** Signed-in user name by session id. */
   private final Map<String, String> mSessions = new ConcurrentHashMap<>();

   public PagesHandler(Connection pConnection, BiPredicate<String, String> pIsUser) {
      mConnection = pConnection;
      mIsUser = pIsUser;
   }

   @Override
   public void handle(HttpExchange pExchange) throws IOException {
      String page = pExchange.getRequestURI().getPath().replaceFirst("^/fscmUI/faces/", "");
      String query = pExchange.getRequestURI().getRawQuery();
      boolean post = "POST".equals(pExchange.getRequestMethod());
      Map<String, String> form = parseForm(post ? new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : query);
      String user = mSessions.get(sessionId(pExchange));
      try {
         if (user == null) {
            signIn(pExchange, post, form);
         } else {
            switch (page) {
               case "FuseWelcome" -> send(pExchange, 200, page("Welcome", "<p>Welcome, " + esc(user) + "</p>"));
               case "Navigator" -> send(pExchange, 200, page("Navigator", "<a id=\"setupAndMaintenance\" href=\"Setup\">Setup and Maintenance</a>"));
               case "Setup" -> send(pExchange, 200, page("Setup and Maintenance", "<a id=\"setupSearch\" href=\"SetupSearch\">Search</a>"));
               case "SetupSearch" -> setupSearch(pExchange, form.getOrDefault("task", ""));
               case "PreferencesUI" -> preferences(pExchange, post, user, form);
               case "ManagePersons" -> managePersons(pExchange, post, user, form);
               default -> send(pExchange, 404, page("Not found", "<p>No page " + esc(page) + "</p>"));
            }
         }
      } catch (SQLException e) {
         send(pExchange, 500, page("Error", "<p id=\"error\">" + esc(e.getMessage()) + "</p>"));
      }
   }

   /** Good credentials start a session and show the page asked for; anything else gets the sign-in form. */
   private void signIn(HttpExchange pExchange, boolean pPost, Map<String, String> pForm) throws IOException {
      if (pPost && mIsUser.test(pForm.get("userid"), pForm.get("password"))) {
         String session = UUID.randomUUID().toString();
         mSessions.put(session, pForm.get("userid"));
         pExchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
         pExchange.getResponseHeaders().set("Location", pExchange.getRequestURI().toString());
         send(pExchange, 303, "");
         return;
      }
      String error = pPost ? "<p id=\"error\">Invalid user name or password</p>" : "";
      send(pExchange, 200, "<html><body><h1>Sign In</h1>" + error + "<form method=\"post\">"
         + "<label for=\"userid\">User ID</label><input id=\"userid\" name=\"userid\">"
         + "<label for=\"password\">Password</label><input id=\"password\" name=\"password\" type=\"password\">"
         + "<button id=\"btnActive\" type=\"submit\">Sign In</button></form></body></html>");
   }

   /** The tasks whose name contains the search text, ignoring case, as links to their pages. */
   private void setupSearch(HttpExchange pExchange, String pTask) throws IOException {
      StringBuilder body = new StringBuilder("<form><input id=\"searchTask\" name=\"task\" value=\"" + esc(pTask) + "\">"
         + "<button id=\"searchButton\" type=\"submit\">Search</button></form><ul>");
      // Only the Manage Persons task can ever be found here, whereas the real Setup and
      // Maintenance search lists every task whose name matches.
      if (!pTask.isBlank() && MANAGE_PERSONS.toLowerCase().contains(pTask.trim().toLowerCase())) {
         body.append("<li><a href=\"ManagePersons\">").append(MANAGE_PERSONS).append("</a></li>");
      }
      send(pExchange, 200, page("Setup Search", body.append("</ul>").toString()));
   }

   /** Saving puts the date format at level USER for the user; an empty one removes it, so SITE applies again. */
   private void preferences(HttpExchange pExchange, boolean pPost, String pUser, Map<String, String> pForm) throws IOException, SQLException {
      String saved = "";
      if (pPost) {
         String guid = rows("SELECT user_guid FROM per_users WHERE UPPER(username) = UPPER(?)", pUser).get(0).get(0);
         update("DELETE FROM fnd_profile_option_values WHERE level_name = 'USER' AND level_value = ? AND profile_option_id = "
            + "(SELECT profile_option_id FROM fnd_profile_options WHERE profile_option_name = 'FND_DATE_FORMAT')", guid);
         String format = pForm.getOrDefault("dateFormat", "").trim();
         if (!format.isEmpty()) {
            update("INSERT INTO fnd_profile_option_values SELECT profile_option_id, 'USER', ?, ?, ? FROM fnd_profile_options "
               + "WHERE profile_option_name = 'FND_DATE_FORMAT'", guid, format, pUser);
         }
         saved = "<p id=\"preferencesSaved\">Preferences saved</p>";
      }
      send(pExchange, 200, page("Preferences", saved + "<form method=\"post\"><label for=\"dateFormat\">Date Format</label>"
         + "<input id=\"dateFormat\" name=\"dateFormat\" value=\"" + esc(dateFormat(pUser)) + "\">"
         + "<button id=\"savePreferences\" type=\"submit\">Save</button></form>"));
   }

   /** The user's own date format, else the site's, else empty. */
   private String dateFormat(String pUser) throws SQLException {
      List<List<String>> formats = rows("SELECT v.profile_option_value FROM fnd_profile_option_values v JOIN fnd_profile_options o "
         + "ON o.profile_option_id = v.profile_option_id AND o.profile_option_name = 'FND_DATE_FORMAT' LEFT JOIN per_users u ON u.user_guid = v.level_value "
         + "WHERE v.level_name = 'SITE' OR (v.level_name = 'USER' AND UPPER(u.username) = UPPER(?)) ORDER BY CASE v.level_name WHEN 'USER' THEN 1 ELSE 2 END", pUser);
      return formats.isEmpty() ? "" : formats.get(0).get(0);
   }

   /**
    * The scope (legal employer) is applied first and kept in the form; saving needs it and stores the person, its
    * address, its PER_PERSONS_DFF segment values and the user's date format at the time.
    */
   private void managePersons(HttpExchange pExchange, boolean pPost, String pUser, Map<String, String> pForm) throws IOException, SQLException {
      List<List<String>> segments = rows("SELECT segment_code, segment_identifier, prompt FROM fnd_df_segments_vl "
         + "WHERE descriptive_flexfield_code = 'PER_PERSONS_DFF' AND enabled_flag = 'Y' ORDER BY sequence_number");
      Map<String, String> values = new HashMap<>(pForm);
      String scope = values.getOrDefault("scope", "");
      String message = "";
      if (pPost && "scope".equals(values.get("op"))) {
         scope = values.getOrDefault("scopeValue", "").trim();
      } else if (pPost && "save".equals(values.get("op"))) {
         if (scope.isEmpty()) {
            message = "<p id=\"error\">Select a legal employer first</p>";
         } else {
            long saveId = Long.parseLong(rows("SELECT COUNT(*) + 1 FROM css_saved_persons").get(0).get(0));
            List<Object> binds = new ArrayList<>(List.of(saveId, scope, pUser, dateFormat(pUser)));
            for (String[] field : PERSON_FIELDS) {
               binds.add(values.get(field[0]));
            }
            update("INSERT INTO css_saved_persons (save_id, legal_employer, saved_by, date_format, person_number, last_name, address_line_1, city, "
               + "postal_code, country) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", binds.toArray());
            for (List<String> segment : segments) {
               String value = values.get("personDff_" + segment.get(1));
               if (value != null && !value.isEmpty()) {
                  update("INSERT INTO css_saved_person_dff VALUES (?, ?, ?)", saveId, segment.get(0), value);
               }
            }
            send(pExchange, 200, page(MANAGE_PERSONS, "<p id=\"saved\">Person " + esc(values.get("personNumber")) + " saved</p>"));
            return;
         }
      }
      StringBuilder body = new StringBuilder(message).append("<form method=\"post\"><input type=\"hidden\" name=\"scope\" value=\"")
         .append(esc(scope)).append("\">").append(input("scopeValue", "Legal Employer", scope))
         .append("<button id=\"scopeApply\" name=\"op\" value=\"scope\">Apply</button>");
      if (!scope.isEmpty()) {
         body.append("<p id=\"scopeApplied\">Legal employer: ").append(esc(scope)).append("</p>");
      }
      for (String[] field : PERSON_FIELDS) {
         body.append(input(field[0], field[1], values.get(field[0])));
      }
      for (List<String> segment : segments) {
         String id = "personDff_" + segment.get(1);
         body.append(input(id, segment.get(2), values.get(id)));
      }
      send(pExchange, 200, page(MANAGE_PERSONS, body.append("<button id=\"save\" name=\"op\" value=\"save\">Save</button></form>").toString()));
   }

   private static String input(String pId, String pLabel, String pValue) {
      return "<div><label for=\"" + pId + "\">" + esc(pLabel) + "</label><input id=\"" + pId + "\" name=\"" + pId + "\" value=\"" + esc(pValue) + "\"></div>";
   }

   /** A signed-in page: the header link to the navigator, then the body. */
   private static String page(String pTitle, String pBody) {
      return "<html><head><title>" + esc(pTitle) + "</title></head><body><header><a id=\"navigator\" href=\"Navigator\">Navigator</a></header><h1>"
         + esc(pTitle) + "</h1>" + pBody + "</body></html>";
   }

   private List<List<String>> rows(String pSql, Object... pBinds) throws SQLException {
      try (PreparedStatement statement = prepare(pSql, pBinds); ResultSet rs = statement.executeQuery()) {
         List<List<String>> rows = new ArrayList<>();
         while (rs.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
               row.add(rs.getString(i));
            }
            rows.add(row);
         }
         return rows;
      }
   }

   private void update(String pSql, Object... pBinds) throws SQLException {
      try (PreparedStatement statement = prepare(pSql, pBinds)) {
         statement.executeUpdate();
      }
   }

   private PreparedStatement prepare(String pSql, Object... pBinds) throws SQLException {
      PreparedStatement statement = mConnection.prepareStatement(pSql);
      for (int i = 0; i < pBinds.length; i++) {
         statement.setObject(i + 1, pBinds[i]);
      }
      return statement;
   }

   private static String sessionId(HttpExchange pExchange) {
      for (String header : pExchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
         for (String cookie : header.split(";")) {
            String[] nameValue = cookie.trim().split("=", 2);
            if (nameValue.length == 2 && COOKIE.equals(nameValue[0])) {
               return nameValue[1];
            }
         }
      }
      return "";
   }

   private static Map<String, String> parseForm(String pEncoded) {
      Map<String, String> form = new LinkedHashMap<>();
      for (String pair : pEncoded == null ? new String[0] : pEncoded.split("&")) {
         String[] nameValue = pair.split("=", 2);
         if (!nameValue[0].isEmpty()) {
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
         }
      }
      return form;
   }

   private static String esc(String pText) {
      return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   private static void send(HttpExchange pExchange, int pStatus, String pHtml) throws IOException {
      byte[] bytes = pHtml.getBytes(StandardCharsets.UTF_8);
      pExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
      pExchange.sendResponseHeaders(pStatus, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = pExchange.getResponseBody()) {
         out.write(bytes);
      }
   }
}
