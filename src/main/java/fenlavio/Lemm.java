/*
 * One lemma of a query with the collection figures the idf formulas read: in how many documents
 * it occurs and how often it occurs in all of them.
 */
package fenlavio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Lemm {
    static String DOC_LEMMS_TABLE = "doc_lemms";

    public int id;
    public int docsCount;
    public int countInCollection;

    public Lemm(int lemmId, Connection conn) throws SQLException {
        id = lemmId;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("SELECT COUNT(DISTINCT doc_num), COUNT(*) FROM "+
                    DOC_LEMMS_TABLE+" WHERE lemm_id=?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            rs.next();
            docsCount = rs.getInt(1);
            countInCollection = rs.getInt(2);
        } finally {
            if (rs != null) { try { rs.close(); } catch (SQLException sqlEx) { rs = null; } }
            if (stmt != null) { try { stmt.close(); } catch (SQLException sqlEx) { stmt = null; } }
        }
    }
}
