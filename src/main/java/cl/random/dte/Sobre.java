/*
 * Builds an XML envelope. The constructor writes the root, an inner set element with ID SetDoc, a
 * Caratula header with an empty TmstFirmaEnv, and then the given documents in order. sign then
 * signs the set element and fills that timestamp.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;

import java.util.Vector;

public class Sobre {

    static final String DECL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
    String set, xml;

    Sobre(String root, String set, String rutemi, String rutenvi, String rutrecep, String fresol, String nresol, Vector xml) {
        this.set = set;
        this.xml = "<" + root + " xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><" + set + " ID=\"SetDoc\"><Caratula>"
            + "<RutEmisor>" + rutemi + "</RutEmisor><RutEnvia>" + rutenvi + "</RutEnvia><RutReceptor>" + rutrecep + "</RutReceptor>"
            + "<FchResol>" + fresol + "</FchResol><NroResol>" + nresol + "</NroResol><TmstFirmaEnv></TmstFirmaEnv></Caratula>";
        // Strips any leading XML declaration from each piece, so embedded documents don't carry a
        // second one inside the envelope.
        for (Object piece : xml) this.xml += piece.toString().replaceFirst("^<\\?xml[^>]*>\\s*", "");
        this.xml += "</" + set + "></" + root + ">";
    }

    public void sign() throws Exception { xml = XmldSig.sign(xml, set, "TmstFirmaEnv"); }

    public String toString() { return DECL + xml; }
}
