/*
 * Fetches a stored XML document from the database and writes it to the path given as the fourth
 * argument. Arguments are read in the order id, tipo, rut, file but are passed to getXml as rut,
 * tipo, id.
 */
import cl.random.dte.Database;

import java.io.FileOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xml.security.Init;

class GetXml {
    
    static Logger logger = Logger.getLogger( GetXml.class.getName() );
    
    static {
        PropertyConfigurator.configure("conf/log.properties");
        Init.init();
    }  
    
    public static void main (String args[]) throws Exception {
        
        String id   = args[0];
        String tipo = args[1];
        String rut  = args[2];
        String file = args[3];
        
        String xml = Database.getXml(rut,tipo,id);
        
        // An existing file is overwritten; bytes use the ISO-8859-1 that the document declares.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(xml.getBytes("ISO-8859-1"));
        fos.close();
    }
}
