/*
 * End-to-end tests of the jobs against the configured database, a GreenMail SMTP/IMAP server and a
 * local SiiServer on port 8089 that issues 60-second tokens. setUp makes a fresh RSA key the CAF
 * key for 1-9, type 33 and D 1. dte inserts and stamps the documents that the other tests reuse.
 */
import static org.junit.Assert.*;

import cl.random.dte.*;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;
import com.icegreen.greenmail.util.*;
import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.*;
import org.w3c.dom.*;

public class JobsTest {

    static final String NS = " xmlns=\"http://www.sii.cl/SiiDte\"";
    static KeyPair caf;
    static GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);

    @BeforeClass
    public static void setUp() throws Exception {
        caf = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
            w.writeObject(caf.getPrivate());
        }
        // MERGE on the key columns replaces the row on each run, so setUp can be repeated.
        Database.update("MERGE INTO CAF KEY(RE,TD,D) VALUES('1-9','33','1',?)", pem.toString());
        greenMail.setUser("dte@localhost", "dte", "dte");
        greenMail.start();
        SiiServer.start(8089, 60);
    }

    /**
     * Inserts a type 33 DTE with an empty FRMT, runs test.main on its ID and returns XML, BARCODE
     * and ID. Putting the nanoTime ID and ñ into MNT makes each document unique and needs
     * ISO-8859-1, and the newline before <D> tests whitespace removal.
     */
    static String[] dte(String pet, String d) throws Exception {
        String id = "" + System.nanoTime();
        Database.update("INSERT INTO DTE(ID,PET,TIPO,RUTEMI,XML) VALUES(?,?,'33','1-9',?)", id, pet, "<DTE" + NS + "><Documento ID=\"F"
            + id + "\"><TED><DD><RE>1-9</RE><TD>33</TD><MNT>" + id + "\u00f1</MNT>\n <D>" + d + "</D></DD><FRMT/></TED><TmstFirma/></Documento></DTE>");
        test.main(new String[] {id});
        return Database.row("SELECT XML,BARCODE,ID FROM DTE WHERE ID=?", id);
    }

    @Test
    public void stampsAndSignsDte() throws Exception {
        String[] r = dte(null, "1");
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(caf.getPublic());
        // Rebuilds the normalized DD bytes exactly as TED.sign does and checks FRMT with the CAF
        // public key.
        s.update(r[0].substring(r[0].indexOf("<DD>"), r[0].indexOf("</DD>") + 5).replaceAll(">\\s+<", "><").getBytes("ISO-8859-1"));
        assertTrue(s.verify(Base64.getDecoder().decode(r[0].replaceAll("(?s).*<FRMT[^>]*>(.*)</FRMT>.*", "$1"))));
        assertTrue(XmldSig.verify(Util.getDTE(Util.generaDOM(r[0]))[0]));
        assertTrue(r[1].startsWith("iVBOR"));
        // There is no CAF row for D 2, so the job must throw.
        assertThrows(Exception.class, () -> dte(null, "2"));
    }

    @Test
    public void receivesEnvelope() throws Exception {
        Sobre s = new SetDTE("1-9", "1-9", "2-7", "", "", new Vector(List.of(dte(null, "1")[0], dte(null, "1")[0].replace("</MNT>", "0</MNT>"))));
        s.sign();
        File f = File.createTempFile("envio", ".xml");
        // The second copy replaces receiver 2-7 with 3-5 after signing. Each expected value is the
        // SOBREREC ESTADO, a colon, and then the DTEREC states in ID order.
        String[] xml = {s.toString(), s.toString().replace("2-7", "3-5")}, estados = {"0:0,1", "2:"};
        for (int i = 0; i < 2; i++) {
            Files.write(f.toPath(), xml[i].getBytes("ISO-8859-1"));
            GetDTE.main(new String[] {f.getPath()});
            assertEquals(estados[i], Database.row("SELECT CONCAT(S.ESTADO,':',LISTAGG(D.ESTADO) WITHIN GROUP(ORDER BY D.ID)) FROM SOBREREC S"
                + " LEFT JOIN DTEREC D ON D.SOBRE=S.ID GROUP BY S.ID ORDER BY S.ID DESC")[0]);
        }
    }

    @Test
    public void exportsDte() throws Exception {
        String[] r = dte(null, "1");
        File f = File.createTempFile("dte", ".xml");
        GetXml.main(new String[] {r[2], "33", "1-9", f.getPath()});
        assertArrayEquals(r[0].getBytes("ISO-8859-1"), Files.readAllBytes(f.toPath()));
    }

    @Test
    public void signsReceipts() throws Exception {
        String id = Database.update("INSERT INTO SOBREREC(RESP) VALUES(?)", "<EnvioRecibos" + NS + "><SetRecibos ID=\"S\">"
            + "<TmstFirmaEnv/><Recibo" + NS + "><DocumentoRecibo ID=\"R\"/></Recibo></SetRecibos></EnvioRecibos>");
        FirmaRecibo.main(new String[] {id});
        String xml = Database.row("SELECT RESP FROM SOBREREC WHERE ID=?", id)[0];
        Document d = Util.generaDOM(xml);
        // Both the root SetRecibos signature and the one inside Recibo must verify, and no &#13;
        // may remain.
        assertTrue(XmldSig.verify(d) && XmldSig.verify((Element) d.getElementsByTagNameNS("*", "Recibo").item(0)));
        assertFalse(xml.contains("&#13;"));
    }

    /**
     * Creates a request in ESTADO 'T' with one DTE and its own mail address, runs procesaPeticion
     * and returns one of its FMAESOBE rows.
     */
    static String[] monitor(Monitor m, String tipo) throws Exception {
        String pet = "" + System.nanoTime();
        Database.update("INSERT INTO PETICION(ID,ESTADO,RUTEMI,RUTENVI,EMAIL) VALUES(?,'T','1-9','1-9',?)", pet, pet + "@localhost");
        dte(pet, "1");
        m.procesaPeticion(pet, tipo, null);
        return Database.row("SELECT PET,XML,RESP FROM FMAESOBE WHERE PET=?", pet);
    }

    @Test
    public void uploadsAfterExpiredTokenMailsType11AndPollsOn() throws Exception {
        Monitor m = new Monitor();
        // The server does not know the token "expired", and a REINTENTO row with ESTADO '-1' is
        // expected afterwards.
        m.token = "expired";
        String pet = monitor(m, "10")[0], retry = Database.row("SELECT ID FROM REINTENTO WHERE PET=? AND ESTADO='-1'", pet)[0];
        m.procesaPeticion(pet, "10", retry);
        assertEquals("0", Database.row("SELECT ESTADO FROM REINTENTO WHERE ID=?", retry)[0]);
        String[] r = Database.row("SELECT XML,RESP FROM FMAESOBE WHERE PET=? ORDER BY ID DESC", pet);
        assertTrue(XmldSig.verify(Util.generaDOM(r[0])));
        assertTrue(r[1].contains("<STATUS>0</STATUS>"));
        r = monitor(m, "11");
        // Type 11 stores no response and mails the envelope to the request's address instead.
        assertNull(r[2]);
        assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain(r[0] + "@localhost")[0]).contains("<EnvioDTE"));
        m.sleepTime = 10;
        m.init();
        pet = "" + System.nanoTime();
        // pet + 1 appends the digit 1 to the string, so 123 gives 1231 as the second ID.
        Database.update("INSERT INTO PETICION(ID,TIPO) VALUES(?,'11'),(?,'21')", pet, pet + 1);
        Thread.sleep(3000);
        m.sleepTime = Long.MAX_VALUE;
        // row throws unless the type 21 request got an FMAESOBE row within the 3 seconds after
        // init.
        Database.row("SELECT ID FROM FMAESOBE WHERE PET=?", pet + 1);
    }

    @Test
    public void savesMailAttachments() throws Exception {
        String name = System.nanoTime() + ".xml";
        // mail.main must save the uniquely named attachment under data/mail; delete both checks
        // for the file and removes it.
        GreenMailUtil.sendAttachmentEmail("dte@localhost", "x@localhost", "s", "m", "<a/>".getBytes(), "text/xml", name, "d", ServerSetupTest.SMTP);
        mail.main(new String[0]);
        assertTrue(new File("data/mail/" + name).delete());
    }
}
