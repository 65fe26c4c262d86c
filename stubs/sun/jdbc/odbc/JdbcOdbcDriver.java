// Stand-in for the JDBC-ODBC bridge, which left the JDK: hands jdbc:odbc:<dsn> on to MariaDB Connector/J.
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

	protected static final String PREFIX = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			System.err.println("SQLException: "+e.getMessage());
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		try {
			// Loaded here, as DriverManager's service lookup misses it in the web app's class loader
			Driver mariadb = (Driver) Class.forName("org.mariadb.jdbc.Driver").newInstance();
			// The part after jdbc:odbc: is used as a MariaDB database name on localhost, whereas
			// the real bridge opens the ODBC data source of that name.
			return mariadb.connect("jdbc:mariadb://localhost/"+url.substring(PREFIX.length()), info);
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
