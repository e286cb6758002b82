/*
 * Mails an XML document as an envio.xml attachment, using the configuration properties as the mail
 * session settings. postMail sends to mail.aviso, and send sends to any address.
 */
package cl.random.dte.mail;

import cl.random.dte.util.Util;

import jakarta.mail.*;
import jakarta.mail.internet.*;

public class EnvioEmail {

    public static void postMail(String xml) throws Exception { send(Util.conf().getProperty("mail.aviso"), xml); }

    static void send(String to, String xml) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(Util.conf()));
        // With no argument, the sender is taken from the session properties, such as mail.from.
        m.setFrom();
        m.setRecipients(Message.RecipientType.TO, to);
        m.setSubject("Envio DTE");
        MimeBodyPart file = new MimeBodyPart();
        file.setText(xml, "ISO-8859-1", "xml");
        file.setFileName("envio.xml");
        m.setContent(new MimeMultipart(file));
        Transport.send(m);
    }
}
