/*
 * Downloads the XML attachments of unread INBOX messages into the mail.dir folder. A message is
 * marked read once one of its attachments is saved, so messages without XML stay unread.
 */
package cl.random.dte.mail;

import cl.random.dte.util.Util;

import jakarta.mail.*;
import jakarta.mail.internet.*;
import jakarta.mail.search.FlagTerm;

import java.io.File;

public class Mail {

    public static void main(String host, String user, String pass, String protocol) throws Exception {
        Session session = Session.getInstance(Util.conf());
        File dir = new File(session.getProperty("mail.dir"));
        dir.mkdirs();
        Store store = session.getStore(protocol);
        store.connect(host, user, pass);
        Folder f = store.getFolder("INBOX");
        f.open(Folder.READ_WRITE);
        for (Message m : f.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))) {
            // Non-multipart messages get an empty multipart, so the loop skips them.
            Multipart mp = m.isMimeType("multipart/*") ? (Multipart) m.getContent() : new MimeMultipart();
            for (int i = 0; i < mp.getCount(); i++) {
                MimeBodyPart b = (MimeBodyPart) mp.getBodyPart(i);
                // Concatenating with "" turns a null file name into "null", so a part without a
                // name is skipped instead of failing.
                if (("" + b.getFileName()).endsWith(".xml")) {
                    b.saveFile(new File(dir, b.getFileName()));
                    m.setFlag(Flags.Flag.SEEN, true);
                }
            }
        }
        store.close();
    }
}
