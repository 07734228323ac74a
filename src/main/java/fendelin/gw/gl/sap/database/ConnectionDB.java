/*
 * Opens a SQL Server JDBC connection to a named database with the given credentials, reading the
 * server instance from the instanceFendelinDBAjust environment variable. If the driver cannot load
 * or the connection fails, it logs the error, mails an alert to the emailFendelinGL list and
 * rethrows.
 */
package fendelin.gw.gl.sap.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import fendelin.gw.gl.sap.mail.Mail;

public class ConnectionDB {
	
	/**
	 * Shared by all callers; each conectar call replaces it with the new connection and returns
	 * it.
	 */
	private static Connection conn;
	static final Logger logger = Logger.getLogger(ConnectionDB.class);

	public static Connection conectar(String sBanco, String sUser, String sPass) throws Exception {
		String emailList = System.getenv("emailFendelinGL");

		try {

			String instanceDb = System.getenv("instanceFendelinDBAjust");

			String URL = "jdbc:sqlserver://" + instanceDb + ";" + "databaseName=" + sBanco + ";user=" + sUser
					+ ";password=" + sPass;

			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			conn = DriverManager.getConnection(URL);
		} catch (ClassNotFoundException ex) {
			logger.error("erro" + ex.getMessage());
			Mail.sendMail(emailList, "ATENÇÃO FALHA: Erro Conexão Banco de Dados, Consulte o LOG!");
			throw ex;
		} catch (SQLException ex) {
			logger.error("erro" + ex.getMessage());
			Mail.sendMail(emailList, "ATENÇÃO FALHA: Erro Conexão Banco de Dados, Consulte o LOG!");
			throw ex;
		}
		return conn;
	}
	
}
