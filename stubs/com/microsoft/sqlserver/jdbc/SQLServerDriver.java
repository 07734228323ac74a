/*
 * STAND-IN, test classpath only: SQL Server and its GLInterface_production database can't be had here.
 * Takes the name of the SQL Server driver that ConnectionDB loads, and the jdbc:sqlserver:// URL it builds,
 * and hands on to an H2 database file <instanceFendelinDBAjust>/<databaseName> in SQL Server mode, opened
 * with the URL's user and password (a wrong password is refused). Every connection runs stubs/schema.sql,
 * and the script named by the system property stubs.data when it is set. The static methods below are the
 * database's functions and procedure, bound to them by schema.sql.
 */
package com.microsoft.sqlserver.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver {

	private static final String PREFIX = "jdbc:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String[] parts = url.substring(PREFIX.length()).split(";");
		Properties settings = new Properties();
		settings.putAll(info);
		for (int i = 1; i < parts.length; i++) {
			String[] setting = parts[i].split("=", 2);
			settings.setProperty(setting[0], setting.length > 1 ? setting[1] : "");
		}
		String init = "RUNSCRIPT FROM 'classpath:schema.sql'";
		if (System.getProperty("stubs.data") != null)
			init += "\\;RUNSCRIPT FROM '" + new File(System.getProperty("stubs.data")).getAbsolutePath() + "'";
		String h2 = "jdbc:h2:" + new File(parts[0], settings.getProperty("databaseName")).getAbsolutePath()
				+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;INIT=" + init;
		return DriverManager.getConnection(h2, settings.getProperty("user"), settings.getProperty("password"));
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// An empty list in this stub; the Microsoft driver describes its connection properties.
		return new DriverPropertyInfo[0];
	}

	/**
	 * Always 0 in this stub; the Microsoft driver reports its own version numbers.
	 */
	public int getMajorVersion() {
		return 0;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Throws in this stub, unlike the Microsoft driver, which returns its own logger.
		throw new SQLFeatureNotSupportedException();
	}

	// dbo.CreateLotFileAdjust: the premium lines of one event and id, with their lot's file name
	public static ResultSet createLotFileAdjust(Connection conn, String event, String id) throws SQLException {
		return lotLines(conn, "GL_PREMIUM_LINE", event, id);
	}

	// dbo.CreateLotFileSinAdjust: the claim lines of one event and id, with their lot's file name
	public static ResultSet createLotFileSinAdjust(Connection conn, String event, String id) throws SQLException {
		return lotLines(conn, "GL_CLAIM_LINE", event, id);
	}

	// dbo.GetpathGLAdjust: the output folder
	public static String getpathGLAdjust(Connection conn, int id) throws SQLException {
		return first(query(conn, "SELECT OutFileName FROM GL_PATH WHERE ID = ?", id));
	}

	// dbo.GetEventGL: the event of that ID
	public static String getEventGL(Connection conn, int id) throws SQLException {
		return first(query(conn, "SELECT Event FROM GL_EVENT WHERE ID = ?", id));
	}

	// dbo.GetTotalEventGL: how many events there are
	public static int getTotalEventGL(Connection conn) throws SQLException {
		return Integer.parseInt(first(query(conn, "SELECT COUNT(*) FROM GL_EVENT")));
	}

	// dbo.spUpdateStatus: marks the lot as generated
	public static void spUpdateStatus(Connection conn, String lotId, String event) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("UPDATE GL_TRANSACTION_LOT SET Status = 'GENERATED' WHERE ID = ?");
		ps.setString(1, lotId);
		ps.executeUpdate();
	}

	private static ResultSet lotLines(Connection conn, String table, String event, String id) throws SQLException {
		return query(conn, "SELECT l.*, t.FileName FROM " + table + " l JOIN GL_TRANSACTION_LOT t"
				+ " ON t.LotNumber = l.LotNumber WHERE l.Event = ? AND l.IdEvent = ?", event, id);
	}

	private static ResultSet query(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps.executeQuery();
	}

	private static String first(ResultSet rs) throws SQLException {
		return rs.next() ? rs.getString(1) : null;
	}
}
