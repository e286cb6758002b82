/*
 * Polls the database for pending requests and turns each one into a signed envelope, saves it, and
 * for most types uploads it to the SII, recording the response or a retry. init starts procesa on
 * a background thread; procesaPeticion handles one request and also runs directly when main gets
 * two arguments. The token and the SII client are instance fields shared across requests, so a
 * token is reused until an upload reports status 5.
 */
import cl.random.dte.Database;
import cl.random.dte.Libro;
import cl.random.dte.LibroBoleta;
import cl.random.dte.LibroConsumoFolio;
import cl.random.dte.LibroGuia;
import cl.random.dte.SetBoleta;
import cl.random.dte.SetDTE;
import cl.random.dte.Sobre;
import cl.random.dte.dispatch.SII;
import cl.random.dte.mail.EnvioEmail;
import cl.random.dte.mail.EnvioEmailReceptor;
import cl.random.dte.util.Util;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xml.security.Init;

class Monitor {

    private Thread thread;
    
    /**
     * Milliseconds slept before each poll, so at most one request is taken every ten seconds plus
     * processing time.
     */
    long sleepTime = 10000;
    /**
     * Cached SII token: null means one must be requested before the next upload; it is reset to
     * null when an upload returns status 5.
     */
    String token   = null;
    
    static Logger logger = Logger.getLogger( Monitor.class.getName() );
    SII sii = new SII();
    
    static {
        PropertyConfigurator.configure("conf/log.properties");
        Init.init();
    }
    
    void init() {
        thread = new Thread( new Runnable() {
                public void run() {
                    procesa();
                }
            });
        thread.start();
    }
    
    public void procesa() {
        
        int pausas = 0;
        
        // An exception is logged and polling goes on with the next round.
        while(true) {
            try {
                
                System.out.println("Esperando ("+ (++pausas) + ") ...");
                Thread.sleep(sleepTime);
                // Result order is request id, type and retry id; a null id means nothing is
                // pending and the round is skipped.
                String peticionS[] = Database.getNextPeticion();
                
                String pet = peticionS[0];
                String tipo = peticionS[1];
                String reintento = peticionS[2];
                
                if(pet != null) {
                    procesaPeticion(pet,tipo,reintento);
                }
            
            } catch(Exception e) {
                logger.error("Exception",e);
            }
        }
    }
    
