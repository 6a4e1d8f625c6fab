package gateway;

import jakarta.activation.DataHandler;
import jakarta.mail.*;
import jakarta.mail.internet.*;
import jakarta.mail.util.ByteArrayDataSource;
import org.eclipse.angus.mail.pop3.POP3Folder;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;

/**
 * One mail account of a gateway session, as the phone user sent it in OS: POP3 to list, read and
 * delete, SMTP to send. Every call opens its own POP3 connection, so the mailbox is seen as it is
 * now. Mails are keyed by their POP3 UID. Only mail servers on this machine (loopback) are used.
 */
final class MailAccount {
    record Row(String key, String from, String subject, String date, int size) {}

    /** The keys of the whole mailbox, newest first, and the rows that were asked for. */
    record Listing(List<String> keys, List<Row> rows) {}

    /** One attachment of a mail; its bytes are only counted. */
    record Attachment(String name, String type, long size) {}

    /** A mail read for display: its text and its attachments. */
    record Content(String text, List<Attachment> attachments) {}

    private interface InboxWork<T> {
        T run(POP3Folder inbox) throws Exception;
    }

    final String email;
    private final String password, popHost, smtpHost;
    private final int popPort, smtpPort;
    private final Session mail;

    /** Throws for a bad port or a host that is not this machine. */
    MailAccount(String email, String password, String popHost, String popPort, String smtpHost,
            String smtpPort) throws Exception {
        this.email = email.trim();
        this.password = password;
        this.popHost = local(popHost);
        this.smtpHost = local(smtpHost);
        this.popPort = port(popPort);
        this.smtpPort = port(smtpPort);
        Properties p = new Properties();
        for (String proto : new String[] {"pop3", "smtp"}) {
            p.put("mail." + proto + ".connectiontimeout", "10000");
            p.put("mail." + proto + ".timeout", "20000");
        }
        p.put("mail.smtp.auth", "true");
        p.put("mail.smtp.localhost", "127.0.0.1");
        mail = Session.getInstance(p);
    }

    private static String local(String host) throws Exception {
        if (!InetAddress.getByName(host == null ? "" : host.trim()).isLoopbackAddress()) {
            throw new IllegalArgumentException("mail server " + host + " is not on this machine");
        }
        return "127.0.0.1";
    }

