/*
 * Reads a stored response by the id given as the first argument and signs its first Recibo element
 * on its own. It then splices the signed Recibo back into the response, signs the whole result a
 * second time and saves it under the same id with an ISO-8859-1 XML declaration. getRecibo and
 * setRecibo locate the element with the same two searches, so both act on the same first Recibo.
 */
import cl.random.dte.Database;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xml.security.Init;

class FirmaRecibo {
    
    static Logger logger = Logger.getLogger( FirmaRecibo.class.getName() );
    
    static {
        // Runs once when the class loads, before main: logging is configured from a relative path
        // and the XML Security library is initialised ahead of any signing.
        PropertyConfigurator.configure("conf/log.properties");
        Init.init();
    }   
    
    public static void main (String args[]) throws Exception {
        
        String id = args[0];
        
        String resp = Database.getResp(id);
        
        // The first signature covers only the extracted Recibo, with an XML declaration prepended;
        // the second sign call covers the full response with the signed Recibo inside.
        String doc =XmldSig.sign(
            "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" +
            getRecibo(resp),
            "DocumentoRecibo","TmstFirmaRecibo"); 
        doc = XmldSig.sign(setRecibo(resp,doc),"SetRecibos","TmstFirmaEnv");
        logger.debug(doc);
        Database.saveResp(id,"<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"+
            Util.replace(doc));      
    }
    
    public static String getRecibo(String resp) {
        int init = resp.indexOf( "<Recibo ");
        // fin points just past the closing tag, for example a closing tag at index 100 gives fin
        // 100 + 9 = 109, so the substring holds the whole element; if either tag is missing an
        // index goes negative and substring throws.
        int fin = resp.indexOf( "</Recibo>" ) + "</Recibo>".length();
        return resp.substring( init, fin );
    }
    
    public static String setRecibo(String resp,String recibo) {
        int init = resp.indexOf( "<Recibo ");
        int fin = resp.indexOf( "</Recibo>" ) + "</Recibo>".length();
        // Everything before the first Recibo and after its closing tag is kept, and the element
        // between them is replaced by recibo.
        String ret  = resp.substring( 0, init );
        ret += recibo;
        ret += resp.substring( fin );
        return ret;
    }
}
