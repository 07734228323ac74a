/*
 * Builds general-ledger lot files for one accounting event. createFile opens a connection, looks
 * up the output directory, runs a table-valued query chosen by event code, and hands each row to
 * MessageFile to write a detail line with a running line number. It then reads the lot's totals
 * from GL_TRANSACTION_LOT and has MessageFile write the trailer. The static fields directory,
 * lineNumberFormat and transactionLotID are shared between calls, and getDirectory writes
 * directory as a side effect. getDirectory rethrows SQL errors after alerting, while getEvent,
 * getTotalEvent and updateStatus only log and alert.
 */
package fendelin.gw.gl.sap.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import fendelin.gw.gl.sap.database.ConnectionDB;
import fendelin.gw.gl.sap.mail.Mail;

public class GeneralLedgerFile {

	final static Logger logger = Logger.getLogger(GeneralLedgerFile.class);	
	static String user = null;
	static String password = null;
	static String directory = null;
	static String lineNumberFormat = null;
	static String transactionLotID = null;
	static int index = 1;
    static String teste = "VALIDAR";
	static int idReturn = 0;
	static String event = null;
	
	/**
	 * Expects the event code in args[0] and the lot identifier in args[1]; with fewer arguments
	 * the array access throws before any work starts.
	 */
	public static void main (String [] args)throws SQLException,Exception{
	    // Event and Id Event  parameters
        String event = args[0];
        String id = args[1];
        createFile(event,id);
		
	    BasicConfigurator.configure();
		
	}
	
