/*
 * Creates and checks RSA-SHA1 XML signatures. sign stamps the time into tmstTag, signs the first
 * element named tag with the first key of the keystore at cert.file, and serializes the result.
 * verify checks an element's first Signature child against the key in its own KeyInfo.
 */
package cl.random.dte.sign;

import cl.random.dte.util.Util;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.*;

public class XmldSig {

    public static String sign(String xml, String tag, String tmstTag) throws Exception {
        Document d = Util.generaDOM(xml);
        // Lookups take the first element with that local name in any namespace; a name that
        // matches nothing, such as "-", leaves the time unset.
        Node tmst = d.getElementsByTagNameNS("*", tmstTag).item(0);
        if (tmst != null) tmst.setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        Element e = (Element) d.getElementsByTagNameNS("*", tag).item(0);
        String id = e.getAttribute("ID");
        XMLSignature sig = new XMLSignature(d, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        Transforms t = null;
        // Without an ID, the signature goes inside the element, the enveloped-signature transform
        // keeps it out of its own digest, and the empty URI covers the whole document. With an ID,
        // the signature follows the element as a sibling and references "#ID".
        if (id.isEmpty()) {
            e.appendChild(sig.getElement());
            t = new Transforms(d);
            t.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        } else {
            // The ID attribute must be registered as an ID for the "#ID" reference to resolve.
            e.setIdAttribute("ID", true);
            e.getParentNode().insertBefore(sig.getElement(), e.getNextSibling());
            id = "#" + id;
        }
        sig.addDocument(id, t, Constants.ALGO_ID_DIGEST_SHA1);
        Properties p = Util.conf();
        char[] pass = p.getProperty("cert.pass").toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(p.getProperty("cert.file")), pass);
        String alias = ks.aliases().nextElement();
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        sig.addKeyInfo(cert.getPublicKey());
        sig.addKeyInfo(cert);
        sig.sign(ks.getKey(alias, pass));
        return Util.replace(Util.toString(d));
    }

    public static boolean verify(Document dom) { return verify(dom.getDocumentElement()); }

    public static boolean verify(Element e) {
        try {
            NodeList all = e.getOwnerDocument().getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element n = (Element) all.item(i);
                // Registers every ID attribute, so that references into any element resolve.
                if (n.hasAttribute("ID")) n.setIdAttribute("ID", true);
            }
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("Signature".equals(n.getLocalName()) && Constants.SignatureSpecNS.equals(n.getNamespaceURI())) {
                    XMLSignature sig = new XMLSignature((Element) n, "");
                    // Only the first signature child counts; a missing one or any exception yields
                    // false.
                    return sig.checkSignatureValue(sig.getKeyInfo().getPublicKey());
                }
            }
        } catch (Exception x) {
        }
        return false;
    }
}
