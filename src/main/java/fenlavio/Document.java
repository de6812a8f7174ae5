/*
 * One row of the docs table: the document's id, its number (doc_num, from 1 with no gaps) and the
 * lengths the tf formulas read. The static members count the documents and load them all.
 */
package fenlavio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Document {
    static String DOCS_TABLE = "docs";
    /**
     * An int, so the helpers' DOCS_COUNT / docsCount divides as integers.
     */
    public static int DOCS_COUNT = 0;
    static int DOCS_PER_CYCLE = 10000;

    public int id;
    public int num;
    public int lem_length;
    public int distinct_lem_count;

    public static void setDocsPerCycle(int docsPerCycle) {
        DOCS_PER_CYCLE = docsPerCycle;
    }

    public static void setDocsCount(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("SELECT COUNT(*) FROM "+DOCS_TABLE);
            rs = stmt.executeQuery();
            rs.next();
            DOCS_COUNT = rs.getInt(1);
        } catch (Exception ex) {
            System.out.println("Exception: "+ex.getMessage());
        } finally {
            if (rs != null) { try { rs.close(); } catch (SQLException sqlEx) { rs = null; } }
            if (stmt != null) { try { stmt.close(); } catch (SQLException sqlEx) { stmt = null; } }
        }
    }

    /**
     * Reads DOCS_PER_CYCLE rows at a time in doc_num order and puts each at index doc_num - 1.
     */
    public static void fetchAllDocuments(Document[] documents, Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("SELECT doc_id, doc_num, lem_length, distinct_lem_count FROM "+
                    DOCS_TABLE+" ORDER BY doc_num LIMIT ?, ?");
            for (int offset = 0; offset < documents.length; offset += DOCS_PER_CYCLE) {
                stmt.setInt(1, offset);
                stmt.setInt(2, DOCS_PER_CYCLE);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    Document doc = new Document();
                    doc.id = rs.getInt("doc_id");
                    doc.num = rs.getInt("doc_num");
                    doc.lem_length = rs.getInt("lem_length");
                    doc.distinct_lem_count = rs.getInt("distinct_lem_count");
                    documents[doc.num - 1] = doc;
                }
                rs.close();
            }
        } catch (Exception ex) {
            System.out.println("Exception: "+ex.getMessage());
        } finally {
            if (rs != null) { try { rs.close(); } catch (SQLException sqlEx) { rs = null; } }
            if (stmt != null) { try { stmt.close(); } catch (SQLException sqlEx) { stmt = null; } }
        }
    }
}