    public void procesaPeticion(String pet, String tipo, String reintento) throws Exception {
        
        System.out.println("Procesando Peticion "+pet);
        logger.debug("Procesando Peticion "+pet);
        if(reintento != null) {
            System.out.println("Procesando Reintento "+reintento);
            logger.debug("Procesando Reintento "+reintento);
        }
        
        Hashtable datos = null;
        
        // Types 10 to 14 are loaded with getPeticion, every other type with getPeticionSobre;
        // either must yield a map with the keys read below.
        if(tipo.equals("10") || tipo.equals("11") || tipo.equals("12") ||
            tipo.equals("13") || tipo.equals("14")) {
            datos = Database.getPeticion(pet);
        } else {
            datos = Database.getPeticionSobre(pet);
        }
        
        String rutemi    = (String) datos.get("RUTEMI");
        String rutenvi   = (String) datos.get("RUTENVI");
        String rutrecep  = (String) datos.get("RUTRECEP");
        String fresol    = (String) datos.get("FRESOL");
        String nresol    = (String) datos.get("NRESOL");
        
        // XML holds the documents to wrap; its size is logged before and after signing.
        Vector xml       = (Vector) datos.get("XML");
        

        logger.debug("total="+xml.size());
        
        Sobre s = null;
        
        // 10, 11 and 14 become a SetDTE, 12 and 13 a SetBoleta, 20 to 23 their own book classes,
        // and any other type falls back to Libro.
        if(tipo.equals("10") || tipo.equals("11") || tipo.equals("14")) {
            s = new SetDTE(rutemi,rutenvi,rutrecep,fresol,nresol,xml);
        } else if( tipo.equals("12") || tipo.equals("13") ) {
            s = new SetBoleta(rutemi,rutenvi,rutrecep,fresol,nresol,xml);
        } else if( tipo.equals("20") ) {
            s = new Libro(rutemi,rutenvi,rutrecep,fresol,nresol,xml);
        } else if( tipo.equals("21") ) {
            s = new LibroBoleta(rutemi,rutenvi,rutrecep,fresol,nresol,xml);
        } else if( tipo.equals("22") ) {
            s = new LibroConsumoFolio(rutemi,rutenvi,rutrecep,fresol,nresol,xml);
        } else if( tipo.equals("23") ) {
            s = new LibroGuia(rutemi,rutenvi,rutrecep,fresol,nresol,xml);
        } else {
            s = new Libro(rutemi,rutenvi,rutrecep,fresol,nresol,xml);
        }
        
        s.sign();
        
        logger.debug("total"+xml.size());
        logger.debug(s.toString());
        
        // The signed envelope is saved before any upload, and the returned id is used by every
        // later saveResp call.
        int id = Database.saveSetDTE(pet,s.toString());
        
        // Types 11, 12 and 21 skip the upload and retry handling entirely.
        if(tipo.equals("11") || tipo.equals("12") || tipo.equals("21") ) {
            // these types are not uploaded to the SII
        } else {
            
            // sii.init() runs for every uploaded request, while getToken is called only when no
            // token is cached.
            sii.init();
            if(token == null) {
                token = sii.getToken("");
            }

            // Without a token the request is marked for retry with -1, a warning email carrying
            // the envelope goes out only when saveReintento returns true, and the envelope row
            // gets code -1.
            if(token == null) {
                if(Database.saveReintento(reintento, pet, "-1")) {
                    System.out.println("Enviando Email de Aviso");
                    EnvioEmail.postMail(s.toString());
                }

                Database.saveResp("FMAESOBE",""+id,"-1","No se pudo Generar Token",null);
                return;
            }
              
            String xmlS = sii.uploadFile(token,s.toString(),"envio.xml");
            
            String estado = Util.get(xmlS,"STATUS");
            System.out.println("estado="+estado);
                
            // Status 5 clears both the local and the client's token so that the next request
            // fetches a new one, and this request is queued for retry with no response saved.
            if(estado.equals("5")) {
                System.out.println("Token Expirado");
                token = null;
                sii.token = null;
                logger.debug("Token Expirado");
                Database.saveReintento(reintento, pet, "-1");
                return;
            } else {
                System.out.println("Token OK");
            }
        
            if(xmlS != null)  {
                Database.saveResp("FMAESOBE",""+id,null,null,xmlS);
                // A retry row is closed with 0 only when this request came from a retry.
                if(reintento != null) {
                    Database.saveReintento(reintento,pet,"0");
                }
            } else {
                // A failed upload marks the retry with -1, sends the warning email only when
                // saveReintento returns true, and stores code -2.
                if(Database.saveReintento(reintento,pet,"-1")) {
                    System.out.println("Enviando Email de Aviso");
                    EnvioEmail.postMail(s.toString());
                }
                Database.saveResp("FMAESOBE",""+id,"-2","No se pudo Enviar Sobre",null);
            }
        }
        
        // Type 11 never enters the upload branch or its early returns, so every type 11 request
        // that gets this far is emailed to the receptor with its request id.
        if(tipo.equals("11")) {
            System.out.println("Enviando correo a Receptor Electronico");
            logger.debug("Enviando correo a Receptor Electronico");
            EnvioEmailReceptor.postMail(s.toString(),pet);
        }
    }
    
    public static void main( String args[]) throws Exception {
        Monitor m = new Monitor();
        // Two arguments (id, then type) process that one request on the current thread with no
        // retry id; any other count starts the polling thread.
        if(args.length == 2 ) {
            m.procesaPeticion(args[0],args[1],null);
        } else {
            m.init();
        }
    }
    
};
