/*
 * Provides the fixture the test classes share. Once per class it makes a temporary home and writes
 * three principals into MariaDB with that home, granting urn:filesystem to user1 and tester only,
 * and it deletes them after the class. Before each test it empties home and builds a fresh proxy
 * logged in as tester. Helpers make local files, count open descriptors through /proc and database
 * sessions, and check faults by message text.
 */
package com.evvetix.filesystem;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests call the web app that the build starts at http://localhost:8080/soap through
 * FilesystemProxy, with principals of their own: user1 for FilesystemClient, tester, and outsider
 * with no right to the service. Needs MariaDB with src/main/sql/filesystem.sql loaded.
 */
public abstract class FilesystemTestBase {

	protected static final String DB_URL = "jdbc:mariadb://localhost/filesystem";
	/**
	 * deletePrincipals binds these names to a statement with exactly three placeholders, so the
	 * array must keep three entries.
	 */
	protected static final String[] PRINCIPALS = {"user1", "tester", "outsider"};
	protected static File home;
	protected FilesystemProxy fsp;

	@BeforeClass
	public static void addPrincipals() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		try (Connection con = DriverManager.getConnection(DB_URL, "root", "")) {
			// Clears rows left by a run that never reached removePrincipals, so each username is
			// inserted only once.
			deletePrincipals(con);
			for (String username : PRINCIPALS) {
				PreparedStatement ps = con.prepareStatement(
					"INSERT INTO principal (username, password, homedir) VALUES (?, SHA2(?, 256), ?)");
				ps.setString(1, username);
				ps.setString(2, username.equals("user1") ? "<password>" : "secret");
				ps.setString(3, home.getPath());
				ps.executeUpdate();
			}
			// The insert-select maps each principal named user1 or tester to each webservice whose
			// uri is urn:filesystem. outsider gets no row, and the refusal test relies on that.
			PreparedStatement ps = con.prepareStatement(
				"INSERT INTO principal_webservice_map (p_id, ws_id)"+
				" SELECT p.id, ws.id FROM principal p, webservice ws"+
				" WHERE p.username IN (?, ?) AND ws.uri = 'urn:filesystem'");
			ps.setString(1, "user1");
			ps.setString(2, "tester");
			ps.executeUpdate();
		}
	}

	@AfterClass
	public static void removePrincipals() throws Exception {
		try (Connection con = DriverManager.getConnection(DB_URL, "root", "")) {
			deletePrincipals(con);
		}
	}

	protected static void deletePrincipals(Connection con) throws Exception {
		PreparedStatement ps = con.prepareStatement("DELETE FROM principal WHERE username IN (?, ?, ?)");
		for (int i = 0; i < PRINCIPALS.length; i++)
			ps.setString(i+1, PRINCIPALS[i]);
		ps.executeUpdate();
	}

	@Before
	public void emptyHome() throws Exception {
		// Only one level is emptied. A subfolder's own subfolders, such as deep/er, are deleted
		// only when they are empty, otherwise their parent stays.
		for (File f : home.listFiles()) {
			if (f.isDirectory())
				for (File g : f.listFiles())
					g.delete();
			f.delete();
		}
		// A new proxy for each test keeps a username or password changed by one test from reaching
		// the next.
		fsp = new FilesystemProxy();
		fsp.setUsername("tester");
		fsp.setPassword("secret");
	}

	protected File localFile(String name, String content) throws Exception {
		// Each call makes its own temporary directory outside home, so two local files with the
		// same name do not collide.
		File f = new File(Files.createTempDirectory("local").toFile(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** How many file descriptors of the processes here, the service's among them, point at f. */
	protected int openHandles(File f) throws Exception {
		int n = 0;
		// Numeric entries of /proc are process ids. A process whose fd folder cannot be read gives
		// null and is skipped, and the exception a link raises when it vanishes is ignored. The
		// links are absolute, so f must be absolute too, as home is.
		for (File process : new File("/proc").listFiles((dir, name) -> name.matches("\\d+"))) {
			File[] fds = new File(process, "fd").listFiles();
			if (fds != null)
				for (File fd : fds)
					try {
						if (Files.readSymbolicLink(fd.toPath()).equals(f.toPath())) n++;
					} catch (Exception e) {
					}
		}
		return n;
	}

	/** How many connections FilesystemDAO's account holds open. */
	protected int databaseConnections() throws Exception {
		try (Connection con = DriverManager.getConnection(DB_URL, "root", "")) {
			ResultSet rs = con.createStatement().executeQuery(
				"SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'mysql'");
			rs.next();
			return rs.getInt(1);
		}
	}

	protected interface Call {
		void run() throws Exception;
	}

	protected void assertFault(String expected, Call call) {
		try {
			call.run();
			fail("no fault, expected "+expected);
		} catch (Exception e) {
			// The AssertionError from fail is an Error, not an Exception, so it passes this catch
			// and still fails the test.
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}
}
