/*
 * Builds fixed-width ledger text lines by filling Velocity templates with field values, then
 * appends each rendered line to the file at directory plus fileName. Each record method wraps
 * every input string in its own MessageBean. It computes space padding with the controlPosition
 * helpers, merges the template, strips plus signs and appends the result. The execute methods
 * store the nine-digit formatted line number in a static field shared by every MessageFile
 * instance. createTrailler takes its line number from the caller, writes the closing line and then
 * calls GeneralLedgerFile.updateStatus for the lot. On failure each method logs the message and
 * calls Mail.findMail with an alert text instead of rethrowing.
 */
package fendelin.gw.gl.sap.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import fendelin.gw.gl.sap.mail.Mail;

public class MessageFile {
    static final Logger logger = Logger.getLogger(MessageFile.class);
    /**
     * Captures the shortest text between an opening and a closing ANPRO tag; the non-greedy group
     * keeps two tagged values on one line from merging into one match.
     */
    private static final Pattern TAG_REGEX = Pattern.compile("<ANPRO>(.+?)</ANPRO>");
    /**
     * Set only by the constructor; if loading the properties fails it stays null, and each later
     * mergeTemplate call then throws into that method's catch block.
     */
    private VelocityEngine velocityEngine;
    /**
     * Static, so the value written by one instance's execute call is seen by all instances; it
     * holds the last line number formatted by any execute method.
     */
    static String lineNumberFormat = null;
    static String user = null;
    static String password = null;
    /**
     * directory and transactionLotID share names with parameters of the methods below; inside
     * those methods the parameter values are the ones used.
     */
    static String directory = null;
    static String transactionLotID = null;

