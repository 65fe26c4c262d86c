/*
 * JDBC access over ODBC to the principal and web-service tables: it checks password hashes, tests
 * whether a user is mapped to a service URI, and looks up a user's home directory. All queries
 * share the single con field; isAuthenticated and isAuthorized expect connect() to have been
 * called and disconnect() afterwards, as FilesystemProvider does, while getHomedir opens and
 * closes its own connection.
 */
package com.evvetix.filesystem;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FilesystemDAO {

	protected static final String DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
	protected static final String URL = "jdbc:odbc:filesystem";
	protected static final String USERID = "mysql";
	protected static final String PASSWD = "<db-password>";
	/**
	 * Set by connect and closed by disconnect; queries run against whatever connection it holds at
	 * the time.
	 */
	protected Connection con;

	public boolean isAuthenticated(String username, String password) {
		System.out.println("isAuthenticated("+username+")");
		ResultSet results;
		try {
			PreparedStatement stmt = con.prepareStatement(
				"SELECT password"+
				" FROM principal"+
				" WHERE username = ?"
			);
			stmt.setString(1, username);
			results = stmt.executeQuery();
			// principal.password holds the hex SHA-256 of the password, as MariaDB's SHA2(password, 256) gives
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Signum 1 makes the digest a positive number, and %064x left-pads to 64 lowercase hex
			// digits, since BigInteger drops leading zeros; a digest starting with a zero byte
			// would otherwise give 62 characters and never match.
			String hash = String.format("%064x", new BigInteger(1, md.digest(password.getBytes("UTF-8"))));
			// An unknown user gives no row and so false; any exception, including a missing
			// connection, also gives false.
			if (results.next()) if (results.getString("password").equals(hash)) return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public boolean isAuthorized(String username, String serviceURI) {

		System.out.println("isAuthorized("+username+", "+serviceURI+")");

		ResultSet results;

		String query =
			"SELECT p.username"+
			" FROM principal_webservice_map pwm,"+
			" principal p,"+
			" webservice ws"+
			" WHERE pwm.p_id = p.id"+
			" AND pwm.ws_id = ws.id"+
			" AND p.username = ?"+
			" AND ws.uri = ?";

		try {
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, username);
			ps.setString(2, serviceURI);
			results = ps.executeQuery();
			// A row exists only when the join finds a mapping between this user and a service with
			// exactly this URI.
			if (results.next()) if (results.getString("username").equals(username)) {
				return true;
			}
		} catch (SQLException e) {
			// Only SQLException is caught here; a query failure therefore reads as not authorized.
			System.err.println("SQLException: "+e.getMessage());
		}
		return false;
	}
	
	protected String getHomedir(String username) throws Exception {

		String homedir = "";

		ResultSet results;

		try {
			connect();
			PreparedStatement stmt = con.prepareStatement(
				"SELECT homedir"+
				" FROM principal"+
				" WHERE username = ?"
			);
			stmt.setString(1, username);
			results = stmt.executeQuery();
			// Each branch disconnects before leaving; the not-found exception is not a
			// SQLException, so it passes the catch below unchanged.
			if (results.next()) {
				homedir = results.getString("homedir");
				disconnect();
				return homedir;
			} else {
				disconnect();
				throw new Exception("Home directory not found for "+username);
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			disconnect();
			throw new Exception(e.getMessage());
		}
	}
	
	protected synchronized void connect() throws SQLException {
		System.out.println("connect()");
		try {
			// Loading and instantiating the driver class registers it with DriverManager before
			// the connection is requested.
			Class.forName(DRIVER).newInstance();
			con = DriverManager.getConnection(URL, USERID, PASSWD);
		} catch (SQLException e) {
			System.err.println("SQLException: "+e.getMessage());
			throw e;
		} catch (Exception e) {
			System.err.println("Exception: "+e.getMessage());
			// Non-SQL failures such as a missing driver class are rethrown as SQLException, so
			// callers handle one type.
			throw new SQLException(e.getMessage());
		}
	}

	protected synchronized void disconnect() {
		System.out.println("disconnect()");
		try {
			// Close errors are ignored, so disconnect can be called on every exit path without
			// masking the original error.
			con.close();
		} catch (Exception e) {
		}
	}
}
