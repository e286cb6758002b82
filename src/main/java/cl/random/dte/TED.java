/*
 * Holds a TED block. It stamps the block with an RSA-SHA1 signature over its DD element using a
 * PEM key pair, and renders it as a barcode.
 */
package cl.random.dte;

import cl.random.dte.barcode.Barcode;
import cl.random.dte.util.Util;

import java.io.StringReader;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.openssl.*;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class TED {

    String xml;

    TED(String xml) { this.xml = xml; }

    public String get(String tag) { return Util.get(xml, tag); }

    public void sign(String pem) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) new PEMParser(new StringReader(pem)).readObject()).getPrivate());
        // Whitespace between tags is removed before the bytes are signed in ISO-8859-1, so
        // "</MNT>\n <D>" is signed as "</MNT><D>"; a verifier must normalize the same way.
        s.update(xml.substring(xml.indexOf("<DD>"), xml.indexOf("</DD>") + 5).replaceAll(">\\s+<", "><").getBytes("ISO-8859-1"));
        // Accepts either an empty <FRMT/> or one with content, and replaces it whole.
        xml = xml.replaceFirst("(?s)<FRMT[^>]*(/>|>.*?</FRMT>)",
            "<FRMT algoritmo=\"SHA1withRSA\">" + Base64.getEncoder().encodeToString(s.sign()) + "</FRMT>");
    }

    public Barcode getBarcode() throws Exception { return new Barcode(xml); }

    public String toString() { return xml; }
}
