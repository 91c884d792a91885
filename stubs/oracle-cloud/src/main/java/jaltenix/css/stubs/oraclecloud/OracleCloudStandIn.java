// Stand-in for an Oracle Fusion Cloud instance: serves the BI Publisher, setup data import, ERP integrations
// and HCM data loader services the plug-in calls, on 127.0.0.1, over an in-memory H2 database (Oracle mode).
package jaltenix.css.stubs.oraclecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OracleCloudStandIn {
   /** An ESS request: its status, the JOBS tree ESSExecutionDetailsRF answers, its log and (HCM) its messages. */
   record EssJob(String status, JSONObject jobs, String log, List<JSONObject> messages) {
   }

   private final HttpServer mServer;
   private final Connection mConnection;
   private final String mUser;
   private final String mPassword;
   private final AtomicLong mIds = new AtomicLong(300100);
   final Map<String, byte[]> mDocuments = new ConcurrentHashMap<>();
   final Map<Long, EssJob> mJobs = new ConcurrentHashMap<>();

   private OracleCloudStandIn(int pPort, String pUser, String pPassword, List<Path> pSeeds) throws IOException, SQLException {
      mUser = pUser;
      mPassword = pPassword;
      mConnection = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle;NON_KEYWORDS=VALUE");
      try (InputStream base = OracleCloudStandIn.class.getResourceAsStream("base.sql")) {
         runScript(new String(base.readAllBytes(), StandardCharsets.UTF_8));
      }
      update("INSERT INTO per_users (user_id, user_guid, username) VALUES (?, ?, ?)", nextId(), UUID.randomUUID().toString().replace("-", "").toUpperCase(), pUser);
      for (Path seed : pSeeds) {
         runScript(Files.readString(seed));
      }
      mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
      mServer.createContext("/xmlpserver/", new BiPublisherHandler(this));
      mServer.createContext("/fscmService/SetupDataExportImportService", new SetupDataImportHandler(this));
      mServer.createContext("/fscmRestApi/resources/", new ErpIntegrationsHandler(this));
      mServer.createContext("/hcmRestApi/resources/", new HcmDataLoaderHandler(this));
      // The browser pages (jaltenix.css.stubs.oraclecloud.pages) get their contexts here.
      mServer.createContext("/fscmUI/", new jaltenix.css.stubs.oraclecloud.pages.PagesHandler(mConnection, this::isUser));
      mServer.start();
   }

   public static OracleCloudStandIn start(int pPort, String pUser, String pPassword, List<Path> pSeeds) throws IOException, SQLException {
      return new OracleCloudStandIn(pPort, pUser, pPassword, pSeeds);
   }

   public void stop() {
      mServer.stop(0);
      try {
         mConnection.close();
      } catch (SQLException ignored) {
         // the in-memory database is gone either way
      }
   }

   public int getPort() {
      return mServer.getAddress().getPort();
   }

   public static void main(String[] pArgs) throws Exception {
      Map<String, String> options = new LinkedHashMap<>();
      List<Path> seeds = new ArrayList<>();
      for (int i = 0; i + 1 < pArgs.length; i += 2) {
         if ("--seed".equals(pArgs[i])) {
            seeds.add(Path.of(pArgs[i + 1]));
         } else {
            options.put(pArgs[i], pArgs[i + 1]);
         }
      }
      if (!options.keySet().containsAll(List.of("--port", "--user", "--password"))) {
         System.err.println("usage: --port N --user U --password P [--seed file.sql ...]");
         System.exit(2);
      }
      OracleCloudStandIn standIn = start(Integer.parseInt(options.get("--port")), options.get("--user"), options.get("--password"), seeds);
      System.out.println("Oracle Cloud stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/");
   }

   /** Statements are separated by a ';' at the end of a line; lines starting with '--' are comments. */
   void runScript(String pScript) throws SQLException {
      String script = pScript.replaceAll("(?m)^\\s*--.*$", "");
      try (Statement statement = mConnection.createStatement()) {
         for (String sql : script.split("(?m);\\s*$")) {
            if (!sql.isBlank()) {
               statement.execute(sql);
            }
         }
      }
   }

   void update(String pSql, Object... pValues) throws SQLException {
      try (PreparedStatement statement = mConnection.prepareStatement(pSql)) {
         for (int i = 0; i < pValues.length; i++) {
            statement.setObject(i + 1, pValues[i]);
         }
         statement.executeUpdate();
      }
   }

   Connection getConnection() {
      return mConnection;
   }

   long nextId() {
      return mIds.incrementAndGet();
   }

   boolean isUser(String pUser, String pPassword) {
      return mUser.equals(pUser) && mPassword.equals(pPassword);
   }

   /** Checks the Basic authorization header against the stand-in's user. */
   boolean isAuthorized(HttpExchange pExchange) {
      // Only Basic credentials are accepted here, whereas Oracle Fusion Cloud REST resources also
      // accept OAuth bearer tokens.
      String header = pExchange.getRequestHeaders().getFirst("Authorization");
      if (header == null || !header.startsWith("Basic ")) {
         return false;
      }
      String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
      return credentials.length == 2 && isUser(credentials[0], credentials[1]);
   }

   static String readBody(HttpExchange pExchange) throws IOException {
      try (InputStream in = pExchange.getRequestBody()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   static void send(HttpExchange pExchange, int pStatus, String pContentType, String pBody) throws IOException {
      byte[] bytes = pBody.getBytes(StandardCharsets.UTF_8);
      pExchange.getResponseHeaders().set("Content-Type", pContentType);
      pExchange.sendResponseHeaders(pStatus, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = pExchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   /** Parses a request's XML, namespace aware, refusing DOCTYPEs. */
   static Document parseXml(byte[] pXml) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new ByteArrayInputStream(pXml));
   }

   /** The text of the first element below pParent with the local name, in any namespace; null when there is none. */
   static String text(Element pParent, String pLocalName) {
      NodeList nodes = pParent.getElementsByTagNameNS("*", pLocalName);
      return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
   }

   /** The zip's files by name (folders left out), in zip order. */
   static Map<String, byte[]> unzip(byte[] pZip) throws IOException {
      Map<String, byte[]> files = new LinkedHashMap<>();
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pZip))) {
         for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory()) {
               files.put(Path.of(entry.getName()).getFileName().toString(), zip.readAllBytes());
            }
         }
      }
      return files;
   }

   /** A zip holding one text file, Base64 encoded. */
   static String zipBase64(String pFileName, String pText) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         zip.putNextEntry(new ZipEntry(pFileName));
         zip.write(pText.getBytes(StandardCharsets.UTF_8));
      }
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
   }
}
