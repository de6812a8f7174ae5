/*
 * Builds a small MySQL database from the project schema and a few rows, then runs Calculate.main
 * with command-line flags and checks two things for each weighting class: the rank stored for each
 * of the eight documents and the order in which temp_unload.xml lists them. Output is captured by
 * swapping System.out. The static settings of Calculate and Document are reset before each run
 * because they outlive a single call. The two exit-code tests start a separate JVM instead.
 */
package fenlavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs Calculate.main as a user would on the fixture database fenlavio_test. Query 1 (2004) has
 * lemmas A=1, B=2; query 2 (2003) has X=5, Y=6, Z=7; 9 and 10 are fillers; eight documents.
 * Tests with @Order(1) fill the tables that the mashups and --only-evaluate read.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalculateTest {
    static final String DB = "fenlavio_test";
    /**
     * createFixture writes this file and removeJudgements deletes it; the folder relevant_matrixes
     * must already exist, since Files.writeString creates no folders.
     */
    static final Path JUDGEMENTS = Path.of("relevant_matrixes", DB + "-2004-or.xml");
    /**
     * Docs 2 and 4 share TFIDFNIVC_2 because each holds A and B once, with lem_length 5 and four
     * distinct lemmas. The mashup tests reuse these values.
     */
    static final double TFIDFNIVC_1 = 1.5172736, TFIDFNIVC_2 = 1.5154057, TFIDFNIVC_3 = 1.5903536;
    static final double PAIR_IDF_SUM_NORMED = 0.9327186;
    static Connection conn;

    @BeforeAll
    static void createFixture() throws Exception {
        // The URL names no database; the USE below selects one for this connection, and later
        // queries still qualify tables with DB.
        conn = DriverManager.getConnection("jdbc:mysql://localhost/?user=root&password=root");
        Statement st = conn.createStatement();
        // Dropping first means each run starts from the same fixture, whatever an earlier failed
        // run left.
        st.execute("DROP DATABASE IF EXISTS " + DB);
        st.execute("CREATE DATABASE " + DB);
        st.execute("USE " + DB);
        // The (?m) flag makes ^ and $ match at each line, so whole "--" comment lines are removed
        // before the split on ";" and a semicolon inside a comment cannot cut a statement in two.
        String schema = Files.readString(Path.of("src/main/sql/schema.sql")).replaceAll("(?m)^--.*$", "");
        for (String sql : schema.split(";")) {
            // The text after the last ";" is blank and is skipped.
            if (!sql.isBlank()) st.execute(sql);
        }
        st.execute("INSERT INTO checked_queries VALUES (1,2004),(2,2003)");
        // Rows read as (query, lemma, position in query), so X and Z stand two apart in query 2.
        st.execute("INSERT INTO queries_morfo VALUES (1,1,1),(1,2,2),(2,5,1),(2,6,2),(2,7,3)");
        // lem_length and distinct_lem_count agree with the doc_lemms rows below: for example, doc
        // 2 has five rows over lemmas 1, 9, 10 and 2, which gives length 5 and four distinct.
        st.execute("INSERT INTO docs VALUES (11,1,'http://doc1/',3,3),(12,2,'http://doc2/',5,4),"
            + "(13,3,'http://doc3/',4,3),(14,4,'http://doc4/',5,4),(15,5,'http://doc5/',2,2),"
            + "(16,6,'http://doc6/',1,1),(17,7,'http://doc7/',1,1),(18,8,'http://doc8/',1,1)");
        // Rows read as (doc_num, lemma, position): doc 1 has A at 1 and B at 2, doc 2 has A at 1
        // and B at 4, doc 3 has A at 1 and 3 and B at 4, and doc 4 has B at 1 and A at 5. Docs 5
        // to 8 hold no lemma of query 1, so their ranks for it are expected to be 0.
        st.execute("INSERT INTO doc_lemms VALUES (1,1,1),(1,2,2),(1,9,3),(2,1,1),(2,9,2),(2,10,3),(2,2,4),"
            + "(2,9,5),(3,1,1),(3,9,2),(3,1,3),(3,2,4),(4,2,1),(4,9,2),(4,10,3),(4,9,4),(4,1,5),"
            + "(5,5,1),(5,7,2),(6,6,1),(7,9,1),(8,9,1)");
        st.close();
        // Task arw1 is query 1: docs 2, 3 and 4 are relevant and doc 1 is not. The figures in
        // evaluationReport depend on exactly this set.
        Files.writeString(JUDGEMENTS, "<judgements><task taskID=\"arw1\"><doc relevant=\"yes\">http://doc2/</doc>"
            + "<doc relevant=\"yes\">http://doc3/</doc><doc relevant=\"yes\">http://doc4/</doc>"
            + "<doc relevant=\"no\">http://doc1/</doc></task></judgements>");
    }

    @AfterAll
    static void removeJudgements() throws Exception {
        Files.deleteIfExists(JUDGEMENTS);
        conn.close();
    }

    /** Runs Calculate.main with fresh settings and returns what it printed. */
    static String run(String... args) {
        // A flag given in one test would otherwise carry over into the next; -d is always added
        // from DB below.
        Calculate.DATABASE_NAME = "";
        Calculate.MYSQL_PASSWORD = "root";
        Calculate.YEAR = "2004";
        Calculate.CLASS_NAME = "";
        Calculate.ONLY_EVALUATE = false;
        // Resets the batch size, which a run with -c may have changed.
        Document.setDocsPerCycle(10000);
        List<String> all = new ArrayList<>(List.of("-d", DB));
        all.addAll(List.of(args));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends each println to the buffer at once. The finally restores the console
        // even when main throws, so one failing test does not silence the rest.
        System.setOut(new PrintStream(buffer, true));
        try {
            Calculate.main(all.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    static double[] ranks(String table, int queryId) throws Exception {
        // One slot for each fixture document; a document with no row for the query keeps 0, which
        // check treats as unranked.
        double[] ranks = new double[8];
        try (PreparedStatement st = conn.prepareStatement("SELECT doc_num, rank FROM " + DB + "." + table + " WHERE query_id = ?")) {
            st.setInt(1, queryId);
            ResultSet rs = st.executeQuery();
            while (rs.next()) ranks[rs.getInt(1) - 1] = rs.getDouble(2);
        }
        return ranks;
    }

    /**
     * Checks the ranks stored for the query against the expected ones (0 for no row), and that
     * temp_unload.xml lists every ranked document of the query, highest rank first.
     */
    static void check(String table, int queryId, double... expected) throws Exception {
        double[] ranks = ranks(table, queryId);
        for (int i = 0; i < expected.length; i++) {
            // The tolerance is 1e-5 absolute for ranks up to 1 and relative above that, for
            // example 5e-5 for an expected rank of 5.
            assertEquals(expected[i], ranks[i], 1e-5 * Math.max(1, expected[i]), table + " doc " + (i + 1));
        }
        String xml = Files.readString(Path.of("temp_unload.xml"));
        // The non-greedy .*? with DOTALL takes only this query's list, even across line breaks and
        // when other lists follow.
        Matcher list = Pattern.compile("<doclist taskID=\"arw" + queryId + "\">(.*?)</doclist>", Pattern.DOTALL).matcher(xml);
        assertTrue(list.find(), xml);
        Matcher doc = Pattern.compile("<docID>http://doc(\\d)/</docID>").matcher(list.group(1));
        double previous = Double.MAX_VALUE;
        int listed = 0;
        while (doc.find()) {
            // Order is judged against the expected ranks, not the stored ones, so tied docs such
            // as 2 and 4 may appear either way round. Any listed document expected at 0 fails.
            double rank = expected[Integer.parseInt(doc.group(1)) - 1];
            assertTrue(rank > 0 && rank <= previous, xml);
            previous = rank;
            listed++;
        }
        // Together with the loop, this requires the list to hold exactly the documents with a
        // positive expected rank.
        assertEquals(java.util.Arrays.stream(expected).filter(r -> r > 0).count(), listed, xml);
    }

    @Test
    @Order(1)
    void tfIdfYWithFewerDocsPerCycleThanDocuments() throws Exception {
        String out = run("-w", "fenlavio.wf.TfIdfY", "-c", "3");
        assertTrue(out.contains("Initializing 8 documents"), out);
        // Doc 3 ranks highest as the only document where A occurs twice; docs 2 and 4 tie.
        check("weights_TfIdfY", 1, 0.2456883, 0.2449913, 0.2813755, 0.2449913, 0, 0, 0, 0);
    }

    @Test
    @Order(1)
    void tfIdfNivc() throws Exception {
        run("-w", "fenlavio.wf.TfIdfNivc");
        check("weights_TfIdfNivc", 1, TFIDFNIVC_1, TFIDFNIVC_2, TFIDFNIVC_3, TFIDFNIVC_2, 0, 0, 0, 0);
    }

    /** In doc 3 lemma A recurs at 3 before B at 4, so the window starts at the later A. */
    @Test
    @Order(1)
    void minWindowMovesLeftEdgeWhenLemmaRecurs() throws Exception {
        run("-w", "fenlavio.wf.MinWindow");
        // Each window runs inclusively from the first to the last needed position: doc 1 spans 1
        // to 2 (2), doc 2 spans 1 to 4 (4), doc 3 spans 3 to 4 (2) and doc 4 spans 1 to 5 (5).
        check("weights_MinWindow", 1, 2, 4, 2, 5, 0, 0, 0, 0);
    }

    @Test
    @Order(1)
    void pairIdfSumNormed() throws Exception {
        run("-w", "fenlavio.wf.PairIdfSumNormed", "-pdiq", "1");
        double p = PAIR_IDF_SUM_NORMED;
        // Doc 4 is expected at 0, as in pairCount, where A and B lie 4 apart.
        check("weights_PairIdfSumNormed_1_3", 1, p, p, p, 0, 0, 0, 0, 0);
    }

    /** A and B lie 3 apart in doc 2 and 4 apart in doc 4: only the first is a pair at -pdid 3. */
    @Test
    void pairCountAtEdgeOfDocumentDistance() throws Exception {
        run("-w", "fenlavio.wf.PairCount", "-pdiq", "1", "-pdid", "3");
        check("weightsPairCount_1_3", 1, 1, 1, 1, 0, 0, 0, 0, 0);
    }

    @Test
    void pairIdfP() throws Exception {
        run("-w", "fenlavio.wf.PairIdfP", "-pdiq", "1");
        double p = 0.7173292;
        check("weightsPairIdfP_1_3", 1, p, p, p, 0, 0, 0, 0, 0);
    }

    @Test
    void pairIdfSum() throws Exception {
        run("-w", "fenlavio.wf.PairIdfSum", "-pdiq", "1");
        double p = 1.3862944;
        check("weightsPairIdfSum_1_3", 1, p, p, p, 0, 0, 0, 0, 0);
    }

    @Test
    void pairIdfMult() throws Exception {
        run("-w", "fenlavio.wf.PairIdfMult", "-pdiq", "1");
        double p = 0.4804530;
        check("PairIdfMult_1_3_weights", 1, p, p, p, 0, 0, 0, 0, 0);
    }

    /**
     * With PairY's own distances of 2 and no -pdiq: A, B stand in order side by side in docs 1
     * and 3 but 3 and 4 apart in docs 2 and 4; X and Z, two apart in the query, are neighbours in
     * doc 5.
     */
    @Test
    void pairY() throws Exception {
        run("-w", "fenlavio.wf.PairY", "-y", "2003,2004");
        check("weights_PairY", 1, 0.3586646, 0, 0.3586646, 0, 0, 0, 0, 0);
        check("weights_PairY", 2, 0, 0, 0, 0, 0.1097791, 0, 0, 0);
    }

    /** Doc 5 lacks one of the three lemmas, doc 6, the last one, lacks two. */
    @Test
    void allWordsYPenalisesMissingLemmas() throws Exception {
        run("-w", "fenlavio.wf.AllWordsY", "-y", "2003");
        // Docs 1 to 4, 7 and 8 hold none of X, Y or Z, so they stay at 0.
        check("weights_AllWordsY", 2, 0, 0, 0, 0, 0.06, 0.0009, 0, 0);
    }

    @Test
    void distinctLemmCountOverTwoYears() throws Exception {
        String out = run("-w", "fenlavio.wf.DistinctLemmCount", "-y", "2003,2004");
        // Each of the two years selects one query from checked_queries.
        assertTrue(out.contains("Initializing 2 queries"), out);
        check("weights_DistinctLemmCount", 1, 2, 2, 2, 2, 0, 0, 0, 0);
        // Doc 5 holds X and Z, two distinct lemmas, and doc 6 holds only Y.
        check("weights_DistinctLemmCount", 2, 0, 0, 0, 0, 2, 1, 0, 0);
    }

    /** near = 1 / ln(window + 4 - 2): 1/ln 4, 1/ln 6, 1/ln 4, 1/ln 7. */
    @Test
    void mashupThree() throws Exception {
        run("-w", "fenlavio.wf.MashupThree", "-pa", "2", "-pb", "1", "-pc", "0.5", "-pdiq", "1");
        double p = PAIR_IDF_SUM_NORMED;
        check("weights_MashupThree__2_0__1_0__0_5__1_3", 1, 2 * TFIDFNIVC_1 + p + 0.5 / Math.log(4),
            2 * TFIDFNIVC_2 + p + 0.5 / Math.log(6), 2 * TFIDFNIVC_3 + p + 0.5 / Math.log(4),
            2 * TFIDFNIVC_2 + 0.5 / Math.log(7), 0, 0, 0, 0);
    }

    @Test
    void mashupThreeNormed() throws Exception {
        // Unlike mashupThree, the same -pa 2 leaves the TfIdfNivc term unscaled in the expected
        // ranks.
        run("-w", "fenlavio.wf.MashupThreeNormed", "-pa", "2", "-pb", "1", "-pc", "0.5", "-pdiq", "1");
        double p = PAIR_IDF_SUM_NORMED;
        check("weights_MashupThreeNormed__2_0__1_0__0_5__1_3", 1, TFIDFNIVC_1 + p + 0.5 / Math.log(4),
            TFIDFNIVC_2 + p + 0.5 / Math.log(6), TFIDFNIVC_3 + p + 0.5 / Math.log(4),
            TFIDFNIVC_2 + 0.5 / Math.log(7), 0, 0, 0, 0);
    }

    @Test
    void onlyEvaluateExportsStoredRanks() throws Exception {
        // Raising doc 4 to 5 means check needs doc 4 listed first, which shows the export follows
        // the stored ranks.
        conn.createStatement().execute("UPDATE " + DB + ".weights_TfIdfY SET rank = 5 WHERE query_id = 1 AND doc_num = 4");
        String out = run("-w", "fenlavio.wf.TfIdfY", "--only-evaluate");
        // The output contains no document-loading line such as "Initializing 8 documents".
        assertFalse(out.contains("documents"), out);
        check("weights_TfIdfY", 1, 0.2456883, 0.2449913, 0.2813755, 5, 0, 0, 0, 0);
    }

    @Test
    void dropTable() throws Exception {
        run("-w", "fenlavio.wf.MinWindow", "-y", "2003", "--drop-table");
        ResultSet rs = conn.createStatement().executeQuery("SHOW TABLES FROM " + DB + " LIKE 'weights_minwindow'");
        assertFalse(rs.next());
    }

    /** Export order doc3, doc1, then doc2 and doc4: relevant at ranks 1, 3 and 4. */
    @Test
    void evaluationReport() throws Exception {
        Path report = Path.of("output", DB, "2004", "TfIdfY.txt");
        Files.deleteIfExists(report);
        run("-w", "fenlavio.wf.TfIdfY");
        String text = "";
        // Polls up to 200 times at 100 ms, about 20 s, until the Mean line appears, and never
        // reads a file that does not exist.
        for (int i = 0; i < 200 && !text.contains("Mean"); i++) {
            Thread.sleep(100);
            text = Files.exists(report) ? Files.readString(report) : "";
        }
        // Relevant documents at positions 1, 3 and 4 of four give precision 3/4, recall 3/3, P@10
        // 3/10 and AP (1/1 + 2/3 + 3/4) / 3 = 0.8056 under the evaluator's formulas.
        assertTrue(text.contains("Topic arw1: relevant retrieved 3.00, precision 0.7500, recall 1.0000, P@10 0.3000, AP 0.8056"), text);
        assertTrue(text.contains("Mean over 1 topics"), text);
    }

    /** Runs Calculate in its own JVM, checks its exit code and returns what it printed. */
    static String runProcess(int exitCode, String... args) throws Exception {
        // Reuses the test JVM's classpath so the child finds Calculate and what it depends on.
        List<String> all = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), "fenlavio.Calculate", "-d", DB));
        all.addAll(List.of(args));
        Process p = new ProcessBuilder(all).redirectErrorStream(true).start();
        // Reading all output before waitFor stops the child blocking on a full pipe; stderr is
        // merged in, so messages on either stream count.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(exitCode, p.waitFor(), out);
        return out;
    }

    @Test
    void helpWithoutWeightClass() throws Exception {
        // Only -d is given, and usage text with exit status 0 is expected.
        String out = runProcess(0);
        assertTrue(out.contains("Usage:") && out.contains("--weight-class"), out);
    }

    @Test
    void wrongPassword() throws Exception {
        // Expects exit status 1 and the main() exception text when the password is refused.
        String out = runProcess(1, "-w", "fenlavio.wf.TfIdfY", "-pass", "wrong");
        assertTrue(out.contains("Exception at main()"), out);
    }
}
