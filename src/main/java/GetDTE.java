/*
 * Loads an XML envelope from the file named on the command line, verifies its signature and saves
 * it with a status code and message. Only when that check passes does it verify each DTE element
 * inside and save it under the envelope id. The envelope gets status 0 when accepted or 2 on a
 * signature error, and each DTE gets 0 or 1.
 */
import cl.random.dte.Database;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class GetDTE {
    
    static Logger logger = Logger.getLogger( GetDTE.class.getName() );
    
    static {
        PropertyConfigurator.configure("conf/log.properties");
        Init.init();
    }   
    
    public static void main (String args[]) throws Exception {
        File xmlFile = new File(args[0]);
        
        Document dom = Util.generaDOM(xmlFile);
        
        String estado = "0";
        String glosa  = "Envio Recibido Conforme";

        if(!XmldSig.verify(dom)) {
            estado = "2";
            glosa  = "Envio Rechazado - Error de Firma";
        }
        
        // The envelope row is saved in both outcomes, so its id exists before any DTE row refers
        // to it.
        int id = Database.saveSetDTERec(estado, glosa, xmlFile.getName(), Util.toString(dom));
        
        if(estado.equals("0")) {
            Element dtes[] = Util.getDTE(dom);
            for(int i = 0; i < dtes.length; i++ ) {
                // estado and glosa are reset on every iteration so that a failed DTE does not mark
                // the next one.
                estado  = "0";
                glosa   = "DTE Recibido OK";
                if(!XmldSig.verify(dtes[i])) {
                    estado = "1";
                    glosa   = "DTE No Recibido - Error de Firma";
                }
                Database.saveDTERec(""+id, estado, glosa, Util.toString(dtes[i]));
            }
        }
    }    
}
