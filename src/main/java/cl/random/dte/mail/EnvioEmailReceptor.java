/*
 * Mails an XML document to the MAIL address stored on the given request.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;

public class EnvioEmailReceptor {

    public static void postMail(String xml, String pet) throws Exception {
        EnvioEmail.send((String) Database.getPeticion(pet).get("MAIL"), xml);
    }
}