    /**
     * Loads velocity.properties from the classpath and builds the engine from it. If the resource
     * is absent, getResourceAsStream gives null and Properties.load throws; the error is only
     * logged and the object is still created.
     */
    public MessageFile() {
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("velocity.properties")) {
            Properties properties = new Properties();
            properties.load(stream);
            velocityEngine = new VelocityEngine(properties);
        } catch (Exception exception) {
            logger.error(exception.getMessage());
        }
    }

    /**
     * Renders Trailler.vm with the lot number, the line count and the total, plus padding derived
     * from the total, and appends it to the lot file. The lineNumberFormat, transactionLotID and
     * directory parameters hide the static fields of the same names, so the arguments are used
     * here. Once the line is written, the lot status is updated through GeneralLedgerFile.
     */
    public void createTrailler(String lineNumberFormat, String totalValue, String numLote, String fileName, String event, Connection conn, String transactionLotID, String directory) throws Exception {
        try {
            // Padding is 23 minus the length of totalValue, so "1234,56" (7 characters) gives 16
            // spaces. A total longer than 23 characters or a null total throws here, so nothing is
            // written and the status is not updated.
            String controlaPosicao = controlPositionPremium(totalValue);
            MessageBean messageBeanLine = new MessageBean();
            MessageBean messageBeanTotal = new MessageBean();
            MessageBean messageBeanLote = new MessageBean();
            MessageBean messageBeanPos = new MessageBean();
            messageBeanLote.setMessage(numLote);
            messageBeanLine.setMessage(lineNumberFormat);
            messageBeanTotal.setMessage(totalValue);
            messageBeanPos.setMessage(controlaPosicao);
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("lote", messageBeanLote);
            velocityContext.put("totalLinha", messageBeanLine);
            velocityContext.put("valorTotal", messageBeanTotal);
            velocityContext.put("espacos", messageBeanPos);
            StringWriter sw = new StringWriter();
            velocityEngine.mergeTemplate("Trailler.vm", "utf-8", velocityContext, sw);
            String line = sw.toString();
            // Applies to the whole rendered line: every plus sign is dropped and every period
            // becomes a comma, so "+1234.56" is written as "1234,56". Only the trailer swaps
            // periods; the record methods keep them.
            line = line.replace("+", "");
            line = line.replace(".", ",");
            File file = new File(directory + fileName);
            // The true flag appends, so the trailer follows any record lines already written to
            // the same file, and the file is created if it does not exist. FileWriter encodes with
            // the platform default charset, not the utf-8 used to read the template.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.write(line);
            bw.flush();
            bw.close();
            logger.info("File " + fileName + "Created!");
            // Runs only after the write succeeded; if the update throws, the trailer is already in
            // the file and the failure goes to the catch below.
            GeneralLedgerFile.updateStatus(event, conn, transactionLotID);
        } catch (Exception exception) {
            // The exception is not rethrown despite the throws clause, so the caller returns
            // normally and learns of the failure only from the log and the mail.
            logger.error("errorTrailler" + exception.getMessage());
            Mail.findMail("ATENÇÃO FALHA MessageFile: Erro createTrailler, Consulte o LOG!");
        }
    }

    /**
     * Renders one premium record with the caller-named template, appends it to the lot file and
     * returns the merged text. The returned string is sw.toString(), taken before plus signs are
     * removed, so it can differ from what was written to the file.
     */
    public String executePremium(String lote, String anoContabil, String premio, String iof, String apolice, String parcela, String codEvento, String dtLan, String dtDoc, String totalValue, String fileName, int lineNumber, String ramo, String produto, String canal, String endosso, String cli, String mod, String directory, String prop, String template) throws Exception {
        try {
            // Padding widths: endosso and prop to 30, parcela to 2, premio and iof to 23. For
            // example parcela "1" gives one space and "12" gives none. A three-character parcela,
            // or any other value wider than its width, throws StringIndexOutOfBoundsException. A
            // null in any of these throws too, and both failures lead to a null return.
            String controlaPosicao = controlPositionEnd(endosso);
            String controlaPosicaoParcela = controlPositionInstallmet(parcela);
            String controlaPosicaoPremio = controlPositionPremium(premio);
            String controlaPosicaoIof = controlPositionPremium(iof);
            String controlaPosicaoProp = controlPositionProp(prop);
            // Only mod is given an empty default; the padded arguments have already been
            // dereferenced above, so a null among them fails before this point.
            if (mod == null) {
                mod = "";
            }
            // Zero-pads to nine digits, so 42 becomes "000000042"; larger numbers simply get
            // longer. The static field is overwritten on every call.
            lineNumberFormat = String.format("%09d", lineNumber);
            MessageBean messageBeanLote = new MessageBean();
            MessageBean messageBeanLine = new MessageBean();
            MessageBean messageBeanCodEvento = new MessageBean();
            MessageBean messageBeanAnoContabil = new MessageBean();
            MessageBean messageBeanPremio = new MessageBean();
            MessageBean messageBeanIof = new MessageBean();
            MessageBean messageBeanApolice = new MessageBean();
            MessageBean messageBeanParcela = new MessageBean();
            MessageBean messageBeanDtLan = new MessageBean();
            MessageBean messageBeanDtDoc = new MessageBean();
            MessageBean messageBeanRamo = new MessageBean();
            MessageBean messageBeanProduto = new MessageBean();
            MessageBean messageBeanCanal = new MessageBean();
            MessageBean messageBeanEndosso = new MessageBean();
            MessageBean messageBeanCli = new MessageBean();
            MessageBean messageBeanMod = new MessageBean();
            MessageBean messageBeanPos = new MessageBean();
            MessageBean messageBeanPosParc = new MessageBean();
            MessageBean messageBeanPosPremio = new MessageBean();
            MessageBean messageBeanPosIof = new MessageBean();
            MessageBean messageBeanProp = new MessageBean();
            MessageBean messageBeanPosProp = new MessageBean();

            messageBeanLote.setMessage(lote);
            messageBeanLine.setMessage(lineNumberFormat);
            messageBeanCodEvento.setMessage(codEvento);
            messageBeanAnoContabil.setMessage(anoContabil);
            messageBeanPremio.setMessage(premio);
            messageBeanIof.setMessage(iof);
            messageBeanApolice.setMessage(apolice);
            messageBeanParcela.setMessage(parcela);
            messageBeanDtLan.setMessage(dtLan);
            messageBeanDtDoc.setMessage(dtDoc);
            messageBeanRamo.setMessage(ramo);
            messageBeanProduto.setMessage(produto);
            messageBeanCanal.setMessage(canal);
            messageBeanEndosso.setMessage(endosso);
            messageBeanCli.setMessage(cli);
            messageBeanMod.setMessage(mod);
            messageBeanPos.setMessage(controlaPosicao);
            messageBeanPosParc.setMessage(controlaPosicaoParcela);
            messageBeanPosPremio.setMessage(controlaPosicaoPremio);
            messageBeanPosIof.setMessage(controlaPosicaoIof);
            messageBeanProp.setMessage(prop);
            messageBeanPosProp.setMessage(controlaPosicaoProp);

            // Keys must match the references in the template. "event" and "codEvento" hold the
            // same bean, so a template can use either name.
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("lote", messageBeanLote);
            velocityContext.put("lineNumber", messageBeanLine);
            velocityContext.put("event", messageBeanCodEvento);
            velocityContext.put("anoContabil", messageBeanAnoContabil);
            velocityContext.put("premio", messageBeanPremio);
            velocityContext.put("iof", messageBeanIof);
            velocityContext.put("apol", messageBeanApolice);
            velocityContext.put("parcela", messageBeanParcela);
            velocityContext.put("codEvento", messageBeanCodEvento);
            velocityContext.put("lan", messageBeanDtLan);
            velocityContext.put("doc", messageBeanDtDoc);
            velocityContext.put("ramo", messageBeanRamo);
            velocityContext.put("prod", messageBeanProduto);
            velocityContext.put("cana", messageBeanCanal);
            velocityContext.put("nend", messageBeanEndosso);
            velocityContext.put("cli", messageBeanCli);
            velocityContext.put("mod", messageBeanMod);
            velocityContext.put("controle", messageBeanPos);
            velocityContext.put("controleParc", messageBeanPosParc);
            velocityContext.put("controlePremio", messageBeanPosPremio);
            velocityContext.put("controleIof", messageBeanPosIof);
            velocityContext.put("prop", messageBeanProp);
            velocityContext.put("controleProp", messageBeanPosProp);
            StringWriter sw = new StringWriter();
            velocityEngine.mergeTemplate(template, "utf-8", velocityContext, sw);
            String line = sw.toString();
            // Only plus signs are removed here; periods in amounts are left as rendered.
            line = line.replace("+", "");
            File file = new File(directory + fileName);
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.write(line);
            bw.flush();
            bw.close();
            return sw.toString();
        } catch (Exception exception) {
            logger.error(exception.getMessage());
            Mail.findMail("ATENÇÃO FALHA MessageFile: Erro GL Premio, Consulte o LOG!");
            return null;
        }
    }

    /**
     * Renders one claim record with the caller-named template and appends it. The amount in sinto
     * gets padding to 23 characters, and an extra zeros field depends on the event code. Returns
     * the merged text before plus signs are removed, or null on any failure.
     */
    public String executeClaim(String lote, String anoContabil, String sinto, String apolice, String codEvento, String dtLan, String dtDoc, String totalValue, String fileName, int lineNumber, String ramo, String produto, String canal, String cli, String mod, String sinistro, String template, String directory) throws Exception {
        try {
            String zeros = null;
            // Padding is computed from sinto before the hyphen replacement below. That replacement
            // swaps characters one for one, so the length and the padding stay valid; for example
            // "-150,00" (7 characters) gets 16 spaces.
            String controlaPosicao = controlPosition(sinto);
            lineNumberFormat = String.format("%09d", lineNumber);
            MessageBean messageBeanLote = new MessageBean();
            MessageBean messageBeanLine = new MessageBean();
            MessageBean messageBeanCodEvento = new MessageBean();
            MessageBean messageBeanAnoContabil = new MessageBean();
            MessageBean messageBeanSinistro = new MessageBean();
            MessageBean messageBeanApolice = new MessageBean();
            MessageBean messageBeanDtLan = new MessageBean();
            MessageBean messageBeanDtDoc = new MessageBean();
            MessageBean messageBeanRamo = new MessageBean();
            MessageBean messageBeanProduto = new MessageBean();
            MessageBean messageBeanCanal = new MessageBean();
            MessageBean messageBeanSinto = new MessageBean();
            MessageBean messageBeanCli = new MessageBean();
            MessageBean messageBeanMod = new MessageBean();
            MessageBean messageBeanPos = new MessageBean();
            MessageBean messageBeanZero = new MessageBean();
            messageBeanLote.setMessage(lote);
            messageBeanLine.setMessage(lineNumberFormat);
            messageBeanCodEvento.setMessage(codEvento);
            messageBeanAnoContabil.setMessage(anoContabil);
            messageBeanSinistro.setMessage(sinistro);
            messageBeanApolice.setMessage(apolice);
            messageBeanDtLan.setMessage(dtLan);
            messageBeanDtDoc.setMessage(dtDoc);
            messageBeanRamo.setMessage(ramo);
            messageBeanProduto.setMessage(produto);
            messageBeanCanal.setMessage(canal);
            // A null codEvento throws here and the method returns null.
            if (codEvento.equals("GWDG_02117")) {
                // Pattern.quote makes the hyphen literal in replaceAll; each hyphen becomes a
                // space, so "-150,00" is rendered as " 150,00" for this event only.
                sinto = sinto.replaceAll(Pattern.quote("-"), " ");
            }
            messageBeanSinto.setMessage(sinto);
            messageBeanCli.setMessage(cli);
            messageBeanMod.setMessage(mod);
            messageBeanPos.setMessage(controlaPosicao);
            // Event GWDG_02122 gets a right-aligned "0,00" in the zeros field; all other events
            // get only spaces there, so the column is still filled.
            if (codEvento.equals("GWDG_02122")) {
                zeros = "                           0,00";
            } else {
                zeros = "                               ";
            }
            messageBeanZero.setMessage(zeros);
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("lote", messageBeanLote);
            velocityContext.put("lineNumber", messageBeanLine);
            velocityContext.put("event", messageBeanCodEvento);
            velocityContext.put("anoContabil", messageBeanAnoContabil);
            velocityContext.put("sinistro", messageBeanSinistro);
            velocityContext.put("apol", messageBeanApolice);
            velocityContext.put("codEvento", messageBeanCodEvento);
            velocityContext.put("lan", messageBeanDtLan);
            velocityContext.put("doc", messageBeanDtDoc);
            velocityContext.put("ramo", messageBeanRamo);
            velocityContext.put("prod", messageBeanProduto);
            velocityContext.put("cana", messageBeanCanal);
            velocityContext.put("sinto", messageBeanSinto);
            velocityContext.put("cli", messageBeanCli);
            velocityContext.put("mod", messageBeanMod);
            velocityContext.put("controle", messageBeanPos);
            velocityContext.put("zeros", messageBeanZero);
            StringWriter sw = new StringWriter();
            velocityEngine.mergeTemplate(template, "utf-8", velocityContext, sw);
            String line = sw.toString();
            line = line.replace("+", "");
            File file = new File(directory + fileName);
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.write(line);
            bw.flush();
            bw.close();
            return sw.toString();
        } catch (Exception exception) {
            logger.error(exception.getMessage());
            Mail.findMail("ATENÇÃO FALHA MessageFile: Erro GL CLAIM, Consulte o LOG!");
            return null;
        }
    }

    /**
     * Writes a claim line with two amounts, the pgHon and pgDes values, each padded to 23
     * characters, plus two extra dates. The template is fixed to ClaimGrupo6.vm rather than passed
     * in. Returns the merged text before plus signs are removed, or null on failure.
     */
    public String executeClaim2130(String lote, String anoContabil, String apolice, String codEvento, String dtLan, String dtDoc, String totalValue, String fileName, int lineNumber, String ramo, String produto, String canal, String cli, String mod, String sinistro, String pgDes, String pgHon, String dtAv, String dtCm, String directory) throws Exception {
        try {
            // Missing amounts default to "0,00" before padding, so a null becomes "0,00" with 19
            // spaces of padding rather than a NullPointerException.
            if (pgHon == null) {
                pgHon = "0,00";
            }
            if (pgDes == null) {
                pgDes = "0,00";
            }
            String controlaPosicao = controlPosition(pgHon);
            String controlaPosicaoDes = controlPosition(pgDes);
            lineNumberFormat = String.format("%09d", lineNumber);
            MessageBean messageBeanLote = new MessageBean();
            MessageBean messageBeanLine = new MessageBean();
            MessageBean messageBeanCodEvento = new MessageBean();
            MessageBean messageBeanAnoContabil = new MessageBean();
            MessageBean messageBeanSinistro = new MessageBean();
            MessageBean messageBeanPgHon = new MessageBean();
            MessageBean messageBeanPgDes = new MessageBean();
            MessageBean messageBeanApolice = new MessageBean();
            MessageBean messageBeanDtLan = new MessageBean();
            MessageBean messageBeanDtDoc = new MessageBean();
            MessageBean messageBeanRamo = new MessageBean();
            MessageBean messageBeanProduto = new MessageBean();
            MessageBean messageBeanCanal = new MessageBean();
            MessageBean messageBeanCli = new MessageBean();
            MessageBean messageBeanMod = new MessageBean();
            MessageBean messageBeanDtAv = new MessageBean();
            MessageBean messageBeanDtCm = new MessageBean();
            MessageBean messageBeanPos = new MessageBean();
            MessageBean messageBeanPosDes = new MessageBean();
            messageBeanLote.setMessage(lote);
            messageBeanLine.setMessage(lineNumberFormat);
            messageBeanCodEvento.setMessage(codEvento);
            messageBeanAnoContabil.setMessage(anoContabil);
            messageBeanSinistro.setMessage(sinistro);
            messageBeanPgHon.setMessage(pgHon);
            messageBeanPgDes.setMessage(pgDes);
            messageBeanApolice.setMessage(apolice);
            messageBeanDtLan.setMessage(dtLan);
            messageBeanDtDoc.setMessage(dtDoc);
            messageBeanRamo.setMessage(ramo);
            messageBeanProduto.setMessage(produto);
            messageBeanCanal.setMessage(canal);
            messageBeanCli.setMessage(cli);
            messageBeanMod.setMessage(mod);
            messageBeanDtAv.setMessage(dtAv);
            messageBeanDtCm.setMessage(dtCm);
            messageBeanPos.setMessage(controlaPosicao);
            messageBeanPosDes.setMessage(controlaPosicaoDes);
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("lote", messageBeanLote);
            velocityContext.put("lineNumber", messageBeanLine);
            velocityContext.put("event", messageBeanCodEvento);
            velocityContext.put("anoContabil", messageBeanAnoContabil);
            velocityContext.put("sinistro", messageBeanSinistro);
            velocityContext.put("pghon", messageBeanPgHon);
            velocityContext.put("pgdes", messageBeanPgDes);
            velocityContext.put("apol", messageBeanApolice);
            velocityContext.put("codEvento", messageBeanCodEvento);
            velocityContext.put("lan", messageBeanDtLan);
            velocityContext.put("doc", messageBeanDtDoc);
            velocityContext.put("ramo", messageBeanRamo);
            velocityContext.put("prod", messageBeanProduto);
            velocityContext.put("cana", messageBeanCanal);
            velocityContext.put("cli", messageBeanCli);
            velocityContext.put("mod", messageBeanMod);
            velocityContext.put("dtav", messageBeanDtAv);
            velocityContext.put("dtcm", messageBeanDtCm);
            velocityContext.put("controle", messageBeanPos);
            velocityContext.put("controleDes", messageBeanPosDes);
            StringWriter sw = new StringWriter();
            // Unlike the other execute methods, this one ignores any template choice by the caller
            // and always merges ClaimGrupo6.vm.
            velocityEngine.mergeTemplate("ClaimGrupo6.vm", "utf-8", velocityContext, sw);
            String line = sw.toString();
            line = line.replace("+", "");
            File file = new File(directory + fileName);
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.write(line);
            bw.flush();
            bw.close();
            return sw.toString();
        } catch (Exception exception) {
            logger.error(exception.getMessage());
            Mail.findMail("ATENÇÃO FALHA MessageFile: Erro GL CLSIM 2130, Consulte o LOG!");
            return null;
        }
    }

    /**
     * Returns 23 minus the value's length in spaces, cut from a longer blank string; for "150,00"
     * that is 17 spaces. A value longer than 23 makes the end index negative and substring throws.
     * A null value throws a NullPointerException, and callers catch both.
     */
    public static String controlPosition(String value) {
        String spacoBranco = "                                                                        ";
        int tamanho = 23;
        tamanho -= value.length();
        String controlaPosicao = spacoBranco.substring(0, tamanho);
        return controlaPosicao;
    }

    /**
     * Same as controlPosition but 30 wide; "12345" gives 25 spaces and "" gives 30.
     */
    public static String controlPositionEnd(String value) {
        String spacoBranco = "                                                                        ";
        int tamanho = 30;
        tamanho -= value.length();
        String controlaPosicaoEndosso = spacoBranco.substring(0, tamanho);
        return controlaPosicaoEndosso;
    }

    /**
     * Width 2: a one-character value gets one space, a two-character value an empty string, and
     * anything longer throws.
     */
    public static String controlPositionInstallmet(String value) {
        String spacoBranco = "                                                                        ";
        int tamanho = 2;
        tamanho -= value.length();
        String controlaPosicaoParc = spacoBranco.substring(0, tamanho);
        return controlaPosicaoParc;
    }

    /**
     * Same arithmetic as controlPosition, 23 minus the value's length; premiums, IOF and trailer
     * totals use it.
     */
    public static String controlPositionPremium(String value) {
        String spacoBranco = "                                                                        ";
        int tamanho = 23;
        tamanho -= value.length();
        String controlaPosicaoPremio = spacoBranco.substring(0, tamanho);
        return controlaPosicaoPremio;
    }

    /**
     * Width 30, but it cuts from a shorter blank literal than the other helpers. substring needs
     * 30 minus the value's length to be no more than that literal's length, or it throws.
     */
    public static String controlPositionProp(String value) {
        String spacoBranco = "                              ";
        int tamanho = 30;
        tamanho -= value.length();
        String controlaPosicaoProp = spacoBranco.substring(0, tamanho);
        return controlaPosicaoProp;
    }
}