	/**
	 * Connects to GLInterface_production with credentials from the usFendelinDB and psFendelinDB
	 * environment variables, then fetches the output directory for ID 1. Failures there propagate,
	 * since they happen before the try block. Returns teste when it completes normally, even if
	 * processing failed inside the try.
	 */
	public static String createFile(String event,String idReturn) throws SQLException,Exception {
		
		user = System.getenv("usFendelinDB");
    	password = System.getenv("psFendelinDB");
    	
        Connection conn  = ConnectionDB.conectar("GLInterface_production",user,password);
        // Output directory for the generated files
        directory  = getDirectory(1,conn);
		ResultSet rs = null;
	    PreparedStatement stmt;
	    String sql = null;
	    String entityCode = null;
		// Stays null through the detail loops, so every detail call receives null for it; it is
		// filled from GL_TRANSACTION_LOT only for the trailer.
		String totalValue = null;
	    String fileName = null;
	    // Counts rows in the chosen branch, so the first detail line gets 1, the second 2, and so
	    // on.
	    int lineNumber = 0;
		String template = null;
		
	try {
		   logger.info("Start Process...");
		   
		   // Premium events; 1102 uses its own template and the others share Premio.vm.
		   if(event.equals("1101") | event.equals("1102") | event.equals("1104") | event.equals("1101_E")){
			   stmt = conn.prepareStatement("SELECT * FROM [dbo].[CreateLotFileAdjust] (?,?)");
			   stmt.setString(1, event);
			   stmt.setString(2, idReturn);
			   rs = stmt.executeQuery();
		       while(rs.next()){

				   // LotNumber and FileName live outside the loop, so afterwards they hold the
				   // last row's values and drive the trailer lookup.
				   entityCode = rs.getString("LotNumber");
				   String anoContabil = rs.getString("AnoContabil");
		       	   String dtLan = rs.getString("DTLAN");
		       	   String dtDoc = rs.getString("DTDOC");
		       	   String apolice = rs.getString("Apolice");
		       	   String codEvento = rs.getString("CodEvento");
		       	   String parcela = rs.getString("Parcela");
		       	   String premio = rs.getString("Premio");
		       	   String iof = rs.getString("IOF");
		       	   fileName = rs.getString("FileName");
		       	   String ramo = rs.getString("Ramo");
				   String produto = rs.getString("Produto");
				   String canal =  rs.getString("Canal");
				   String endosso = rs.getString("Endosso");
					// Maps either of the two literal endorsement values below to one fixed value
					// before it reaches the template.
					if (endosso.equals("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") | endosso.equals("XXXXXXXXX"))
						endosso = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
				   String cli = rs.getString("Cli");
					// Strips dots and hyphens from Cli, e.g. 123.456-78 becomes 12345678; a SQL
					// NULL here makes replace throw and ends the run in the catch below.
					cli = cli.replace(".", "");
					cli = cli.replace("-", "");
				   String mod = rs.getString("Mod");
				   String prop = rs.getString("Proposta");

					if(event.equals("1102"))
			       	   template = "1102.vm";
					else
						template = "Premio.vm";

					lineNumber++;
					// Drops hyphens so a YYYY-MM-DD value becomes YYYYMMDD.
					dtLan = dtLan.replace("-", "");
					dtDoc = dtDoc.replace("-", "");

			       	MessageFile message = new MessageFile();
					message.executePremium(entityCode,anoContabil,premio,iof,apolice,parcela,codEvento,dtLan,dtDoc,totalValue,fileName,lineNumber,ramo,produto, canal, endosso, cli, mod,directory,prop,template);
		       }
		   }
		   else if(event.equals("1103")) {
			   stmt = conn.prepareStatement("SELECT * FROM [dbo].[CreateLotFileAdjust] (?,?)");
			   stmt.setString(1, event);
			   stmt.setString(2, idReturn);
			   rs = stmt.executeQuery();
			   while(rs.next()){

				   entityCode = rs.getString("LotNumber");
				   String anoContabil = rs.getString("AnoContabil");
				   String dtLan = rs.getString("DTLAN");
				   String dtDoc = rs.getString("DTDOC");
				   String apolice = rs.getString("Apolice");
				   String codEvento = rs.getString("CodEvento");
				   String parcela = rs.getString("Parcela");
				   String premio = rs.getString("Premio");
				   String iof = rs.getString("IOF");
				   fileName = rs.getString("FileName");
				   String ramo = rs.getString("Ramo");
				   String produto = rs.getString("Produto");
				   String canal =  rs.getString("Canal");
				   String endosso = rs.getString("Endosso");
				   if (endosso.equals("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") | endosso.equals("XXXXXXXXX"))
					   endosso = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
				   String cli = rs.getString("Cli");
				   cli = cli.replace(".", "");
				   cli = cli.replace("-", "");
				   String mod = rs.getString("Mod");
				   String prop = rs.getString("Proposta");
				   lineNumber++;
				   dtLan = dtLan.replace("-", "");
				   dtDoc = dtDoc.replace("-", "");
				   template = "1103.vm";

				   MessageFile message = new MessageFile();
				   message.executePremium(entityCode,anoContabil,premio,iof,apolice,parcela,codEvento,dtLan,dtDoc,totalValue,fileName,lineNumber,ramo,produto, canal, endosso, cli, mod,directory,prop,template);
			   }
		   }
		   else if(event.equals("2130")){
			   // Event 2130 passes payment fields and the Dtav and Dtcm dates, also stripped of
			   // hyphens, to executeClaim2130, which takes no template.
			   stmt = conn.prepareStatement("SELECT * FROM [dbo].[CreateLotFileSinAdjust] (?,?)");
			   stmt.setString(1, event);
			   stmt.setString(2, idReturn);
			   rs = stmt.executeQuery();
			   while(rs.next()){

				   entityCode = rs.getString("LotNumber");
				   String anoContabil = rs.getString("AnoContabil");
				   String dtLan = rs.getString("DTLAN");
				   String dtDoc = rs.getString("DTDOC");
				   String apolice = rs.getString("Apolice");
				   String codEvento = rs.getString("CodEvento");
				   fileName = rs.getString("FileName");
				   String ramo = rs.getString("Ramo");
				   String produto = rs.getString("Produto");
				   String canal =  rs.getString("Canal");
				   String cli = rs.getString("Cli");
				   String pgDes = rs.getString("Pgdes");
				   String pgHon = rs.getString("Pghon");
				   String dtAv = rs.getString("Dtav");
				   String dtCm = rs.getString("Dtcm");
				   cli = cli.replace(".", "");
				   cli = cli.replace("-", "");
				   String mod = rs.getString("Mod");
				   String sinistro = rs.getString("Sinistro");

				   lineNumber++;
				   dtLan = dtLan.replace("-", "");
				   dtDoc = dtDoc.replace("-", "");
				   dtAv = dtAv.replace("-","");
				   dtCm = dtCm.replace("-","");

				   MessageFile message = new MessageFile();
				   message.executeClaim2130(entityCode,anoContabil,apolice,codEvento,dtLan,dtDoc,totalValue,fileName,lineNumber,ramo,produto, canal,cli, mod,sinistro,pgDes,pgHon,dtAv,dtCm,directory);

			   }
		   }
		   else{
		    // Every other event code uses the claims function and picks a template by event group
		    // below.
		    stmt = conn.prepareStatement("SELECT * FROM [dbo].[CreateLotFileSinAdjust] (?,?)");
		    stmt.setString(1, event);
		    stmt.setString(2, idReturn);
		    rs = stmt.executeQuery();
	       	while(rs.next()){

	       		   entityCode = rs.getString("LotNumber");
	    		   String anoContabil = rs.getString("AnoContabil");
			       String dtLan = rs.getString("DTLAN");
			       String dtDoc = rs.getString("DTDOC");
			       String apolice = rs.getString("Apolice");
			       String codEvento = rs.getString("CodEvento");
			       String sinto = rs.getString("sinto");
			       fileName = rs.getString("FileName");
			       String ramo = rs.getString("Ramo");
				   String produto = rs.getString("Produto");
				   String canal =  rs.getString("Canal");
				   String cli = rs.getString("Cli");
				   String sinistro = rs.getString("Sinistro");
				   cli = cli.replace(".", "");
				   cli = cli.replace("-", "");
				   String mod = rs.getString("Mod");

					lineNumber++;
					dtLan = dtLan.replace("-", "");
					dtDoc = dtDoc.replace("-", "");
					template = null;

				   // An event outside every group leaves template null, and it is passed to
				   // executeClaim as is.
				   if (event.equals("2101") | event.equals("2102") | event.equals("2104"))
				   	template = "ClaimGrupo1.vm";
				   else if(event.equals("2106") | event.equals("2107"))
				   	template = "ClaimGrupo2.vm";
				   else if(event.equals("2108") | event.equals("2115") | event.equals("2120") | event.equals("2121"))
				    template = "ClaimGrupo3.vm";
				   else if(event.equals("2110") | event.equals("2117") | event.equals("2122"))
					template = "ClaimGrupo4.vm";
				   else if(event.equals("2118"))
					template = "ClaimGrupo5.vm";
				   else if(event.equals("2130"))
					template = "ClaimGrupo6.vm";

			       MessageFile message = new MessageFile();
				   message.executeClaim(entityCode,anoContabil,sinto,apolice,codEvento,dtLan,dtDoc,totalValue,fileName,lineNumber,ramo,produto, canal, cli, mod,sinistro,template,directory);
	       	   
	       }
		   }
	       	   MessageFile objTrailler = new MessageFile();
	       	   String lineTotal = null;
	       	   
	       	   // fileName is set only inside a detail loop, so null here means no row came back or
	       	   // every row had a null FileName.
	       	   if(fileName !=null){
	       	   //returna totalLote, ID, Total Lines
	        	sql="select ID,FileName,TotalLotValue, LineNumber FROM GL_TRANSACTION_LOT where lotNumber=?";
	            
	    		// Looks up the lot by the last row's LotNumber; if several rows match, the loop
	    		// keeps the final one's values.
	    		PreparedStatement ps=conn.prepareStatement(sql);
	    		ps.setString(1, entityCode);
	    		rs=ps.executeQuery();
	    		
	    		while(rs.next()) {
	    			totalValue = rs.getString("TotalLotValue");
	    			transactionLotID = rs.getString("ID");
	    			lineTotal =  rs.getString("LineNumber");
	    		}
	    		//Event 2117: total value without minus sign
	    		if (event.equals("2117"))
	    			totalValue = totalValue.replaceAll((Pattern.quote("-")),"");
	    		//Format Line Number
	    		lineNumberFormat = String.format("%013d", Integer.parseInt(lineTotal));
	       	   
	       	    // lineNumberFormat is LineNumber padded to 13 digits, e.g. 42 becomes
	       	    // 0000000000042, and for event 2117 the total loses its minus signs, e.g. -150.00
	       	    // becomes 150.00. A null LineNumber makes parseInt throw, so the trailer is
	       	    // skipped.
	       	    objTrailler.createTrailler(lineNumberFormat, totalValue,entityCode,fileName,event,conn,transactionLotID,directory);
	       	   }
		       	else {
		       		// With no detail rows, only a log entry and an alert mail are produced.
		       		logger.info("No Record Located for the Event:" + event);
		       		Mail.findMail("ATENÇÃO: Nenhum Registro Localizado para o Evento:"+event);
		       	}

	       	   	// Clears the static lineNumberFormat and transactionLotID so a later call in the
	       	   	// same JVM does not start with the previous lot's values.
	       	   	lineNumberFormat = null;
	    		totalValue = null;
	    		lineTotal = null;
	    		entityCode = null;
	    		fileName = null;
	    		event = null;
	    		transactionLotID = null;
	    		lineNumber = 0;

		}
	    catch (Exception ex) {
	       // Any failure in the query or file steps is logged and alerted but not rethrown, so the
	       // caller still gets teste.
	       logger.error("createFile" + ex.getMessage());
		   Mail.findMail("ATENÇÃO FALHA GeneralLedgerFile: Erro createFile, Consulte o LOG!");

	    }
	    finally{
	        // rs belongs to whichever query ran last, the detail or the trailer one.
	        conn.close();
	        if (rs != null)
	        	rs.close();
	    }

	    logger.info("End Process!");
		return teste;
}

