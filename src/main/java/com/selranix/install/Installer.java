/*
 * Installs the application's database. initialize requests the application's own servlet over HTTP
 * while the shared configuration flag is unset, and installTables detects the database product,
 * then runs that product's schema script followed by a common data script. dropTables and
 * testConnection work with the same Database type. Each database method opens its own Database,
 * returns any exception as a message string, and disconnects in finally.
 */
package com.selranix.install;

import com.selranix.Database;
import com.selranix.config.CommonConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

public class Installer {
	public String servletUri = "";

	public boolean initialize(HttpServletRequest req) throws Exception {
		if (!CommonConfig.initialized) {
			// Request the servlet once so that it runs its initialization
			servletUri = "http://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + "/Servlet";
			System.out.println("Initializing " + servletUri);
			URL url = new URL(servletUri);
			URLConnection con = url.openConnection();
			StringBuffer sBuf = new StringBuffer();
			// The body is read to its end and discarded; only the request itself matters.
			BufferedReader bReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line = null;
			while ((line = bReader.readLine()) != null) {
				sBuf.append(line);
			}
			bReader.close();
		}
		// The static flag is read again after the request rather than assumed set, so false comes
		// back if the servlet's handling left it unset.
		return CommonConfig.initialized;
	}

	public String installTables() {
		Database db = new Database();
		String msg = "";
		try {
			Connection con = db.connect();
			String dbName = con.getMetaData().getDatabaseProductName();
			// Chosen by substring of the upper-cased product name in this order; "MySQL" gives
			// mysql and loads com/selranix/sql/mysql.sql, and MAX or SAP both pick maxdb.
			if (dbName.toUpperCase().indexOf("ORACLE") >= 0) {
				dbName = "oracle";
			} else if (dbName.toUpperCase().indexOf("MYSQL") >= 0) {
				dbName = "mysql";
			} else if (dbName.toUpperCase().indexOf("FIRE") >= 0) {
				dbName = "firebird";
			} else if (dbName.toUpperCase().indexOf("MSSQL") >= 0) {
				dbName = "mssql";
			} else if (dbName.toUpperCase().indexOf("MAX") >= 0) {
				dbName = "maxdb";
			} else if (dbName.toUpperCase().indexOf("SAP") >= 0) {
				dbName = "maxdb";
			} else {
				throw new Exception("Database type not recognized " + dbName);
			}
			String resource = "com/selranix/sql/" + dbName.toLowerCase() + ".sql";
			msg = executeSQLResource(db, resource);
			msg += executeSQLResource(db, "com/selranix/sql/data.sql");
			return msg + "Database tables successfully installed";
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		} finally {
			db.disconnect();
		}
	}

	private String executeSQLResource(Database db, String resource) throws Exception {
		String sql = "";
		String msg = "";
		BufferedReader is = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(resource)));
		if (is == null) {
			is = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(resource.toLowerCase())));
		}
		try {
			String line = is.readLine();
			while (line != null) {
				if (line.length() > 0) {
					sql += line;
					// Non-empty lines are joined with no separator until one ends in ";", which is
					// cut off before execution; "CREATE TABLE t (" then "id INT);" runs CREATE
					// TABLE t (id INT) and logs its first 20 characters as "CREATE TABLE t (id I
					// ..... OK<BR>". Text after the last ";" never runs.
					if (line.toUpperCase().trim().endsWith(";")) {
						sql = sql.substring(0, sql.length() - 1);
						db.update(sql);
						msg += sql.substring(0, Math.min(20, sql.length())) + " ..... OK<BR>";
						sql = "";
					}
				}
				line = is.readLine();
			}
		} finally {
			is.close();
		}
		return msg;
	}

	public String dropTables() {
		Database db = new Database();
		try {
			db.connect();
			// The drops run in this order, and the first failing one skips the rest and returns
			// its error.
			db.update("DROP TABLE folderperms");
			db.update("DROP TABLE counters");
			db.update("DROP TABLE groups");
			db.update("DROP TABLE users");
			db.update("DROP TABLE usersingroup");
			return "Database tables successfully removed";
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		} finally {
			db.disconnect();
		}
	}

	public String testConnection() {
		Database db = new Database();
		try {
			Connection con = db.connect();
			return "Database connection tested successfully: " + con.getMetaData().getDatabaseProductName();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			db.disconnect();
		}
	}

}
