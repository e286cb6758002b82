/*
 * Reads mail server settings from conf/dte.properties and hands the host, user, password and store
 * protocol to Mail.main. With exactly one command-line argument it repeats this on a background
 * thread once a minute; otherwise it runs a single pass.
 */
import cl.random.dte.mail.Mail;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

class mail {

    private Thread thread;
    
    /**
     * Milliseconds between passes; the sleep comes first, so the first pass runs a minute after
     * start.
     */
    long sleepTime = 60000;
    
    static Logger logger = Logger.getLogger( mail.class.getName() );
    
    static {
        PropertyConfigurator.configure("conf/log.properties");
    }
    
    void init() {
        thread = new Thread( new Runnable() {
                public void run() {
                        procesa();
                }
            }
        );
        thread.start();
    }
    
    public void procesa() {
        
        int pausas = 0;
        
        try {
            // The loop sits inside the try, so any exception reaching it ends polling;
            // procesaPeticion logs its own exceptions, which leaves an interrupted sleep as the
            // case that stops the thread.
            while(true) {
                
                System.out.println("Esperando ("+(++pausas)+") ...");
                logger.debug("Esperando ("+pausas+") ...");
                Thread.sleep(sleepTime);
                procesaPeticion();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void procesaPeticion() {
        // The properties file is reopened on every pass, so edits take effect on the next one; the
        // stream is closed even when loading or Mail.main fails, and a missing key is passed on as
        // null.
        try (FileInputStream in = new FileInputStream("conf/dte.properties")) {
            Properties p = new Properties();
            p.load(in);
            Mail.main(p.getProperty("mail.host"), p.getProperty("mail.user"), p.getProperty("mail.pass"), p.getProperty("mail.store.protocol") );
        } catch(Exception e) {
            logger.error("Exception",e);
        }
    }
    
    public static void main( String args[]) {
        mail m = new mail();
        
        if(args.length == 1) {
            m.init();
        } else {
            m.procesaPeticion();
        }
    }
    
};