	/**
	 * Passes the lot ID first and the event second; an SQLException is logged and alerted but not
	 * passed to the caller, and the statement is closed either way.
	 */
	public static void updateStatus(String event, Connection conn, String transactionLotID) throws Exception {

		CallableStatement cs = null;
		
		try {	
			cs =conn.prepareCall("{call spUpdateStatus (?,?)}");
			cs.setString(1, transactionLotID);
			cs.setString(2, event);
			cs.execute();

		}catch(SQLException ex) {
			logger.error("ERROR Procedure spUpdateStatus" + ex.getMessage());
			Mail.findMail("ATENÇÃO FALHA GeneralLedgerFile: Erro updateStatus, Consulte o LOG!");
		}finally {if (cs != null) cs.close();} 

	}
	
	/**
	 * Loads arquivo from src/main/resources relative to the working directory and returns the
	 * value for chave; if the file cannot be read, the error is logged and the lookup on the empty
	 * Properties yields null.
	 */
	public static String readProperties(String chave,String arquivo) {
		
		Properties properties = new Properties();
	
		try(FileInputStream fis = new FileInputStream("src/main/resources/" + arquivo)){
		    properties.load(fis);		
		}
		catch (IOException e){
			logger.error("erro_properties" + e.getMessage() );
		}
		
		String value = properties.getProperty(chave);
		return value;
	}
	
