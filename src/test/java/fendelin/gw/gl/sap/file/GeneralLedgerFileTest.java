/*
 * Runs GeneralLedgerFile end to end against a database and a GreenMail SMTP server. Before each
 * test the lot, line, path and event tables are emptied and GL_PATH row 1 is pointed at a fresh
 * temporary folder. A test then seeds lot and line rows, calls createFile or main with an event
 * code and the id 7, and checks the file written there, the lot's Status and any alert mail. Log
 * output is captured in memory so that log messages can be matched as well.
 */
package fendelin.gw.gl.sap.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import fendelin.gw.gl.sap.database.ConnectionDB;

// Runs against the SQL Server stand-in in stubs/ and GreenMail, with the settings Surefire passes (pom.xml)
public class GeneralLedgerFileTest {

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);
	@Rule
	public TemporaryFolder out = new TemporaryFolder();

	/**
	 * Collects log4j output as level, space, message and newline, the shape the log assertions
	 * search for, e.g. "INFO No Record Located for the Event:1105\n".
	 */
	private final StringWriter log = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);

	@Before
	public void setUp() throws Exception {
		// Emptying every table first keeps rows from earlier tests out. The folder path keeps its
		// trailing separator so that the lot's file name lands directly inside the temporary
		// folder.
		try (Connection conn = db()) {
			for (String table : new String[] { "GL_TRANSACTION_LOT", "GL_PREMIUM_LINE", "GL_CLAIM_LINE", "GL_PATH", "GL_EVENT" })
				conn.createStatement().execute("DELETE FROM " + table);
			insert(conn, "GL_PATH", 1, out.getRoot() + File.separator);
		}
		// Removed again in tearDown, so appenders do not pile up on the shared root logger from
		// one test to the next.
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void tearDown() {
		Logger.getRootLogger().removeAppender(appender);
	}

	@Test
	public void premiumEventWritesLotFileAndMarksLotGenerated() throws Exception {
		try (Connection conn = db()) {
			// Lot columns in order are ID, lot number, file name, total, line count and a null
			// Status. The expected trailer line repeats the lot number, the count 2 and the total
			// written as 1610,70.
			insert(conn, "GL_TRANSACTION_LOT", 10, "000000010", "GL_1101.txt", 1610.7, 2, null);
			// The expected lines show the layout: parcel "1" is right-aligned in two characters,
			// "123.456.789-09" loses its dots and dash, the 60-character endorsement is cut to 30,
			// and a null last field leaves blanks.
			premiumLine(conn, "1101", "000000010", "1", "1500,00", "110,70", "XXXXXXXXX", "123.456.789-09", null);
			premiumLine(conn, "1101", "000000010", "12", "100,00", "0,00",
					"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX", "98.765.432/0001-10", "M1");
			// a premium event reads no claim lines, even where the claim function has some for its code and id
			claimLine(conn, "1101", "000000010", "1234,50", null, null, "M1");
		}

		GeneralLedgerFile.main(new String[] { "1101", "7" });

		// Each detail line starts with the lot number followed by a nine-digit line sequence,
		// 000000001 and then 000000002.
		assertEquals("000000010000000001GWDG_0110120262026121020261209APOL00000001 1XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"
				+ "                1500,00                 110,700114AUTO01CORRETOR12345678909                  PROP20260001\n"
				+ "000000010000000002GWDG_0110120262026121020261209APOL0000000112XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"
				+ "                 100,00                   0,000114AUTO01CORRETOR98765432/000110M1                  PROP20260001\n"
				+ "0000000100000000000002                1610,70\n", read("GL_1101.txt"));
		assertEquals("GENERATED", status(10));
		// A successful run sends no alert.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void events1102And1103WriteTheirLotFiles() throws Exception {
		try (Connection conn = db()) {
			insert(conn, "GL_TRANSACTION_LOT", 11, "000000011", "GL_1102.txt", -50, 1, null);
			insert(conn, "GL_TRANSACTION_LOT", 12, "000000012", "GL_1103.txt", 75, 1, null);
			// The negative premium keeps its minus sign, and the client values "1-2" and "3.4"
			// come out as 12 and 34.
			premiumLine(conn, "1102", "000000011", "2", "-50,00", "0,00", "END000000000000000000000000042", "1-2", "M2");
			premiumLine(conn, "1103", "000000012", "3", "75,00", "5,53", "END000000000000000000000000043", "3.4", "M3");
		}

		GeneralLedgerFile.createFile("1102", "7");
		GeneralLedgerFile.createFile("1103", "7");

		assertEquals("000000011000000001GWDG_0110220262026121020261209APOL00000001 2END000000000000000000000000042"
				+ "                 -50,00                   0,000114AUTO01CORRETOR12M2                  PROP20260001\n"
				+ "0000000110000000000001                 -50,00\n", read("GL_1102.txt"));
		assertEquals("000000012000000001GWDG_0110320262026121020261209APOL00000001 3END000000000000000000000000043"
				+ "                  75,00                   5,530114AUTO01CORRETOR34M3                  PROP20260001\n"
				+ "0000000120000000000001                  75,00\n", read("GL_1103.txt"));
		assertEquals("GENERATED", status(11));
		assertEquals("GENERATED", status(12));
	}

	@Test
	public void claimEventOfEachGroupWritesLotFileFromItsTemplate() throws Exception {
		String[] events = { "2101", "2106", "2108", "2110", "2118" };
		try (Connection conn = db()) {
			for (int i = 0; i < events.length; i++) {
				// Lot IDs 20 to 24 and lot numbers 000000020 to 000000024 follow the loop index,
				// giving one lot per event.
				insert(conn, "GL_TRANSACTION_LOT", 20 + i, "00000002" + i, "GL_" + events[i] + ".txt", 1234.5, 1, null);
				claimLine(conn, events[i], "00000002" + i, "1234,50", null, null, "M1");
			}
			insert(conn, "GL_TRANSACTION_LOT", 26, "000000026", "GL_2130.txt", 350, 1, null);
			// For 2130 only the third amount is set. Its expected line shows 350,00 and 0,00
			// followed by both dates with their dashes removed.
			claimLine(conn, "2130", "000000026", null, null, "350,00", "M1");
		}

		for (String event : events)
			GeneralLedgerFile.createFile(event, "7");
		GeneralLedgerFile.createFile("2130", "7");

		for (int i = 0; i < events.length; i++) {
			assertEquals("00000002" + i + "000000001GWDG_0" + events[i] + "20262026121020261209APOL00000001SIN0000001"
					+ "                1234,50                               0114AUTO01CORRETOR12345678909M1\n"
					+ "00000002" + i + "0000000000001                1234,50\n", read("GL_" + events[i] + ".txt"));
			assertEquals("GENERATED", status(20 + i));
		}
		assertEquals("000000026000000001GWDG_0213020262026121020261209APOL00000001SIN0000001"
				+ "                 350,00                   0,0020261101202611050114AUTO01CORRETOR12345678909M1\n"
				+ "0000000260000000000001                 350,00\n", read("GL_2130.txt"));
		assertEquals("GENERATED", status(26));
	}

	@Test
	public void claimEvents2117And2122HaveTheirOwnAmounts() throws Exception {
		try (Connection conn = db()) {
			insert(conn, "GL_TRANSACTION_LOT", 30, "000000030", "GL_2117.txt", -80.25, 1, null);
			insert(conn, "GL_TRANSACTION_LOT", 31, "000000031", "GL_2122.txt", 80.25, 1, null);
			// The 2117 line is seeded as -80,25 but expected as 80,25. The 2122 line gets a 0,00
			// column that the 2117 layout leaves blank.
			claimLine(conn, "2117", "000000030", "-80,25", null, null, "M1");
			claimLine(conn, "2122", "000000031", "80,25", null, null, "M1");
		}

		GeneralLedgerFile.createFile("2117", "7");
		GeneralLedgerFile.createFile("2122", "7");

		assertEquals("000000030000000001GWDG_0211720262026121020261209APOL00000001SIN0000001"
				+ "                  80,25                               0114AUTO01CORRETOR12345678909M1\n"
				+ "0000000300000000000001                  80,25\n", read("GL_2117.txt"));
		assertEquals("000000031000000001GWDG_0212220262026121020261209APOL00000001SIN0000001"
				+ "                  80,25                           0,000114AUTO01CORRETOR12345678909M1\n"
				+ "0000000310000000000001                  80,25\n", read("GL_2122.txt"));
	}

	@Test
	public void eventWithNoLinesIsLoggedAndAlerted() throws Exception {
		// Nothing is seeded for 1105, so no file may appear, and both an INFO log line and one
		// alert mail are expected.
		GeneralLedgerFile.createFile("1105", "7");

		assertEquals(0, out.getRoot().list().length);
		assertTrue(log.toString().contains("INFO No Record Located for the Event:1105\n"));
		assertAlert("ATENÇÃO: Nenhum Registro Localizado para o Evento:1105");
	}

	@Test
	public void failedLineIsLoggedAndAlerted() throws Exception {
		try (Connection conn = db()) {
			insert(conn, "GL_TRANSACTION_LOT", 40, "000000040", "GL_1104.txt", 10, 1, null);
			// The null client field makes generation of this lot fail. The test expects no file,
			// an unchanged null Status, an ERROR log line and one alert.
			premiumLine(conn, "1104", "000000040", "1", "10,00", "0,00", "XXXXXXXXX", null, null);
		}

		GeneralLedgerFile.createFile("1104", "7");

		assertEquals(0, out.getRoot().list().length);
		assertEquals(null, status(40));
		assertTrue(log.toString().contains("ERROR createFile"));
		assertAlert("ATENÇÃO FALHA GeneralLedgerFile: Erro createFile, Consulte o LOG!");
	}

	@Test
	public void refusedLoginIsLoggedAndAlerted() throws Exception {
		// The database refuses the wrong password. conectar is expected to log an ERROR, send an
		// alert and still throw SQLException.
		assertThrows(SQLException.class,
				() -> ConnectionDB.conectar("GLInterface_production", System.getenv("usFendelinDB"), "wrong"));
		assertTrue(log.toString().startsWith("ERROR erro"));
		assertAlert("ATENÇÃO FALHA: Erro Conexão Banco de Dados, Consulte o LOG!");
	}

	@Test
	public void eventAndTotalEventComeFromTheDatabase() throws Exception {
		try (Connection conn = db()) {
			// GL_EVENT rows hold an ID and an event code. getEvent looks an event up by ID and
			// getTotalEvent counts the rows.
			insert(conn, "GL_EVENT", 1, "1101");
			insert(conn, "GL_EVENT", 2, "2130");
			assertEquals("2130", GeneralLedgerFile.getEvent(2, conn));
			assertEquals(2, GeneralLedgerFile.getTotalEvent(conn));
		}
	}

	@Test
	public void readPropertiesReadsKeyFromResources() {
		// velocity.properties is read from the classpath resources.
		assertEquals("class", GeneralLedgerFile.readProperties("resource.loader", "velocity.properties"));
	}

	private static Connection db() throws Exception {
		// The credentials come from the usFendelinDB and psFendelinDB environment variables.
		return ConnectionDB.conectar("GLInterface_production", System.getenv("usFendelinDB"), System.getenv("psFendelinDB"));
	}

	private static void insert(Connection conn, String table, Object... values) throws Exception {
		// Builds one placeholder per value, so three values give "?,?,?". With no column list, the
		// values must cover every column in table order.
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < values.length; i++)
			marks.append(",?");
		PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")");
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
	}

	private static void premiumLine(Connection conn, String event, String lot, String parcela, String premio, String iof,
			String endosso, String cli, String mod) throws Exception {
		// The leading 7 fills the IdEvent column and matches the id "7" the tests pass. The
		// seventh value, "GWDG_0" plus the event, appears in the expected lines right after the
		// lot and sequence.
		insert(conn, "GL_PREMIUM_LINE", 7, event, lot, "2026", "2026-12-10", "2026-12-09", "APOL00000001", "GWDG_0" + event,
				parcela, premio, iof, "0114", "AUTO01", "CORRETOR", endosso, cli, mod, "PROP20260001");
	}

	private static void claimLine(Connection conn, String event, String lot, String sinto, String pgDes, String pgHon,
			String mod) throws Exception {
		// Every other column is fixed, so only the event, lot, three amounts and last field vary
		// from call to call.
		insert(conn, "GL_CLAIM_LINE", 7, event, lot, "2026", "2026-12-10", "2026-12-09", "APOL00000001", "GWDG_0" + event,
				sinto, pgDes, pgHon, "2026-11-01", "2026-11-05", "0114", "AUTO01", "CORRETOR", "123.456.789-09", mod, "SIN0000001");
	}

	private String read(String fileName) throws Exception {
		// Decoded as UTF-8 so the comparison is made on text. The expected strings use \n as the
		// line end.
		return new String(Files.readAllBytes(new File(out.getRoot(), fileName).toPath()), StandardCharsets.UTF_8);
	}

	private static String status(int lotId) throws Exception {
		try (Connection conn = db()) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT Status FROM GL_TRANSACTION_LOT WHERE ID = " + lotId);
			// Assumes the lot row exists. A lot whose Status was never set reads as null.
			rs.next();
			return rs.getString(1);
		}
	}

	private void assertAlert(String text) throws Exception {
		MimeMessage[] mails = greenMail.getReceivedMessages();
		// Exactly one mail must have arrived, addressed first to the alert list. Its subject must
		// equal the alert text, since sendMail uses that text for both the subject and the body.
		assertEquals(1, mails.length);
		assertEquals("gl-alerts@localhost", mails[0].getAllRecipients()[0].toString());
		assertEquals(text, mails[0].getSubject());
	}
}
