/*
 * JDBC access for the job tables. Every method goes through prepare, which opens one shared
 * connection from db.url on first use and binds arguments by position. query returns rows as
 * string arrays, row takes the first row or throws, and update returns the first generated key or
 * null. The other public methods are fixed statements built on row and update.
 */
package cl.random.dte;

import cl.random.dte.util.Util;
import java.sql.*;
import java.util.*;

public class Database {

    /**
     * Opened lazily by prepare and then shared by every call; nothing here closes it.
     */
    static Connection con;

    static PreparedStatement prepare(String sql, Object... a) throws Exception {
        if (con == null) con = DriverManager.getConnection(Util.conf().getProperty("db.url"));
        // Keys are requested for every statement so update can return the new ID of an INSERT.
        PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < a.length; i++) ps.setObject(i + 1, a[i]);
        return ps;
    }

    static List<String[]> query(String sql, Object... a) throws Exception {
        List<String[]> l = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, a); ResultSet r = ps.executeQuery()) {
            // All values are read as strings, so numbers come back as text and SQL NULL comes back
            // as null.
            for (int n = r.getMetaData().getColumnCount(); r.next(); ) {
                String[] row = new String[n];
                for (int i = 0; i < n; i++) row[i] = r.getString(i + 1);
                l.add(row);
            }
        }
        return l;
    }

    public static String[] row(String sql, Object... a) throws Exception {
        List<String[]> l = query(sql, a);
        // An empty result throws instead of returning null, so callers can index [0] directly.
        if (l.isEmpty()) throw new SQLException("No encontrado: " + Arrays.toString(a));
        return l.get(0);
    }

    public static String update(String sql, Object... a) throws Exception {
        try (PreparedStatement ps = prepare(sql, a)) {
            ps.executeUpdate();
            ResultSet r = ps.getGeneratedKeys();
            // A statement with no key, such as a plain UPDATE, gives null; saveSetDTE and
            // saveSetDTERec pass the key to Integer.parseInt, so their INSERT must generate one.
            return r.next() ? r.getString(1) : null;
        }
    }

    /**
     * Requests with ESTADO 'P' come first: the lowest ID is marked 'T' and returned as {ID, TIPO,
     * null}. Only when none remain is the oldest REINTENTO with ESTADO '-1' returned, with its ID
     * third, and that row is left unchanged; with neither, all three slots are null.
     */
    public static String[] getNextPeticion() throws Exception {
        List<String[]> l = query("SELECT ID,TIPO,NULL FROM PETICION WHERE ESTADO='P' ORDER BY ID");
        if (l.isEmpty()) {
            l = query("SELECT P.ID,P.TIPO,R.ID FROM REINTENTO R JOIN PETICION P ON P.ID=R.PET WHERE R.ESTADO='-1' ORDER BY R.ID");
        } else {
            update("UPDATE PETICION SET ESTADO='T' WHERE ID=?", l.get(0)[0]);
        }
        return l.isEmpty() ? new String[3] : l.get(0);
    }

    /**
     * Collects the request's non-null header columns, with EMAIL stored under MAIL, plus XML: a
     * Vector with the XML of every row of table whose PET matches, in ID order. A missing request
     * throws from row.
     */
    static Hashtable peticion(String pet, String table) throws Exception {
        String[] k = {"RUTEMI", "RUTENVI", "RUTRECEP", "FRESOL", "NRESOL", "MAIL"};
        String[] r = row("SELECT RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMAIL FROM PETICION WHERE ID=?", pet);
        Hashtable h = new Hashtable();
        for (int i = 0; i < k.length; i++) if (r[i] != null) h.put(k[i], r[i]);
        Vector xml = new Vector();
        for (String[] x : query("SELECT XML FROM " + table + " WHERE PET=? ORDER BY ID", pet)) xml.add(x[0]);
        h.put("XML", xml);
        return h;
    }

    public static Hashtable getPeticion(String pet) throws Exception { return peticion(pet, "DTE"); }

    public static Hashtable getPeticionSobre(String pet) throws Exception { return peticion(pet, "PIEZA"); }

    public static int saveSetDTE(String pet, String xml) throws Exception {
        return Integer.parseInt(update("INSERT INTO FMAESOBE(PET,XML) VALUES(?,?)", pet, xml));
    }

    public static void saveResp(String table, String id, String estado, String glosa, String xml) throws Exception {
        update("UPDATE " + table + " SET ESTADO=?,GLOSA=?,RESP=? WHERE ID=?", estado, glosa, xml, id);
    }

    /**
     * Returns true only when a new REINTENTO row was inserted; a known retry ID just has its
     * ESTADO updated.
     */
    public static boolean saveReintento(String reintento, String pet, String estado) throws Exception {
        if (reintento != null) {
            update("UPDATE REINTENTO SET ESTADO=? WHERE ID=?", estado, reintento);
            return false;
        }
        update("INSERT INTO REINTENTO(PET,ESTADO) VALUES(?,?)", pet, estado);
        return true;
    }

    public static int saveSetDTERec(String estado, String glosa, String file, String xml) throws Exception {
        return Integer.parseInt(update("INSERT INTO SOBREREC(ESTADO,GLOSA,ARCHIVO,XML) VALUES(?,?,?,?)", estado, glosa, file, xml));
    }

    public static void saveDTERec(String sobre, String estado, String glosa, String xml) throws Exception {
        update("INSERT INTO DTEREC(SOBRE,ESTADO,GLOSA,XML) VALUES(?,?,?,?)", sobre, estado, glosa, xml);
    }

    public static String getResp(String id) throws Exception { return row("SELECT RESP FROM SOBREREC WHERE ID=?", id)[0]; }

    public static void saveResp(String id, String xml) throws Exception { update("UPDATE SOBREREC SET RESP=? WHERE ID=?", xml, id); }

    public static String getXml(String rut, String tipo, String id) throws Exception {
        return row("SELECT XML FROM DTE WHERE RUTEMI=? AND TIPO=? AND ID=?", rut, tipo, id)[0];
    }

    public static String[] getDT(String id) throws Exception {
        return row("SELECT ID,XML,RUTEMI,FOLIO,FECHA,ESTADO FROM DTE WHERE ID=?", id);
    }

    public static String getCAFSK(String re, String td, String d) throws Exception {
        return row("SELECT SK FROM CAF WHERE RE=? AND TD=? AND D=?", re, td, d)[0];
    }

    public static void saveDTE(String id, String xml, String barcode, String rutemi, String folio, String fecha, String estado)
            throws Exception {
        update("UPDATE DTE SET XML=?,BARCODE=?,RUTEMI=?,FOLIO=?,FECHA=?,ESTADO=? WHERE ID=?", xml, barcode, rutemi, folio, fecha, estado, id);
    }
}
