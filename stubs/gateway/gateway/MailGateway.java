/*
 * A stand-in for the mail gateway that the MIDlet talks to, for runs and tests on this machine.
 * The real gateway cannot be had; this one speaks the same HTTP conversation (see
 * the client's own parsing code) and does the mail work for real,
 * over POP3 and SMTP, with mail servers on 127.0.0.1 (e.g. GreenMail, see --mail-server).
 *
 * URL layout:  GET  http://<host>/j2me/qauth21    -> writeUTF(session URL), a fresh session
 *              POST http://<host>/j2me/s/<token>  -> every command, LOGIN first; LOGINOK hands
 *                                                    out this same URL as send, attachment and
 *                                                    session URL
 * <host> is the host the client addressed: the X-Online-Host header (gateway mode), else Host.
 */
package gateway;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The HTTP side: sessions, request parsing and reply texts. The mail work is in MailAccount. */
public final class MailGateway {
    /** Separators (ProtocolCommand): line, command field and argument field. */
    static final char L = 25, C = 21, A = 24;
    static final String AUTH_PATH = "/j2me/qauth21", SESSION_PATH = "/j2me/s/";
    static final int LIST_PAGE = 10, BODY_PAGE_CHARS = 400, ATTACHMENT_PAGE = 5, MAX_NEW = 50;
    private static final Set<String> ERROR_REPLIES = Set.of("OSERR", "OFERR", "OMERR", "MRERR",
            "MDERR", "MPERR", "QEPERR", "QMPERR", "POOLQEPERR", "POOLQMPERR", "POOLEERR",
            "Q_NEWERR", "P_NEWERR", "QATTERR", "P_QATTERR", "OAPERR", "DFERR", "RIWERR", "RIZERR");

    /** A mail sent with a file name (MR item 4) that waits for that file (UF/UFD). */
    private static final class Draft {
        final String to, cc, subject, body;
        String fileName;
        long declared = -1;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Draft(List<String> items) {
            to = items.get(0);
            cc = items.get(1);
            subject = items.get(2);
            body = items.get(3);
            fileName = items.get(4).trim();
        }
    }

    private static final class GatewaySession {
        final String token;
        String user;
        MailAccount account;
        final Set<String> known = new HashSet<>();  // keys the client was told about
        final Set<String> opened = new HashSet<>(); // keys read with QMP: shown as read
        final Map<String, MailAccount.Content> cache = new LinkedHashMap<>();
        Draft draft;
        boolean uploadDone;

        GatewaySession(String token) { this.token = token; }
    }

    private final int requestedPort;
    private final Map<String, String> users;
    private final Map<String, GatewaySession> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private volatile long maxUploadBytes = 0;
    private volatile int uploadChunkBytes = 1024;
    private volatile boolean verbose;

    /** port 0 = any free port; users maps gateway user name (the MIDlet login) to password. */
    public MailGateway(int port, Map<String, String> users) {
        this.requestedPort = port;
        this.users = new HashMap<>(users);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mail-gateway");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        sessions.clear();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** LOGINOK value 6, enforced on uploads; 0 = no limit. */
    public void setMaxUploadBytes(long bytes) {
        maxUploadBytes = bytes;
    }

    /** LOGINOK value 8: the chunk size the client cuts uploads into (default 1024). */
    public void setUploadChunkBytes(int bytes) {
        uploadChunkBytes = Math.max(1, bytes);
    }

    /** Logs each request and reply to stderr. */
    public void setVerbose(boolean on) {
        verbose = on;
    }

    // ------------------------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] in = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (host == null || host.isBlank()) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            host = host == null || host.isBlank() ? "127.0.0.1:" + getPort() : host.trim();
            String path = ex.getRequestURI().getPath(), reply;
            if (path.equals(AUTH_PATH)) {
                GatewaySession s = new GatewaySession(newToken());
                sessions.put(s.token, s);
                reply = url(host, s);
            } else if (path.startsWith(SESSION_PATH)) {
                String token = path.substring(SESSION_PATH.length()).split("/")[0];
                reply = command(sessions.get(token), host, in);
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (verbose) {
                System.err.println("gateway: " + path + " -> " + printable(reply));
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            new DataOutputStream(buf).writeUTF(reply);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, buf.size());
            ex.getResponseBody().write(buf.toByteArray());
        }
    }

    private String newToken() {
        return new java.math.BigInteger(128, random).toString(16);
    }

    private static String url(String host, GatewaySession s) {
        return "http://" + host + SESSION_PATH + s.token;
    }