    private static int port(String s) {
        try {
            int p = Integer.parseInt(s.trim());
            if (p > 0 && p < 65536) {
                return p;
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new IllegalArgumentException("bad port " + s);
    }

    /** A real POP3 login; throws when the server or the password is wrong. */
    void check() throws Exception {
        withInbox(false, inbox -> null);
    }

    private <T> T withInbox(boolean write, InboxWork<T> work) throws Exception {
        Store store = mail.getStore("pop3");
        store.connect(popHost, popPort, email, password);
        try {
            POP3Folder inbox = (POP3Folder) store.getFolder("INBOX");
            inbox.open(write ? Folder.READ_WRITE : Folder.READ_ONLY);
            try {
                return work.run(inbox);
            } finally {
                inbox.close(write); // true expunges the mails marked deleted
            }
        } finally {
            store.close();
        }
    }

    /** All mails newest first, their UIDs fetched in one go (UIDL). */
    private static List<Message> newestFirst(POP3Folder inbox) throws MessagingException {
        Message[] all = inbox.getMessages();
        FetchProfile fp = new FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        inbox.fetch(all, fp);
        List<Message> list = new ArrayList<>(List.of(all));
        Collections.reverse(list);
        return list;
    }

    private static Message find(POP3Folder inbox, String key) throws MessagingException {
        for (Message m : newestFirst(inbox)) {
            if (key.equals(inbox.getUID(m))) {
                return m;
            }
        }
        return null;
    }

    /** Lists the mailbox; pick chooses, from all keys newest first, the keys to make rows for. */
    Listing list(Function<List<String>, List<String>> pick) throws Exception {
        return withInbox(false, inbox -> {
            List<Message> all = newestFirst(inbox);
            List<String> keys = new ArrayList<>();
            for (Message m : all) {
                keys.add(inbox.getUID(m));
            }
            List<Message> chosen = new ArrayList<>();
            for (String key : pick.apply(keys)) {
                chosen.add(all.get(keys.indexOf(key)));
            }
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            inbox.fetch(chosen.toArray(new Message[0]), fp);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            List<Row> rows = new ArrayList<>();
            for (Message m : chosen) {
                Date d = m.getSentDate();
                rows.add(new Row(inbox.getUID(m), sender(m.getFrom()),
                        m.getSubject() == null ? "(no subject)" : m.getSubject(),
                        d == null ? "(no date)" : format.format(d), Math.max(0, m.getSize())));
            }
            return new Listing(keys, rows);
        });
    }

    private static String sender(Address[] from) {
        if (from == null || from.length == 0) {
            return "(unknown sender)";
        }
        if (from[0] instanceof InternetAddress a && a.getPersonal() != null) {
            return a.getPersonal() + " <" + a.getAddress() + ">";
        }
        return from[0] instanceof InternetAddress a ? a.getAddress() : from[0].toString();
    }

    /** Reads one mail; null when no mail has that key. */
    Content read(String key) throws Exception {
        return withInbox(false, inbox -> {
            Message m = find(inbox, key);
            if (m == null) {
                return null;
            }
            StringBuilder plain = new StringBuilder(), html = new StringBuilder();
            List<Attachment> atts = new ArrayList<>();
            walk(m, plain, html, atts);
            String text = plain.length() > 0 ? plain.toString()
                    : html.toString().replaceAll("(?is)<(script|style).*?</\\1>", "")
                            .replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "")
                            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                            .replace("&amp;", "&");
            return new Content(text, atts);
        });
    }

    private static void walk(Part p, StringBuilder plain, StringBuilder html, List<Attachment> atts)
            throws Exception {
        String name = p.getFileName();
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || name != null;
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                walk(mp.getBodyPart(i), plain, html, atts);
            }
        } else if (!attached && p.isMimeType("text/plain") && plain.length() == 0) {
            plain.append(p.getContent());
        } else if (!attached && p.isMimeType("text/html") && html.length() == 0) {
            html.append(p.getContent());
        } else if (attached || !p.isMimeType("text/*")) {
            long size = 0;
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    size += n;
                }
            }
            String type = p.getContentType() == null ? "application/octet-stream"
                    : p.getContentType().split(";")[0].trim().toLowerCase();
            atts.add(new Attachment(name != null ? name : "part" + (atts.size() + 1), type, size));
        }
    }

    /** Deletes one mail on the POP3 server; false when no mail has that key. */
    boolean delete(String key) throws Exception {
        return withInbox(true, inbox -> {
            Message m = find(inbox, key);
            if (m != null) {
                m.setFlag(Flags.Flag.DELETED, true);
            }
            return m != null;
        });
    }

    /** Sends a mail by SMTP from this account; fileName null means no attachment. */
    void send(String to, String cc, String subject, String body, String fileName, byte[] file)
            throws Exception {
        MimeMessage m = new MimeMessage(mail);
        m.setFrom(new InternetAddress(email));
        m.setRecipients(Message.RecipientType.TO, addresses(to));
        if (cc != null && !cc.isBlank()) {
            m.setRecipients(Message.RecipientType.CC, addresses(cc));
        }
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        if (fileName == null) {
            m.setText(body, "UTF-8");
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            MimeBodyPart att = new MimeBodyPart();
            String type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
            att.setDataHandler(new DataHandler(new ByteArrayDataSource(file,
                    type == null ? "application/octet-stream" : type)));
            att.setFileName(fileName);
            att.setDisposition(Part.ATTACHMENT);
            m.setContent(new MimeMultipart(text, att));
        }
        m.saveChanges();
        try (Transport transport = mail.getTransport("smtp")) {
            transport.connect(smtpHost, smtpPort, email, password);
            transport.sendMessage(m, m.getAllRecipients());
        }
    }

    /** The client separates addresses with ';' (ComposeForm); ',' is taken as well. */
    private static InternetAddress[] addresses(String list) throws Exception {
        List<InternetAddress> out = new ArrayList<>();
        for (String a : list.split("[;,]")) {
            if (!a.isBlank()) {
                out.add(new InternetAddress(a.trim(), true));
            }
        }
        if (out.isEmpty()) {
            throw new IllegalArgumentException("no recipient");
        }
        return out.toArray(new InternetAddress[0]);
    }
}
