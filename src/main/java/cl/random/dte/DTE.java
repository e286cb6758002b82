/*
 * Holds a DTE as an XML string: its TED block can be read out, replaced after stamping, and the
 * Documento element signed.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;

public class DTE {

    String xml;

    public DTE(String xml) { this.xml = xml; }

    /**
     * Adding 6, the length of "</TED>", keeps the closing tag in the substring.
     */
    public TED getTED() { return new TED(xml.substring(xml.indexOf("<TED"), xml.indexOf("</TED>") + 6)); }

    public void setTED(TED ted) { xml = xml.substring(0, xml.indexOf("<TED")) + ted + xml.substring(xml.indexOf("</TED>") + 6); }

    public void sign() throws Exception { xml = XmldSig.sign(xml, "Documento", "TmstFirma"); }

    public String toString() { return Sobre.DECL + xml; }
}
