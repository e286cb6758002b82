/*
 * Builds the final form of one stored DTE by id. It loads its XML and metadata and signs its TED
 * with the CAF key looked up from the TED fields RE, TD and D. It then takes a barcode from the
 * signed TED, puts the TED back, signs the whole DTE and saves it with the barcode under the same
 * id.
 */
import cl.random.dte.DTE;
import cl.random.dte.Database;
import cl.random.dte.TED;
import cl.random.dte.barcode.Barcode;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xml.security.Init;

class test {
    
    static Logger logger = Logger.getLogger( test.class.getName() );
    
    static {
        PropertyConfigurator.configure("conf/log.properties");
        Init.init();
    }   
    
    public static void main (String args[]) throws Exception {
        
        String id = args[0];
        
        logger.info("Ejecutando Generacion DTE con ID " + id);
        
        // Index 0 of the result is not used here; indexes 1 to 5 hold the xml, rutemi, folio, date
        // and status, and the last four pass unchanged to saveDTE.
        String datos[] = Database.getDT(id);
        
        String xml     = datos[1];
        String rutemi  = datos[2];
        String folio   = datos[3];
        String fecha   = datos[4];
        String estado  = datos[5];
        
        DTE dte    = new DTE(xml);
        TED ted    = dte.getTED();
        String sk  = Database.getCAFSK(ted.get("RE"),ted.get("TD"),ted.get("D"));
        ted.sign(sk);
        // The barcode is taken after the TED is signed, and setTED comes before dte.sign, so the
        // signed TED is back in the document when it is signed.
        Barcode barcode = ted.getBarcode();

        dte.setTED(ted);
        dte.sign();
        
        Database.saveDTE(id,dte.toString(),barcode.toString(),rutemi,folio,fecha,estado);
        
        logger.info("Finalizando Generacion DTE con ID " + id);
    }
}
