/*
 * Starts one embedded Jetty server and one GreenMail SMTP server on the first setUp and shares
 * them with every test through static fields. Before each test, setUp gives it its own
 * cookie-keeping client, reinstalls the database tables, empties the base folder and purges caught
 * mail, so every test starts from the same tables, folders and mailboxes. get, post and install go
 * through send, which keeps the last response. sql, value, file and read reach the database and
 * base folder directly to build fixtures and check results.
 */
package com.selranix;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.selranix.config.CommonConfig;
import com.selranix.install.Installer;
import com.selranix.utils.FlatPropertiesFile;
import com.selranix.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;

/**
 * Runs src/main/webapp in an embedded Jetty against the selranix_test database and an SMTP
 * catcher, and sends requests as the pages do: multipart posts to /Servlet with one session.
 */
public abstract class WebTest {
	/**
	 * The field is static so that start runs once; it stays null until the first setUp.
	 */
	static Server server;
	static String base;
	static GreenMail mail;
	/**
	 * Receives the webapp's log output, which LoginTest searches for logged actions.
	 */
	static ByteArrayOutputStream servletLog = new ByteArrayOutputStream();

	HttpClient client;
	/**
	 * The latest response, kept so that headers can be checked.
	 */
	HttpResponse<byte[]> last;

	@Before
	public void setUp() throws Exception {
		if (server == null) start();
		// A new CookieManager per test gives each test a fresh session.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		get("");
		Installer installer = new Installer();
		installer.dropTables();
		assertTrue(installer.installTables().endsWith("successfully installed"));
		File folders = new File(CommonConfig.BASE_DIR);
		// Deleting and then recreating the base folder leaves it empty, whatever the previous test
		// wrote.
		Utils.deleteDirectory(folders);
		folders.mkdirs();
		mail.purgeEmailFromAllMailboxes();
	}

	static void start() throws Exception {
		// Set before the webapp starts; BASE_DIR is built under it, as LoginTest checks.
		System.setProperty("selranix.test.dir", Files.createTempDirectory("selranix").toString());
		// Mail goes to GreenMail's test SMTP port.
		System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTP.getPort());
		mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		server = new Server();
		// No port is set, so the connector takes a free one, which is read back after start.
		ServerConnector connector = new ServerConnector(server);
		server.addConnector(connector);
		// Adds annotation scanning before the jetty-web.xml step, so annotated servlets and
		// listeners are found.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// src/test/resources/override-web.xml is applied over the webapp's own web.xml.
		webapp.setOverrideDescriptor("src/test/resources/override-web.xml");
		// Classes from the test class path are loaded first, so the tests and the webapp share one
		// copy of CommonConfig's static settings.
		webapp.setParentLoaderPriority(true);
		// Only apache-jsp jars are scanned from the container class path.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		StdErrLog log = new StdErrLog("selranix");
		log.setStdErrStream(new PrintStream(servletLog, true));
		webapp.setLogger(log);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + connector.getLocalPort() + "/";
	}

	String send(HttpRequest.Builder request) throws Exception {
		last = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		return new String(last.body(), StandardCharsets.UTF_8);
	}

	/** GET /Servlet with a query such as "Dir=docs" */
	String get(String query) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + "Servlet?" + query)));
	}

	String install(String op) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + "install.jsp?op=" + op)));
	}

	/** A form post: name, value pairs; a value of type byte[] under the name "upload:<file name>" is a file */
	String post(Object... fields) throws Exception {
		// nanoTime makes a boundary that is unlikely to appear in the field data.
		String boundary = "----selranix" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			String name = (String) fields[i];
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"";
			// A name like "upload:up.txt" becomes the part userfile with filename up.txt, cutting
			// off the 7 characters of "upload:".
			if (name.startsWith("upload:"))
				head += "userfile\"; filename=\"" + name.substring(7) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
			else
				head += name + "\"\r\n\r\n";
			body.write(head.getBytes(StandardCharsets.UTF_8));
			Object value = fields[i + 1];
			// byte[] values are written as they are, and any other value must be a String.
			body.write(value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary ends with two extra dashes.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(base + "Servlet"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	String login(String logname, String password) throws Exception {
		return post("Action", "Login", "Logname", logname, "Password", password);
	}

	static String message(String code) throws Exception {
		return new FlatPropertiesFile("com/selranix/lang/english/messages.txt").getProperties().getProperty(code);
	}

	static void sql(String statement) throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	static String value(String query) throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
			// Returns only the first column of the first row, or null when the query finds no row.
			return r.next() ? r.getString(1) : null;
		}
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(CommonConfig.DB_STRING, CommonConfig.DB_USER, CommonConfig.DB_PSW);
	}

	/** Writes a file (and its folders) under the base folder */
	static File file(String path, String content) throws Exception {
		File f = new File(CommonConfig.BASE_DIR + "/" + path);
		// Missing parent folders are created first.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(CommonConfig.BASE_DIR + "/" + path).toPath()), StandardCharsets.UTF_8);
	}
}
