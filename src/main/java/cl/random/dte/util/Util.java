/*
 * Shared helpers: configuration read from conf/dte.properties, namespace-aware DOM parsing from
 * text or a file, serialization without an XML declaration, and a plain-text lookup of a tag's
 * content.
 */
package cl.random.dte.util;

import java.io.*;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

public class Util {

    /**
     * Nothing is cached: each call rereads the file relative to the working directory, and a
     * missing file throws.
     */
    public static Properties conf() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("conf/dte.properties")) {
            p.load(in);
        }
        return p;
    }

    public static String replace(String xml) { return xml.replace("&#13;", ""); }

    public static Document generaDOM(File file) throws Exception { return generaDOM(new InputSource(file.toURI().toString())); }

    public static Document generaDOM(String xml) throws Exception { return generaDOM(new InputSource(new StringReader(xml))); }

    static Document generaDOM(InputSource in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what makes the getElementsByTagNameNS and getLocalName checks
        // elsewhere work.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in);
    }

    public static String toString(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    public static Element[] getDTE(Document dom) {
        NodeList l = dom.getElementsByTagNameNS("*", "DTE");
        Element[] e = new Element[l.getLength()];
        for (int i = 0; i < e.length; i++) e[i] = (Element) l.item(i);
        return e;
    }

    /**
     * Matches only a literal <tag> with no attributes or prefix, and takes the text up to the next
     * closing tag, so get("<a><B>x</B></a>", "B") gives x; a null xml or a missing tag gives an
     * empty string.
     */
    public static String get(String xml, String tag) {
        int i = xml == null ? -1 : xml.indexOf("<" + tag + ">");
        return i < 0 ? "" : xml.substring(i + tag.length() + 2, xml.indexOf("</" + tag + ">", i));
    }
}
