/*
 * Loads one query's lemmas from the query table in word order, keeping them with the query id and
 * their count, for building id lists and finding a lemma's position.
 */
package fenlavio;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Query.java
 *
 * This class is used as convinient form to represent query and
 * some additional values for it
 */
public class Query {
    static String QUERIES_TABLE = "queries_morfo";
    
    public int id;
    public Lemm[] lemms;
    public int length;
    
    /**
     * Rows come ordered by pos, and row number minus one is the index, so lemms[k] is the k-th
     * lemma of the query. A database error is thrown to the caller.
     */
    public Query(int queryId, Connection conn) throws SQLException {
        id = queryId;
        
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT lemm_id FROM "+QUERIES_TABLE+
                    " WHERE query_id="+id+" ORDER BY pos");
            rs.last();
            lemms = new Lemm[rs.getRow()];
            length = rs.getRow();

            rs.beforeFirst();
            while (rs.next()) {
                lemms[rs.getRow()-1] = new Lemm(rs.getInt("lemm_id"), conn);
            }
        } finally {
            if (rs != null) { try { rs.close(); } catch (SQLException sqlEx) { rs = null; } }
            if (stmt != null) { try { stmt.close(); } catch (SQLException sqlEx) { stmt = null; } }
        }
    }
    
    /**
     * For lemma ids 5, 7 and 9 this gives "5,7,9"; an empty query gives "".
     */
    public String toStringOfId() {
        StringBuffer result = new StringBuffer();
        // first id is appended without a leading comma
        if (lemms.length > 0) {
            result.append(lemms[0].id);
            for (int i = 1; i < lemms.length; i++) {
                result.append(",");
                result.append(lemms[i].id);
            }
        }
        return result.toString();
    }
    
    /**
     * Gives the index of the first lemma with this id; an id absent from the query also yields 0.
     */
    public int getLemmPos(int lemmId) {
        for (int i = 0; i < lemms.length; i++) {
            if (lemms[i].id == lemmId) return i;
        }
        return 0;
    }
}
