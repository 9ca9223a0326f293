/*
 * AccountDbStandIn: a stand-in for the app's sign-in/licence account database (SQL Server).
 *
 * It holds one table, tbl_tally_application_users (txtUsername, txtPassword, txtSerialNumber,
 * txtExpiryDate nvarchar; numActiveUsers, numMaxAllowed int), with NO rows. Nothing adds rows:
 * there is no INSERT support and no built-in account, key or setting that lets a login pass. The
 * licence check run against it therefore always refuses. The login SELECT finds nothing, and the
 * sign-out and change-of-password UPDATEs affect 0 rows.
 *
 * Start it on its own with:   java stubs/server/standin/AccountDbStandIn.java [port]
 * (default port 1433; it listens on 127.0.0.1 only). In-process: AccountDbStandIn.start(port),
 * then stop(). Plain JDK 17, no dependencies.
 *
 * It speaks just enough of Microsoft's TDS protocol (7.0/7.1, as used by the jTDS 1.3.1 JDBC
 * driver, in the MS-TDS token format):
 *  - PRELOGIN (0x12): answered with version and "encryption not supported".
 *  - LOGIN7 (0x10) with SQL-server authentication: any user name and password is accepted (this is
 *    the database connection, not the licence check). The answer is ENVCHANGE (database,
 *    collation, or charset under TDS 7.0), LOGINACK, ENVCHANGE (packet size) and DONE. Windows
 *    authentication is refused.
 *  - SQL batch (0x01): split into statements. "SELECT @@MAX_PRECISION" (sent by jTDS on connect)
 *    gives one row (38). A SELECT from the table gives its columns (COLMETADATA) and its rows
 *    (none). An UPDATE of the table gives DONE with a row count of 0. INSERT, DELETE, MERGE and
 *    TRUNCATE are refused (error 229), other tables are unknown (error 208), and anything else
 *    (SET ...) gets a plain DONE.
 *  - RPC (0x03): sp_prepare (jTDS's default for PreparedStatement) returns a handle as an output
 *    parameter, plus column metadata for a SELECT. sp_execute runs the prepared SQL (with
 *    "no metadata" honoured). sp_executesql, sp_prepexec, sp_unprepare and jTDS's temporary
 *    procedures (prepareSQL=1) work as well. Server cursors are declined with a cursor error, so
 *    jTDS falls back to a plain result set. Each reply ends with RETURNSTATUS and DONEPROC.
 *  - ATTENTION (0x06): acknowledged with DONE (DONE_ATTN).
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_16LE;

public final class AccountDbStandIn {

    // ------------------------------------------------------------------ the data model

    private static final int NVARCHAR = 0xE7, INTN = 0x26;   // TDS type codes used in results

    /** A column: its name, TDS type, and size in bytes (nvarchar(255) = 510, int = 4). */
    private record Column(String name, int type, int size) {}

    /** A table: its name, columns and rows. */
    private record Table(String name, List<Column> columns, List<Object[]> rows) {}

    /** The account table. Its row list is immutable and empty, so no account can ever exist. */
    private static final Table USERS = new Table("tbl_tally_application_users", List.of(
            new Column("txtUsername", NVARCHAR, 510), new Column("txtPassword", NVARCHAR, 510),
            new Column("txtSerialNumber", NVARCHAR, 510), new Column("txtExpiryDate", NVARCHAR, 510),
            new Column("numActiveUsers", INTN, 4), new Column("numMaxAllowed", INTN, 4)), List.of());

    private static final Map<String, Table> TABLES = Map.of(USERS.name().toLowerCase(Locale.ROOT), USERS);

    // ------------------------------------------------------------------ server lifecycle

    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger spids = new AtomicInteger(50);

    private AccountDbStandIn(ServerSocket server) { this.server = server; }

    /** Binds 127.0.0.1:port, serves each connection on its own daemon thread, and returns at once. */
    public static AccountDbStandIn start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 200);
        AccountDbStandIn db = new AccountDbStandIn(ss);
        daemon("AccountDbStandIn-accept", db::acceptLoop);
        return db;
    }

    /** The port actually bound (useful after start(0)). */
    public int port() { return server.getLocalPort(); }

    /** Closes the listening socket and all open connections. */
    public void stop() {
        quietClose(server);
        for (Socket s : open) quietClose(s);
    }

    public static void main(String[] args) throws Exception {
        AccountDbStandIn db = start(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
        System.out.println("AccountDbStandIn (SQL Server stand-in, table " + USERS.name()
                + " with no rows) listening on 127.0.0.1:" + db.port());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                if (server.isClosed()) { quietClose(s); return; }      // raced with stop()
                s.setTcpNoDelay(true);
                s.setKeepAlive(true);
                Session session = new Session(s, spids.incrementAndGet());
                daemon("AccountDbStandIn-conn-" + s.getPort(), session::run);
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void quietClose(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    // ------------------------------------------------------------------ TDS constants

    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;
    private static final int CMD_SELECT = 0xC1, CMD_UPDATE = 0xC5;
    /** SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, flags 0xD0, version 0, sort id 52 (cp1252). */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    /** Stored-procedure ids that TDS 7.1 clients may send instead of a name (ProcIDSwitch). */
    private static final String[] PROC_IDS = {"", "sp_cursor", "sp_cursoropen", "sp_cursorprepare",
            "sp_cursorexecute", "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch",
            "sp_cursoroption", "sp_cursorclose", "sp_executesql", "sp_prepare", "sp_execute",
            "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};
    private static final Charset CP1252 = Charset.forName("windows-1252");
    /** Request packet types served: SQL batch, RPC, attention, LOGIN7, PRELOGIN. */
    private static final Set<Integer> HANDLED_TYPES = Set.of(0x01, 0x03, 0x06, 0x10, 0x12);
    private static final Set<Integer> BYTE_LENGTH_TYPES =
            Set.of(0x24, 0x25, 0x26, 0x27, 0x2D, 0x2F, 0x37, 0x3F, 0x68, 0x6A, 0x6C, 0x6D, 0x6E, 0x6F);

    // Patterns over a normalised statement (lower case, literals emptied, single spaces).
    private static final String NAME = "([^\\s,()]+)";
    private static final Pattern SELECT_MAX_PRECISION = Pattern.compile("select @@max_precision\\b.*", Pattern.DOTALL);
    private static final Pattern SELECT = Pattern.compile("select .*? from " + NAME + ".*", Pattern.DOTALL);
    private static final Pattern UPDATE = Pattern.compile("update (?:top \\S+ )?" + NAME + " set .*", Pattern.DOTALL);
    private static final Pattern WRITE = Pattern.compile(
            "(insert|delete|merge|truncate) (?:into |from |table )?" + NAME + ".*", Pattern.DOTALL);
    private static final Pattern UNPREPARE = Pattern.compile("exec(?:ute)? sp_unprepare (\\d+).*", Pattern.DOTALL);
    private static final Pattern CREATE_PROC = Pattern.compile("create proc(?:edure)? (#\\S+)(?: .*?)? as (.*)", Pattern.DOTALL);
    private static final Pattern FIRST_WORD = Pattern.compile("\\s*([A-Za-z]+)");
    private static final Set<String> STATEMENT_STARTS = Set.of("select", "update", "insert", "delete",
            "merge", "exec", "execute", "use", "declare", "if", "begin", "commit", "rollback", "create", "drop");

    // ------------------------------------------------------------------ one client connection

    private record Msg(int type, byte[] data) {}
    private record Rpc(String proc, int options, List<Object> params) {}

    private final class Session {
        private final Socket socket;
        private final int spid;
        private final Map<Integer, String> prepared = new HashMap<>();
        private final Map<String, String> procs = new HashMap<>();       // temporary procedures
        private int nextHandle = 1, packetId, packetSize = 4096, tds;   // tds == 0: not logged in
        private boolean tds71;

        Session(Socket socket, int spid) { this.socket = socket; this.spid = spid; }

        void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                boolean keepOpen = true;
                for (Msg m; keepOpen && (m = read(in)) != null; ) {
                    Out o = new Out();
                    if (m.type() == 0x12 && tds == 0) preLogin(o);
                    else if (m.type() == 0x10 && tds == 0) keepOpen = login(new In(m.data()), o);
                    else if (m.type() == 0x01 && tds != 0) batch(new In(m.data()).ucs2(m.data().length / 2), o);
                    else if (m.type() == 0x03 && tds != 0) rpc(new In(m.data()), o);
                    else if (m.type() == 0x06) done(o, DONE, ATTN, 0, 0);
                    else return;                       // request out of order: hang up
                    if (o.size() > 0) send(out, o.toArray());
                }
            } catch (IOException | RuntimeException e) {
                // client went away or sent something unreadable: drop this connection only
            } finally {
                open.remove(socket);
            }
        }

        /** Reads one message (one or more packets up to the end-of-message bit); null at EOF. */
        private Msg read(DataInputStream in) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] h = new byte[8];
            int type;
            do {
                int first = in.read();
                if (first < 0 && data.size() == 0) return null;
                if (first < 0) throw new EOFException();
                h[0] = (byte) first;
                in.readFully(h, 1, 7);
                type = h[0] & 0xFF;
                if (!HANDLED_TYPES.contains(type)) throw new IOException("not a TDS request");
                int len = ((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8;
                if (len < 0 || data.size() + len > (16 << 20)) throw new IOException("bad packet");
                byte[] body = new byte[len];
                in.readFully(body);
                data.write(body);
            } while ((h[1] & 0x01) == 0);
            return new Msg(type, data.toByteArray());
        }

        /** Sends a reply (packet type 4) split into packets of the negotiated size. */
        private void send(OutputStream out, byte[] data) throws IOException {
            int max = packetSize - 8, off = 0;
            do {
                int n = Math.min(max, data.length - off), len = n + 8;
                boolean last = off + n == data.length;
                out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) (len >> 8), (byte) len,
                        (byte) (spid >> 8), (byte) spid, (byte) ++packetId, 0});
                out.write(data, off, n);
                off += n;
            } while (off < data.length);
            out.flush();
        }

        private void preLogin(Out o) {
            // options VERSION(6 bytes) ENCRYPTION(1) INSTOPT(1), offsets and lengths big-endian
            o.u8(0).be16(16).be16(6).u8(1).be16(22).be16(1).u8(2).be16(23).be16(1).u8(0xFF);
            o.u8(8).u8(0).be16(2039).u16(0);          // server version 8.0.2039
            o.u8(2);                                   // ENCRYPT_NOT_SUP: encryption off
            o.u8(0);                                   // instance: default
        }

        /** Answers LOGIN7; returns false if the connection is to be closed after the answer. */
        private boolean login(In r, Out o) {
            int version = r.at(4).u32();
            if (Integer.compareUnsigned(version, 0x70000000) < 0) return false;
            tds71 = Integer.compareUnsigned(version, 0x71000000) >= 0;
            tds = tds71 ? 0x71000001 : 0x07000000;       // LOGINACK spelling of TDS 7.1 rev 1 / 7.0
            int requested = r.at(8).u32();
            boolean windowsAuth = (r.at(25).u8() & 0x80) != 0;
            int dbOff = r.at(68).u16(), dbLen = r.u16();
            String db = dbLen > 0 ? r.at(dbOff).ucs2(dbLen) : "master";
            if (windowsAuth) {
                error(o, 18452, 14, "Login failed. The login is from an untrusted domain and cannot be "
                        + "used with Windows authentication.");
                done(o, DONE, ERROR, 0, 0);
                return false;
            }
            o.token(0xE3, new Out().u8(1).bvarchar(db).bvarchar("master"));           // database
            if (tds71) o.token(0xE3, new Out().u8(7).u8(5).bytes(COLLATION).u8(0));   // collation
            else o.token(0xE3, new Out().u8(3).bvarchar("iso_1").bvarchar(""));        // charset (7.0)
            o.token(0xAD, new Out().u8(1).u8(tds >>> 24).u8(tds >>> 16).u8(tds >>> 8).u8(tds)
                    .bvarchar("Microsoft SQL Server").u8(8).u8(0).be16(2039));           // LOGINACK
            int size = requested >= 512 && requested <= 32767 ? requested : 4096;
            o.token(0xE3, new Out().u8(4).bvarchar("" + size).bvarchar("" + packetSize));
            done(o, DONE, 0, 0, 0);
            packetSize = size;
            return true;
        }

        private void batch(String sql, Out o) {
            List<String> statements = statements(sql);
            if (statements.isEmpty()) done(o, DONE, 0, 0, 0);
            for (int i = 0; i < statements.size(); i++)
                statement(o, statements.get(i), DONE, i < statements.size() - 1, false);
        }

        private void rpc(In r, Out o) {
            List<Rpc> calls = new ArrayList<>();
            try {
                while (r.more()) calls.add(readRpc(r));
            } catch (IllegalArgumentException e) {
                error(o, 8009, 16, "Invalid RPC request: " + e.getMessage());
                done(o, DONE, ERROR, 0, 0);
                return;
            }
            for (int i = 0; i < calls.size(); i++) call(o, calls.get(i), i < calls.size() - 1 ? MORE : 0);
        }

        private Rpc readRpc(In r) {
            int n = r.u16();
            String proc;
            if (n == 0xFFFF) {
                int id = r.u16();
                proc = id > 0 && id < PROC_IDS.length ? PROC_IDS[id] : "#" + id;
            } else {
                proc = r.ucs2(n);
            }
            int options = r.u16();
            List<Object> params = new ArrayList<>();
            while (r.more() && r.peek() != 0x80 && r.peek() != 0xFF) {   // 0x80/0xFF: next RPC
                r.ucs2(r.u8());                                           // parameter name
                r.u8();                                                   // status (by-ref etc.)
                params.add(value(r));
            }
            if (r.more()) r.u8();
            return new Rpc(proc, options, params);
        }

        /** Reads one parameter value: TYPE_INFO then data. Strings and integers are decoded. */
        private Object value(In r) {
            int t = r.u8();
            int fixed = switch (t) {
                case 0x1F -> 0;                              // null type
                case 0x30, 0x32 -> 1;                        // tinyint, bit
                case 0x34 -> 2;                              // smallint
                case 0x38, 0x3A, 0x3B, 0x7A -> 4;            // int, smalldatetime, real, smallmoney
                case 0x3C, 0x3D, 0x3E, 0x7F -> 8;            // money, datetime, float, bigint
                default -> -1;
            };
            if (fixed >= 0) {
                byte[] d = r.bytes(fixed);
                return t == 0x30 || t == 0x32 || t == 0x34 || t == 0x38 || t == 0x7F ? littleEndian(d) : d;
            }
            boolean wide = t == 0xE7 || t == 0xEF || t == 0x63, narrow = t == 0xA7 || t == 0xAF || t == 0x23;
            int len;
            if (t == 0x22 || t == 0x23 || t == 0x63) {                  // image, text, ntext
                r.u32();
                if (tds71 && t != 0x22) r.bytes(5);
                len = r.u32();
                if (len == -1) return null;
            } else if (t == 0xA5 || t == 0xA7 || t == 0xAD || t == 0xAF || t == 0xE7 || t == 0xEF) {
                r.u16();                                                 // big (n)var/char/binary
                if (tds71 && (wide || narrow)) r.bytes(5);
                len = r.u16();
                if (len == 0xFFFF) return null;
            } else if (BYTE_LENGTH_TYPES.contains(t)) {                 // intn, bitn, guid, decimal...
                r.u8();
                if (t == 0x37 || t == 0x3F || t == 0x6A || t == 0x6C) r.bytes(2);   // precision, scale
                len = r.u8();
                if (len == 0) return null;
            } else {
                throw new IllegalArgumentException("unsupported parameter type 0x" + Integer.toHexString(t));
            }
            byte[] d = r.bytes(len);
            if (wide) return new String(d, UTF_16LE);
            if (narrow) return new String(d, CP1252);
            return t == 0x26 || t == 0x68 ? littleEndian(d) : d;
        }

        private void call(Out o, Rpc c, int last) {
            List<Object> p = c.params();
            boolean noMeta = (c.options() & 0x02) != 0;
            try {
                switch (c.proc().toLowerCase(Locale.ROOT)) {
                    case "sp_prepare" -> {            // @handle OUTPUT, @params, @stmt, @options
                        String sql = str(p, 2);
                        if (p.size() > 3 && (num(p, 3) & 1) != 0) describe(o, sql);
                        returnValue(o, prepare(sql));
                    }
                    case "sp_prepexec" -> {           // @handle OUTPUT, @params, @stmt, values...
                        int handle = prepare(str(p, 2));
                        execute(o, str(p, 2), noMeta);
                        returnValue(o, handle);
                    }
                    case "sp_execute" -> {            // @handle, values...
                        String sql = prepared.get(num(p, 0));
                        if (sql == null) throw new SqlError(8179,
                                "Could not find prepared statement with handle " + num(p, 0) + ".");
                        execute(o, sql, noMeta);
                    }
                    case "sp_executesql" -> execute(o, str(p, 0), noMeta);   // @stmt, @params, values...
                    case "sp_unprepare" -> prepared.remove(num(p, 0));
                    default -> {
                        String body = procs.get(c.proc().toLowerCase(Locale.ROOT));
                        if (body != null) execute(o, body, noMeta);
                        else if (c.proc().startsWith("sp_cursor"))   // jTDS then uses a plain result set
                            throw new SqlError(16937, "Server cursors are not supported here; use a default result set.");
                        else throw new SqlError(2812, "Could not find stored procedure '" + c.proc() + "'.");
                    }
                }
            } catch (IllegalArgumentException e) {
                error(o, e instanceof SqlError se ? se.number : 8009, 16, e.getMessage());
                done(o, DONEPROC, ERROR | last, 0, 0);
                return;
            }
            o.u8(0x79).u32(0);                         // RETURNSTATUS 0
            done(o, DONEPROC, last, 0, 0);
        }

        private int prepare(String sql) {
            prepared.put(nextHandle, sql);
            return nextHandle++;
        }

        /** sp_prepare's metadata: the columns of a single SELECT against a known table. */
        private void describe(Out o, String sql) {
            List<String> statements = statements(sql);
            Matcher m;
            if (statements.size() == 1 && (m = SELECT.matcher(statements.get(0))).matches()) {
                Table t = table(m.group(1));
                if (t != null) metadata(o, t.columns(), false);
            }
        }

        private void execute(Out o, String sql, boolean noMeta) {
            for (String s : statements(sql)) statement(o, s, DONEINPROC, true, noMeta);
        }

        /** Runs one normalised statement against the model; ends with a DONE-type token. */
        private void statement(Out o, String s, int doneToken, boolean more, boolean noMeta) {
            int m = more ? MORE : 0;
            Matcher x;
            if (SELECT_MAX_PRECISION.matcher(s).matches()) {
                List<Column> cols = List.of(new Column("", INTN, 1));
                metadata(o, cols, noMeta);
                row(o, cols, new Object[]{38});                         // SQL Server's decimal precision
                done(o, doneToken, m | COUNT, CMD_SELECT, 1);
            } else if ((x = SELECT.matcher(s)).matches()) {
                Table t = table(x.group(1));
                if (t == null) { missing(o, doneToken, m, x.group(1)); return; }
                // The WHERE clause is not evaluated: the table has no rows and nothing can add
                // any, so every filter over it selects nothing.
                metadata(o, t.columns(), noMeta);
                for (Object[] r : t.rows()) row(o, t.columns(), r);
                done(o, doneToken, m | COUNT, CMD_SELECT, t.rows().size());
            } else if ((x = UPDATE.matcher(s)).matches()) {
                Table t = table(x.group(1));
                if (t == null) { missing(o, doneToken, m, x.group(1)); return; }
                done(o, doneToken, m | COUNT, CMD_UPDATE, t.rows().size());   // rows affected: 0
            } else if ((x = WRITE.matcher(s)).matches()) {
                Table t = table(x.group(2));
                if (t == null) { missing(o, doneToken, m, x.group(2)); return; }
                error(o, 229, 14, "The " + x.group(1).toUpperCase(Locale.ROOT)
                        + " permission was denied on the object '" + t.name() + "'.");
                done(o, doneToken, m | ERROR, 0, 0);
            } else {
                if ((x = UNPREPARE.matcher(s)).matches()) prepared.remove(Integer.parseInt(x.group(1)));
                if ((x = CREATE_PROC.matcher(s)).matches()) procs.put(x.group(1), x.group(2));
                done(o, doneToken, m, 0, 0);                             // SET ... and the like
            }
        }

        private void missing(Out o, int doneToken, int more, String name) {
            error(o, 208, 16, "Invalid object name '" + name + "'.");
            done(o, doneToken, more | ERROR, 0, 0);
        }

        /** COLMETADATA; with noMeta the client already has it (count 0xFFFF). */
        private void metadata(Out o, List<Column> cols, boolean noMeta) {
            o.u8(0x81);
            if (noMeta) { o.u16(0xFFFF); return; }
            o.u16(cols.size());
            for (Column c : cols) {
                o.u16(0).u16(0x0001).u8(c.type());                      // user type, flags: nullable
                if (c.type() != NVARCHAR) o.u8(c.size());
                else if (tds71) o.u16(c.size()).bytes(COLLATION);
                else o.u16(c.size());
                o.bvarchar(c.name());
            }
        }

        private void row(Out o, List<Column> cols, Object[] values) {
            o.u8(0xD1);
            for (int i = 0; i < cols.size(); i++) {
                Column c = cols.get(i);
                Object v = values[i];
                if (c.type() == NVARCHAR && v == null) o.u16(0xFFFF);
                else if (c.type() == NVARCHAR) o.u16(2 * v.toString().length()).ucs2(v.toString());
                else if (v == null) o.u8(0);
                else {
                    long n = ((Number) v).longValue();
                    o.u8(c.size());
                    for (int k = 0; k < c.size(); k++) o.u8((int) (n >>> (8 * k)));
                }
            }
        }

        private void returnValue(Out o, int handle) {   // RETURNVALUE: unnamed int output parameter
            o.u8(0xAC).u16(0).bvarchar("").u8(1).u16(0).u16(0).u8(INTN).u8(4).u8(4).u32(handle);
        }
    }

    // ------------------------------------------------------------------ shared helpers

    private static void done(Out o, int token, int status, int cmd, int count) {
        o.u8(token).u16(status).u16(cmd).u32(count);
    }

    private static void error(Out o, int number, int severity, String message) {
        o.token(0xAA, new Out().u32(number).u8(1).u8(severity).u16(message.length()).ucs2(message)
                .bvarchar("AccountDbStandIn").bvarchar("").u16(1));
    }

    private static Table table(String name) {
        String n = name.replace("[", "").replace("]", "").replace("\"", "");
        return TABLES.get(n.substring(n.lastIndexOf('.') + 1));
    }

    /** A server error with its SQL Server message number. */
    @SuppressWarnings("serial")
    private static final class SqlError extends IllegalArgumentException {
        final int number;
        SqlError(int number, String message) { super(message); this.number = number; }
    }

    private static String str(List<Object> p, int i) {
        if (i < p.size() && p.get(i) instanceof String s) return s;
        throw new IllegalArgumentException("parameter " + (i + 1) + " must be a string");
    }

    private static int num(List<Object> p, int i) {
        if (i < p.size() && p.get(i) instanceof Number n) return n.intValue();
        throw new IllegalArgumentException("parameter " + (i + 1) + " must be a number");
    }

    private static long littleEndian(byte[] d) {
        long v = 0;
        for (int i = d.length - 1; i >= 0; i--) v = v << 8 | (d[i] & 0xFF);
        return v;
    }

    /**
     * Splits a batch into statements and normalises each one (lower case, literal contents and
     * comments removed, whitespace collapsed). A statement ends at a top-level ';' or at a line
     * break followed by a statement keyword.
     */
    private static List<String> statements(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0, n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'') {                                            // 'literal' -> ''
                int j = i + 1;
                while (j < n && (sql.charAt(j) != '\'' || (j + 1 < n && sql.charAt(j + 1) == '\'')))
                    j += sql.charAt(j) == '\'' ? 2 : 1;
                cur.append("''");
                i = j;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {    // -- comment
                while (i + 1 < n && sql.charAt(i + 1) != '\n') i++;
                cur.append(' ');
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {    // /* comment */
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
                cur.append(' ');
            } else if (depth == 0 && (c == ';' || (c == '\n' && startsStatement(sql, i + 1)))) {
                flush(cur, out);
            } else {
                if (c == '(') depth++;
                if (c == ')') depth = Math.max(0, depth - 1);
                cur.append(c);
            }
        }
        flush(cur, out);
        return out;
    }

    private static boolean startsStatement(String sql, int from) {
        Matcher m = FIRST_WORD.matcher(sql).region(from, sql.length());
        return m.lookingAt() && STATEMENT_STARTS.contains(m.group(1).toLowerCase(Locale.ROOT));
    }

    private static void flush(StringBuilder cur, List<String> out) {
        String s = cur.toString().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (!s.isEmpty()) out.add(s);
        cur.setLength(0);
    }

    /** Little-endian byte builder for replies. */
    private static final class Out {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out u8(int v) { b.write(v); return this; }
        Out u16(int v) { return u8(v).u8(v >>> 8); }
        Out u32(int v) { return u16(v).u16(v >>> 16); }
        Out be16(int v) { return u8(v >>> 8).u8(v); }
        Out bytes(byte[] d) { b.writeBytes(d); return this; }
        Out ucs2(String s) { return bytes(s.getBytes(UTF_16LE)); }
        Out bvarchar(String s) { return u8(s.length()).ucs2(s); }
        Out token(int token, Out body) { return u8(token).u16(body.size()).bytes(body.toArray()); }
        int size() { return b.size(); }
        byte[] toArray() { return b.toByteArray(); }
    }

    /** Little-endian reader over a request; running off the end is a malformed request. */
    private static final class In {
        private final byte[] d;
        private int p;

        In(byte[] d) { this.d = d; }
        In at(int pos) { p = pos; return this; }
        boolean more() { return p < d.length; }
        int peek() { return d[p] & 0xFF; }
        int u8() { return bytes(1)[0] & 0xFF; }
        int u16() { return u8() | u8() << 8; }
        int u32() { return u16() | u16() << 16; }
        String ucs2(int chars) { return new String(bytes(2 * chars), UTF_16LE); }

        byte[] bytes(int n) {
            if (n < 0 || p + n > d.length) throw new IllegalArgumentException("truncated request");
            byte[] r = Arrays.copyOfRange(d, p, p + n);
            p += n;
            return r;
        }
    }
}