	/**
	 * Stores the result in the static directory field as well as returning it; if the function
	 * yields no row, the earlier value of directory is returned.
	 */
	public static  String getDirectory(int ID,Connection conn) throws Exception {
		ResultSet rs=null;
		PreparedStatement stmt=null; 
		
		try{
			stmt=conn.prepareStatement("select dbo.[GetpathGLAdjust]("+ID+")as OutFileName");
			rs=stmt.executeQuery();
			while(rs.next())
				directory = rs.getString("OutFileName");	
		}
		catch(SQLException ex){
			logger.error("Error Get Directory  " + ex.getMessage());
			Mail.findMail("ATENÇÃO FALHA GeneralLedgerFile: Erro getDirectory, Consulte o LOG!");
			throw ex;
		}finally{if (rs != null) rs.close();
		if (stmt != null) stmt.close();}
		return directory;
	}
			
	/**
	 * Returns null when the query yields no row or fails; failures are logged and alerted, not
	 * rethrown.
	 */
	public static String getEvent(int ID,Connection conn) throws Exception {
		ResultSet rs=null;
		String event = null;
		PreparedStatement stmt=null; 
		
		try{
			stmt=conn.prepareStatement("select dbo.[GetEventGL]("+ID+") as EventGL");
			rs=stmt.executeQuery();
			while(rs.next())
				event = rs.getString("EventGL");	
		}
		catch(SQLException ex){
			logger.error("Error Query EventGL  " + ex.getMessage());
			Mail.findMail("ATENÇÃO FALHA GeneralLedgerFile: Erro getEvent, Consulte o LOG!");
		}finally{if (rs != null) rs.close();
		if (stmt != null) stmt.close();}
		return event;
	}

	/**
	 * Returns 0 when there is no row, when Total is SQL NULL, since getInt maps it to 0, or when
	 * the query fails.
	 */
	public static int getTotalEvent(Connection conn) throws Exception {
		ResultSet rs=null;
		int totalEvent = 0;
		PreparedStatement stmt=null;

		try{
			stmt=conn.prepareStatement("select dbo.GetTotalEventGL()as Total");
			rs=stmt.executeQuery();
			while(rs.next())
				totalEvent = rs.getInt("Total");
		}
		catch(SQLException ex){
			logger.error("Error Query TotalEventoGL  " + ex.getMessage());
			Mail.findMail("ATENÇÃO FALHA GeneralLedgerFile: Erro getTotalEvent, Consulte o LOG!");
		}finally{if (rs != null) rs.close();
			if (stmt != null) stmt.close();}
		return totalEvent;
	}

}