    /** Request body: writeUTF(NAME A session A user [C item]...) + raw bytes for UF/UFD. */
    private String command(GatewaySession s, String host, byte[] in) {
        String text;
        byte[] data;
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(in));
            text = din.readUTF();
            data = din.readAllBytes();
        } catch (IOException e) {
            return reply("PUBERR", "request body is not a writeUTF string");
        }
        String[] cmd = text.split(String.valueOf(C), -1);
        String[] head = cmd[0].split(String.valueOf(A), -1);
        String name = head[0].trim();
        List<String> items = Arrays.asList(cmd).subList(1, cmd.length);
        if (s == null) {
            return reply("EXPIRED", "unknown or ended session, please log in again");
        }
        synchronized (s) {
            if (name.equals("LOGIN")) {
                return login(s, host, head);
            }
            if (s.user == null) {
                return reply("EXPIRED", "not logged in");
            }
            try {
                switch (name) {
                    case "LOGOUT":
                        sessions.remove(s.token);
                        return reply("LOGOUTOK", "logged out " + s.user);
                    case "OS": return openAccount(s, items);
                    case "QEP": return listPage(s, items);
                    case "Q_NEW": return listNew(s);
                    case "QMP": return readPage(s, items);
                    case "QATT": return attachmentPage(s, items);
                    case "MD": return delete(s, items);
                    case "MR": return send(s, items);
                    case "UF":
                    case "UFD": return upload(s, name, items, data);
                    case "CUF":
                        boolean had = s.draft != null;
                        s.draft = null;
                        return reply("CUF", had ? "upload dropped, mail not sent"
                                : "nothing to drop");
                    default:
                        return reply(ERROR_REPLIES.contains(name + "ERR") ? name + "ERR" : "PUBERR",
                                name + " is not served by this stand-in");
                }
            } catch (Exception e) {
                String why = e.getMessage() != null ? e.getMessage() : e.toString();
                if (name.startsWith("UF")) {
                    s.draft = null;
                    return reply("UFERR", why);
                }
                return reply(ERROR_REPLIES.contains(name + "ERR") ? name + "ERR" : "PUBERR", why);
            }
        }
    }

    // -------------------------------------------------------------------------------- commands

    /** LOGIN A user A password A ... (MailCommand case 1): LOGINOK A msg A progress C values. */
    private String login(GatewaySession s, String host, String[] head) {
        String user = head.length > 1 ? head[1] : "", password = head.length > 2 ? head[2] : "";
        if (!password.equals(users.get(user))) {
            sessions.remove(s.token);
            return reply("LOGINFAIL", "wrong user name or password");
        }
        s.user = user;
        String url = url(host, s);
        // 0 send URL, 1 lastError, 2 attachment URL, 3 authType, 4 user, 5 cookie, 6 max upload,
        // 7 max download, 8 upload chunk, 9 download chunk, 10 session URL
        String[] values = {url, "", url, "1", user, s.token, Long.toString(maxUploadBytes), "0",
                Integer.toString(uploadChunkBytes), "1024", url};
        StringBuilder sb = new StringBuilder("LOGINOK" + A + "welcome " + field(user) + A
                + "logged in");
        for (String v : values) {
            sb.append(C).append(field(v));
        }
        return sb.toString();
    }

    /** OS C email C password C POP host C POP port C SMTP host C SMTP port. */
    private String openAccount(GatewaySession s, List<String> items) {
        if (items.size() < 6) {
            return reply("OSERR", "OS needs 6 items, got " + items.size());
        }
        try {
            MailAccount account = new MailAccount(items.get(0), items.get(1), items.get(2),
                    items.get(3), items.get(4), items.get(5));
            account.check();
            s.account = account;
            s.known.clear();
            s.opened.clear();
            s.cache.clear();
            s.draft = null;
            return reply("OFOK", "mailbox of " + account.email + " opened");
        } catch (Exception e) {
            return reply("OSERR", "cannot open mailbox: " + e.getMessage());
        }
    }

    private static MailAccount account(GatewaySession s) {
        if (s.account == null) {
            throw new IllegalStateException("no mail account opened (OS)");
        }
        return s.account;
    }

    private static int number(List<String> items, int i, int dflt) {
        try {
            return Integer.parseInt(items.get(i).trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static int pages(int count, int pageSize) { return (count + pageSize - 1) / pageSize; }

    /** QEP C folder C page: QEPOK A msg A page A pages A total A pageSize A 0, then L rows. */
    private String listPage(GatewaySession s, List<String> items) throws Exception {
        String folder = items.isEmpty() ? "" : items.get(0).trim();
        if (!folder.isEmpty() && !folder.equalsIgnoreCase("INBOX")) {
            return reply("QEPERR", "POP3 has no folder " + folder);
        }
        int page = Math.max(1, number(items, 1, 1));
        MailAccount.Listing l = account(s).list(keys -> keys.subList(Math.min(keys.size(),
                (page - 1) * LIST_PAGE), Math.min(keys.size(), page * LIST_PAGE)));
        s.known.addAll(l.keys()); // the counts tell the client of every mail, not only this page
        int total = l.keys().size();
        StringBuilder sb = new StringBuilder("QEPOK" + A + "page " + page + A + page + A
                + Math.max(1, pages(total, LIST_PAGE)) + A + total + A + LIST_PAGE + A + 0);
        rows(s, sb, l.rows());
        return sb.toString();
    }

    /**
     * Q_NEW C -999: the mails the client was not told about before. ResponseParser.loadMessages
     * adds the row count to loadCount and count/pageSize to pageCount, so the header carries the
     * counts without the new mails.
     */
    private String listNew(GatewaySession s) throws Exception {
        MailAccount.Listing l = account(s).list(keys ->
                keys.stream().filter(k -> !s.known.contains(k)).limit(MAX_NEW).toList());
        l.rows().forEach(r -> s.known.add(r.key()));
        int n = l.rows().size(), known = (int) l.keys().stream().filter(s.known::contains).count();
        StringBuilder sb = new StringBuilder("NEWM" + A + n + " new" + A + 0 + A
                + Math.max(0, pages(known, LIST_PAGE) - n / LIST_PAGE) + A + (known - n) + A
                + LIST_PAGE + A + 0);
        rows(s, sb, l.rows());
        return sb.toString();
    }

    /** L x A INBOX A key C unread C sender C subject C date C size C flags. */
    private static void rows(GatewaySession s, StringBuilder sb, List<MailAccount.Row> rows) {
        for (MailAccount.Row r : rows) {
            sb.append(L).append("x").append(A).append("INBOX").append(A).append(field(r.key()))
                    .append(C).append(s.opened.contains(r.key()) ? "0" : "1")
                    .append(C).append(field(cut(r.from(), 80)))
                    .append(C).append(field(cut(r.subject(), 120)))
                    .append(C).append(field(r.date()))
                    .append(C).append(r.size())
                    .append(C).append("-1"); // POP3 keeps no flags; the client hides "-1"
        }
    }

    private static MailAccount.Content content(GatewaySession s, String key) throws Exception {
        MailAccount.Content c = s.cache.get(key);
        if (c == null && !key.isEmpty() && (c = account(s).read(key)) != null) {
            if (s.cache.size() >= 4) {
                s.cache.remove(s.cache.keySet().iterator().next());
            }
            s.cache.put(key, c);
        }
        return c;
    }

    /** Body text as the canvas wants it: paragraphs split by '\r', no other control chars. */
    private static List<String> bodyPages(String text) {
        String t = text.replace("\r\n", "\r").replace('\n', '\r').replace('\t', ' ')
                .replaceAll("[\\x00-\\x0c\\x0e-\\x1f]", "").trim();
        t = t.isEmpty() ? "(no text)" : t;
        List<String> out = new ArrayList<>();
        int size = BODY_PAGE_CHARS;
        while (t.length() > size) {
            int cut = t.lastIndexOf('\r', size);
            cut = cut >= size * 3 / 4 ? cut : t.lastIndexOf(' ', size);
            cut = cut >= size * 3 / 4 ? cut + 1 : size;
            out.add(t.substring(0, cut));
            t = t.substring(cut);
        }
        out.add(t);
        return out;
    }

    /**
     * QMP C key C page: QMPOK A msg A page A pages A 1 A 0 A 0 A attPages A attPageSize A
     * attCount, L the page's text, and L the entries of attachment page 1 when there are any.
     */
    private String readPage(GatewaySession s, List<String> items) throws Exception {
        String key = items.isEmpty() ? "" : items.get(0).trim();
        MailAccount.Content c = content(s, key);
        if (c == null) {
            return reply("QMPERR", "no mail " + key);
        }
        List<String> pages = bodyPages(c.text());
        int page = number(items, 1, 1), n = c.attachments().size();
        if (page < 1 || page > pages.size()) {
            return reply("QMPERR", "no page " + page + " (1-" + pages.size() + ")");
        }
        s.opened.add(key);
        StringBuilder sb = new StringBuilder("QMPOK" + A + "page " + page + A + page + A
                + pages.size() + A + 1 + A + 0 + A + 0 + A + pages(n, ATTACHMENT_PAGE) + A
                + ATTACHMENT_PAGE + A + n);
        sb.append(L).append(pages.get(page - 1));
        if (n > 0) {
            entries(sb.append(L), c.attachments().subList(0, Math.min(n, ATTACHMENT_PAGE)));
        }
        return sb.toString();
    }

    /** Entries joined by C: name A - A host A size A 1 A 1 A text (ResponseParser.parseEntries). */
    private static void entries(StringBuilder sb, List<MailAccount.Attachment> atts) {
        String sep = "";
        for (MailAccount.Attachment a : atts) {
            String name = field(cut(a.name(), 80));
            sb.append(sep).append(name).append(A).append("-").append(A).append(name).append(A)
                    .append(a.size()).append(A).append(1).append(A).append(1).append(A)
                    .append(name).append(" (").append(a.size()).append(" bytes, ")
                    .append(field(a.type())).append(")");
            sep = String.valueOf(C);
        }
    }

    /**
     * QATT C user id C folder C host C page: the mail key is whichever of the first three items
     * names a mail (MailboxScreen passes it as the user id). QATTOK A msg A page A pages A
     * pageSize A total A key, L entries; the client keeps field 6 as its folder.
     */
    private String attachmentPage(GatewaySession s, List<String> items) throws Exception {
        String key = null;
        MailAccount.Content c = null;
        for (int i = 0; i < Math.min(3, items.size()) && c == null; i++) {
            c = content(s, key = items.get(i).trim());
        }
        if (c == null) {
            return reply("QATTERR", "no mail named in the request");
        }
        int n = c.attachments().size(), page = Math.max(1, number(items, 3, 1));
        StringBuilder sb = new StringBuilder("QATTOK" + A + n + " attachments" + A + page + A
                + pages(n, ATTACHMENT_PAGE) + A + ATTACHMENT_PAGE + A + n + A + field(key));
        int from = (page - 1) * ATTACHMENT_PAGE;
        if (from < n) {
            entries(sb.append(L),
                    c.attachments().subList(from, Math.min(n, from + ATTACHMENT_PAGE)));
        }
        return sb.toString();
    }

    /** MD C key: deletes the mail on the POP3 server. */
    private String delete(GatewaySession s, List<String> items) throws Exception {
        String key = items.isEmpty() ? "" : items.get(0).trim();
        if (key.isEmpty() || !account(s).delete(key)) {
            return reply("MDERR", "no mail " + key);
        }
        s.known.remove(key);
        s.opened.remove(key);
        s.cache.remove(key);
        return reply("MDOK", "mail deleted");
    }

    /** MR C to C cc C subject C body [C file name]: with a file name the mail waits for it. */
    private String send(GatewaySession s, List<String> items) throws Exception {
        if (items.size() < 4) {
            return reply("MRERR", "MR needs to, cc, subject and body");
        }
        MailAccount account = account(s);
        if (items.size() > 4 && !items.get(4).isBlank()) {
            s.draft = new Draft(items);
            s.uploadDone = false;
            return reply("MROK", "mail waits for the upload of " + s.draft.fileName);
        }
        account.send(items.get(0), items.get(1), items.get(2), items.get(3), null, null);
        return reply("MROK", "mail sent");
    }

    /**
     * UF C file name C total size C chunk length + bytes, then UFD C chunk length + bytes, and
     * UFD C -1 as terminator. MailUploader.close sends the terminator only when the last chunk
     * filled the chunk size, so a shorter chunk, or reaching the declared total, also ends it.
     */
    private String upload(GatewaySession s, String name, List<String> items, byte[] data)
            throws Exception {
        Draft d = s.draft;
        boolean terminator = name.equals("UFD") && number(items, 0, 0) == -1;
        if (d == null) {
            return terminator && s.uploadDone ? reply("CUF", "upload already complete, mail sent")
                    : reply("UFERR", "no mail waits for an upload (MR with a file name first)");
        }
        if (terminator) {
            return finish(s, d);
        }
        int lenItem = 0;
        if (name.equals("UF")) {
            if (items.size() < 3) {
                throw new IllegalArgumentException("UF needs file name, size and chunk length");
            }
            d.fileName = items.get(0).isBlank() ? d.fileName : items.get(0).trim();
            d.bytes.reset();
            d.declared = Math.max(-1, number(items, 1, -1));
            if (maxUploadBytes > 0 && d.declared > maxUploadBytes) {
                throw new IllegalArgumentException("file of " + d.declared
                        + " bytes is over the limit of " + maxUploadBytes);
            }
            lenItem = 2;
        }
        int len = number(items, lenItem, -2);
        if (len != data.length) {
            throw new IllegalArgumentException("chunk length " + (items.size() > lenItem
                    ? items.get(lenItem) : "missing") + " but " + data.length + " bytes came");
        }
        d.bytes.write(data);
        long got = d.bytes.size();
        if (maxUploadBytes > 0 && got > maxUploadBytes) {
            throw new IllegalArgumentException("upload is over the limit of " + maxUploadBytes);
        }
        if (d.declared >= 0 && got > d.declared) {
            throw new IllegalArgumentException("got " + got + " bytes, more than " + d.declared);
        }
        if (len >= uploadChunkBytes && got != d.declared) {
            return reply("UFD", "got " + got + (d.declared >= 0 ? " of " + d.declared : "")
                    + " bytes");
        }
        if (d.declared >= 0 && got < d.declared) {
            throw new IllegalArgumentException("upload ended at " + got + " of " + d.declared);
        }
        return finish(s, d);
    }

    private String finish(GatewaySession s, Draft d) throws Exception {
        s.draft = null;
        byte[] file = d.bytes.toByteArray();
        account(s).send(d.to, d.cc, d.subject, d.body, d.fileName, file);
        s.uploadDone = true;
        return reply("CUF", "mail sent with " + d.fileName + " (" + file.length + " bytes)");
    }

    // ----------------------------------------------------------------------------------- texts

    /** NAME A message; the message is never empty, as the client always reads field 1. */
    static String reply(String name, String message) {
        String m = field(message).trim();
        return name + A + (m.isEmpty() ? "-" : m);
    }

    /** One field: no separators, line breaks or other control characters. */
    static String field(String s) {
        return s == null ? "" : s.replaceAll("[\\r\\n\\t]+", " ").replaceAll("[\\x00-\\x1f]", "");
    }

    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 3) + "...";
    }

    private static String printable(String s) {
        return cut(s.replace(L, '|').replace(C, '^').replace(A, '~').replace('\r', '/'), 300);
    }

    // ------------------------------------------------------------------------------------ main

    /**
     * --port N (default 8800), --users FILE (default stubs/gateway/users.properties, lines
     * name=password), --mail-server (also run GreenMail: SMTP 3025, POP3 3110 on 127.0.0.1),
     * --mailbox user@localhost:password (repeatable; GreenMail users), --max-upload N, --chunk N.
     */
    public static void main(String[] args) throws Exception {
        int port = 8800, chunk = 1024;
        long maxUpload = 0;
        String usersFile = "stubs/gateway/users.properties";
        boolean mailServer = false;
        List<String> mailboxes = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mail-server")) {
                mailServer = true;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + args[i]);
            }
            String v = args[++i];
            switch (args[i - 1]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--users" -> usersFile = v;
                case "--mailbox" -> mailboxes.add(v);
                case "--max-upload" -> maxUpload = Long.parseLong(v);
                case "--chunk" -> chunk = Integer.parseInt(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i - 1]);
            }
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(usersFile)) {
            p.load(in);
        }
        Map<String, String> users = new HashMap<>();
        p.stringPropertyNames().forEach(n -> users.put(n, p.getProperty(n)));
        if (mailServer) {
            GreenMail mail = new GreenMail(new ServerSetup[] {
                    new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                    new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
            mail.start();
            for (String m : mailboxes) {
                int colon = m.indexOf(':');
                if (colon < 1) {
                    throw new IllegalArgumentException("--mailbox wants user@localhost:password");
                }
                mail.setUser(m.substring(0, colon), m.substring(colon + 1));
            }
            Runtime.getRuntime().addShutdownHook(new Thread(mail::stop));
            System.err.println("gateway: GreenMail on 127.0.0.1, SMTP 3025, POP3 3110, mailboxes "
                    + mailboxes.stream().map(m -> m.substring(0, m.indexOf(':'))).toList());
        }
        MailGateway gateway = new MailGateway(port, users);
        gateway.setMaxUploadBytes(maxUpload);
        gateway.setUploadChunkBytes(chunk);
        gateway.setVerbose(true);
        gateway.start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop));
        System.err.println("gateway: http://127.0.0.1:" + gateway.getPort() + AUTH_PATH
                + " for users " + users.keySet());
    }
}
