/*
 * Scores documents against queries, stores the scores in a database table, then exports the
 * best-ranked documents for each query as an XML task result. A caller sets the connection,
 * queries and documents, may call setParameters and tryDropTable, then calls prepare to create the
 * table, calculate to fill it and createXmlFile to export it; tryDropTable has to come before
 * prepare, or the table prepare created would be dropped. calculate is a template: for each query
 * it calls the overridable prepareForCalculations, then getWeight for every document, batches the
 * positive weights into one multi-row INSERT, and then calls cleanWeightArrays. The protected
 * prepare* helpers are building blocks for subclasses: each runs one SQL query for the query at
 * queryNum and, except prepareCheapNorm, writes per-document values into the caller's array at
 * index doc_num - 1. The database and file methods catch every exception and only print it, so a
 * failed step leaves partial results and the run goes on.
 */
package fenlavio;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Prototype {
    /**
     * Indexed by queryNum in every helper; each element's id goes into the SQL text, and its
     * lemms, length, getLemmPos and toStringOfId drive the per-lemma formulas.
     */
    protected Query[] queries;
    /**
     * Position in this array must equal doc_num - 1, because the helpers look up documents[doc_num
     * - 1]; doc_num values are therefore expected to start at 1 with no gaps up to
     * documents.length.
     */
    protected Document[] documents;
    /**
     * Must be set through setConn before prepare, tryDropTable, calculate or createXmlFile, since
     * each of them creates its statements from it. The pair helpers call last, first and absolute
     * on result sets from plain createStatement(), so they rely on the driver allowing that
     * scrolling.
     */
    protected Connection conn;
    /**
     * Holds the single INSERT statement being built for the current query; an empty buffer is the
     * signal for addRecord to write the statement header first.
     */
    private StringBuilder insertValuesBuffer = new StringBuilder();
    /**
     * Table read by the lemma-based helpers; judged from their queries it holds one row per lemma
     * occurrence with doc_num, lemm_id and pos. prepareTfIdfNivc names the same table literally
     * instead of using this field.
     */
    private String DOC_LEMMS_TABLE = "doc_lemms";

    protected double
            nTfIdfNivc = 1.0,
            nTfIdfNivcOriginal = 1.0,
            nTfIdfYandex = 1.0,
            nAllWordsYandex = 1.0,
            nMinWindow = 1.0,
            nDistinctLemmCount = 1.0,
            nDistinctPairCount = 1.0,
            nDistinctPairIdfYandex = 1.0,
            nDistinctPairIdfSum = 1.0,
            nDistinctPairIdfMult = 1.0;

    /**
     * tableName is only the suffix; getTableName prepends "weights_", so the default run writes to
     * weights_default_prototype_table.
     */
    protected String databaseName = "default_database", tableName = "default_prototype_table";
    private String description = "no description";
    /**
     * Set only by --drop-table; while false, tryDropTable returns at once.
     */
    protected boolean dropTable = false;
    /**
     * In the pair helpers, distanceInDocument is the largest position gap at which two occurrences
     * still form a pair, and distanceInQuery is the largest gap between query indices i and j of a
     * pair that is counted. With distanceInQuery at its default 0 the summing loop j = i+1 .. i+0
     * never runs, so every pair helper adds nothing until -pdiq gives a positive value.
     */
    protected int distanceInQuery = 0, distanceInDocument = 3, k = 1;
    protected double a = 1, b = 0, c = 0, d = 0;

    /**
     * Only creates the result table; call it after setConn and after any tryDropTable.
     */
    public void prepare() {
        createTable();
    }

    /**
     * Scans every argument; a recognised flag reads the element after it, so a flag in last
     * position throws ArrayIndexOutOfBoundsException and a non-numeric value throws
     * NumberFormatException, neither of which is caught here. Unknown arguments are skipped, and
     * when a flag repeats the later value wins.
     */
    public void setParameters(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("--drop-table")) {
                dropTable = true;
            } else if (args[i].equalsIgnoreCase("-pdiq")) {
                // The remaining numeric flags each parse the following argument into the field of
                // the same letter, -pdiq and -pdid into distanceInQuery and distanceInDocument.
                distanceInQuery = Integer.parseInt(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("-pdid")) {
                distanceInDocument = Integer.parseInt(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("-pk")) {
                k = Integer.parseInt(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("-pa")) {
                a = Double.parseDouble(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("-pb")) {
                b = Double.parseDouble(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("-pc")) {
                c = Double.parseDouble(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("-w") || args[i].equalsIgnoreCase("--weight-class")) {
                // replaceFirst takes a regular expression, so each dot matches any character;
                // "fenlavio.wf.PairCount" becomes "PairCount" and the run writes to
                // weights_PairCount.
                tableName = args[i + 1].replaceFirst("fenlavio.wf.", "");
            }
        }
    }

    /**
     * IF NOT EXISTS keeps rows from earlier runs. UNIQUE (query_id, doc_num) is what lets
     * insertRecords overwrite a rank on a rerun through ON DUPLICATE KEY, and the query_rank key
     * matches the per-query ORDER BY rank lookup in createXmlFile.
     */
    private void createTable() {
        Statement st = null;
        try {
            st = conn.createStatement();
            // Create prototype's table
            st.execute("CREATE TABLE IF NOT EXISTS " + getTableName() + " (query_id INT, doc_id INT, doc_num INT, rank FLOAT, KEY query_rank (query_id, rank), UNIQUE (query_id, doc_num))");
        } catch (Exception ex) {
            System.out.println("Exception in createTable()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            // Closing failures are swallowed; the same close-and-ignore pattern ends every
            // database method below.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Runs only when --drop-table was given. The statement has no IF EXISTS, so dropping a table
     * that does not exist raises an error that is only printed.
     */
    public void tryDropTable() {
        if (!dropTable) return;
        Statement st = null;
        try {
            st = conn.createStatement();
            // Drop old records and all table
            st.execute("DROP TABLE " + getTableName());
        } catch (Exception ex) {
            System.out.println("Exception in dropTable()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
         }
    }

    /**
     * Rows with weight zero or below are never written, so such documents have no row and cannot
     * appear in the XML export. Example: query id 7, document id 42 with num 3 and weight 0.5
     * starts the buffer as "INSERT INTO weights_X (query_id, doc_id, doc_num, rank) VALUES
     * (7,42,3,0.5)"; a next document with id 43, num 4 and weight 1.2 appends ",(7,43,4,1.2)".
     */
    private void addRecord(int queryNum, int documentNum, double weight) {
        if (weight > 0) {
            if (insertValuesBuffer.length() == 0) {
                insertValuesBuffer.append("INSERT INTO " + getTableName() + " (query_id, doc_id, doc_num, rank) VALUES ");
                insertValuesBuffer.append("(" + queries[queryNum].id + "," + documents[documentNum].id + "," + documents[documentNum].num + "," + weight + ")");
            } else {
                insertValuesBuffer.append(",(" + queries[queryNum].id + "," + documents[documentNum].id + "," + documents[documentNum].num + "," + weight + ")");
            }
        }
    }

    /**
     * Sends the buffered statement in one round trip, and only if at least one row was added. The
     * ON DUPLICATE KEY suffix is appended into the buffer itself, so the buffer must be emptied
     * before the next query's rows are added; calculate does that right after this call.
     */
    private void insertRecords() {
        Statement st = null;
        try {
            st = conn.createStatement();

            if (insertValuesBuffer.length() > 0) {
                // Insert all records
                insertValuesBuffer.append(" ON DUPLICATE KEY UPDATE rank=VALUES(rank)");
                st.execute(insertValuesBuffer.toString());
            }
        } catch (Exception ex) {
            System.out.println("Exception in inserting()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Writes the XML header and a run block whose runID is the table name, then one doclist per
     * query in the order of the queries array. Each doclist holds up to 50 romip_url values from
     * the docs table for rows with rank above 0, highest rank first.
     */
    public void createXmlFile(String fileName) {
        FileWriter outXml  = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            outXml = new FileWriter(fileName);
            st = conn.createStatement();
            outXml.write("<?xml version=\"1.0\"?>\n");
            outXml.write("<romip:taskresult xmlns=\"http://www.romip.ru/data/adhoc\" collectionId=\"ROMIP-2004-narod.ru\" trackId=\"web-adhoc\">\n");
                outXml.write("<romip:run>\n");
                    outXml.write("<romip:systemID>fenlavio</romip:systemID>\n");
                    outXml.write("<romip:runID>" + getTableName() + "</romip:runID>\n");
                outXml.write("</romip:run>\n");
                for (int i = 0; i < this.queries.length; i++) {
                    // taskID is "arw" followed by the query id, for example arw7 for query id 7.
                    outXml.write("<doclist taskID=\"arw" + queries[i].id + "\">\n");
                    // Each executeQuery on the same Statement closes the ResultSet it returned
                    // before, as JDBC requires, so only the last rs is left for the finally block.
                    // With the LEFT JOIN, a doc_id that has no docs row gives a null romip_url,
                    // which the string concatenation writes as the text null.
                    rs =st.executeQuery("SELECT r.doc_id, d.romip_url FROM " + getTableName() + " as r LEFT JOIN docs AS d ON r.doc_id=d.doc_id WHERE query_id=" + queries[i].id + " AND rank > 0 ORDER BY RANK DESC LIMIT 50");
                    while (rs.next()) {
                        outXml.write("<docID>" + rs.getString("d.romip_url") + "</docID>\n");
                    }
                    outXml.write("</doclist>\n");
                }
            // If an exception interrupts the loop, this closing tag is never written and the file
            // stays truncated.
            outXml.write("</romip:taskresult>");
        } catch (Exception ex) {
            System.out.println("Exception in createXmlFile()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            // Closing the writer is what flushes the written text to the file.
            if (outXml != null) {
                try {
                    outXml.close();
                } catch (IOException IOEx) {
                    outXml = null;
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    // Setters
    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public void setQueries(Query[] queries) {
        this.queries = queries;
    }
    public void setDocuments(Document[] documents) {
        this.documents = documents;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    // Getters
    public String getTableName() {
        // Example: with tableName "PairCount" this returns "weights_PairCount"; every SQL
        // statement of the class and the XML runID use this value.
        return "weights_" + tableName;
    }

    // Calculate weights
    public void calculate() {
        // Cleans the subclass arrays once before the first query so they start from zero. For each
        // query it prepares the arrays, asks getWeight for every document, sends the batch, cleans
        // the arrays again and empties the buffer; the helpers that add with += depend on that
        // cleaning between queries.
        cleanWeightArrays();
        System.out.println("Processing " + queries.length + " queries");
        System.out.flush();
        for (int i=0; i<queries.length; i++) {
            // System.gc() is requested once per query, between the progress line and the
            // preparation step.
            System.out.println(i +"#: id->" + queries[i].id + "; length->" + queries[i].length);System.gc();
            prepareForCalculations(i);
            for (int j=0; j<documents.length; j++) {
                // getWeight takes the document index first and the query index second, the reverse
                // of addRecord's order.
                addRecord(i, j, getWeight(j, i));
            }
            insertRecords();
            cleanWeightArrays();
            // Flush insert buffer
            insertValuesBuffer.setLength(0);
        }
    }

    // Methods to override on extended class
    protected void prepareForCalculations(int queryNum) {}
    /**
     * Base weight 0 means a run with the base class alone stores no rows.
     */
    protected double getWeight(int documentNum, int queryNum) {
        return 0;
    }
    /**
     * Hook called before the first query and after each query's insert; subclasses use it to zero
     * the arrays their += helpers write into.
     */
    protected void cleanWeightArrays() {}

    // Helpfull functions
    protected void cleanArray(double[] weights) {
        // Resets every element to 0.0 in place, for use from cleanWeightArrays.
        for (int i=0; i<weights.length; i++) {
            weights[i] = 0.0;
        }
    }

    // Queries that prepare weights for given tables
    protected void prepareCheapArray(int queryNum, String fromTable, double[] weights) {
        // Copies ranks of this query from another weights table, with the query_id, doc_num and
        // rank columns of the table this class creates, into weights[doc_num - 1]. Values are
        // overwritten rather than added, and documents with no row keep what the array held.
        // Example: a row with doc_num 5 and rank 0.8 sets weights[4] to 0.8.
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT rank, doc_num FROM " + fromTable + " WHERE query_id=" + queries[queryNum].id + " ORDER BY doc_num");
            while (rs.next()) {
                weights[rs.getInt("doc_num") - 1] = rs.getDouble("rank");
            }
        } catch (Exception ex) {
            System.out.println("Exception in prepareCheap()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Returns the highest rank stored for this query in fromTable. It returns 1.0 when the table
     * has no row for the query or the lookup fails; the finally block still closes rs and st after
     * either return.
     */
    protected double prepareCheapNorm(int queryNum, String fromTable) {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT rank FROM " + fromTable + " WHERE query_id=" + queries[queryNum].id + " ORDER BY rank desc LIMIT 1");
            if (rs.next()) {
                return rs.getDouble("rank");
            }
            else return 1.0;
        } catch (Exception ex) {
            System.out.println("Exception in prepareCheap()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
            return 1.0;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Counts occurrences of each query lemma per document through GROUP BY doc_num, lemm_id and
     * adds one term per (document, lemma) group, so the array must be zeroed first. Example: n = 2
     * occurrences, distinct_lem_count 380 gives tf = 2 / (2 + 0.5 + 1.5) = 0.5; docsCount 100
     * gives idf = 1 - 0.16 * 2 = 0.68; the document gains 0.4 + 0.6 * 0.34 = 0.604.
     */
    protected void prepareTfIdfNivc(int queryNum, double[] weights) {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT doc_num, COUNT(lemm_id) as rank, lemm_id FROM doc_lemms WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") GROUP BY doc_num, lemm_id");
            while (rs.next()) {
                double tf = rs.getDouble("rank") / (rs.getDouble("rank") + 0.5 + 1.5 * documents[rs.getInt("doc_num") - 1].distinct_lem_count / 380);
                // getLemmPos maps the lemma id to its index in the query's lemms array; the IN
                // filter guarantees the id is one of the query's lemmas.
                int LemmPos = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                double idf = 1 - 0.16*Math.log10(queries[queryNum].lemms[LemmPos].docsCount);
                // Each matched lemma adds the fixed 0.4 on top of 0.6 * tf * idf, so a document's
                // total grows with the number of distinct query lemmas it contains.
                weights[rs.getInt("doc_num") - 1] += 0.4 + 0.6*(tf * idf);
            }
        } catch (Exception ex) {
            System.out.println("Exception in prepareTfIdfNivcOriginal()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Same grouped count as prepareTfIdfNivc with a different formula, again added with +=. The
     * cast makes lem_length / 350 a floating division. Example: n = 3 and lem_length 700 give tf =
     * 3 / (3 + 1 + 2) = 0.5; if 1 - exp(...) comes to 0.01, -log10 gives 2 and the document gains
     * 1.0.
     */
    protected void prepareTfIdfY(int queryNum, double[] weights) {
        Statement st = null;
        ResultSet rs = null;
        double tf = 0, idf = 0;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT doc_num, COUNT(lemm_id) as rank, lemm_id FROM " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") GROUP BY doc_num, lemm_id");
            while (rs.next()) {
                tf = rs.getDouble("rank") / (rs.getDouble("rank") + 1 + (double)documents[rs.getInt("doc_num") - 1].lem_length / 350);
                int LemmPos = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                // The smaller countInCollection is, the closer exp(...) is to 1 and idf to 0, so
                // -log10(idf) grows; a countInCollection of 0 makes idf exactly 0 and the added
                // term infinite.
                idf = 1 - Math.exp(-1.5*queries[queryNum].lemms[LemmPos].countInCollection/Document.DOCS_COUNT);
                weights[rs.getInt("doc_num") - 1] += tf * (-Math.log10(idf));
            }
        } catch (Exception ex) {
            System.out.println("Exception in prepareTfIdfYandex()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Adds 1 - 0.16 * log10(docsCount) for each query lemma present in a document, then, when the
     * next document starts or the rows end, multiplies that document's sum by 0.03 for each query
     * lemma it lacks.
     * It needs the rows of one doc_num to arrive next to each other, and it adds into the array,
     * so the array must start at zero.
     */
    protected void prepareAllWordsY(int queryNum, double[] weights) {
        Statement st = null;
        ResultSet rs = null;
        double idf = 0;
        int currentDocNum = 0;
        int LemmCount = 0;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT doc_num, COUNT(lemm_id) as rank, lemm_id FROM " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") GROUP BY doc_num, lemm_id");
            while (rs.next()) {

                if (currentDocNum != rs.getInt("doc_num")) {
                    if (currentDocNum != 0) {
                        // Example: a 3-lemma query where the document holds lemmas with docsCount
                        // 100 and 10 sums 0.68 + 0.84 = 1.52; one lemma is missing, so the result
                        // is 1.52 * 0.03^1 = 0.0456, while a document holding every lemma is
                        // multiplied by 0.03^0 = 1.
                        weights[currentDocNum - 1] *= Math.pow(0.03, queries[queryNum].length - LemmCount);
                    }
                    currentDocNum = rs.getInt("doc_num");
                    LemmCount = 0;
                }

                int LemmPos = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                idf = 1 - 0.16*Math.log10(queries[queryNum].lemms[LemmPos].docsCount);
                weights[rs.getInt("doc_num") - 1] += idf;

                LemmCount++;
            }
            if (currentDocNum != 0) {
                weights[currentDocNum - 1] *= Math.pow(0.03, queries[queryNum].length - LemmCount);
            }
        } catch (Exception ex) {
            System.out.println("Exception in prepareAllWordsYandex()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Writes, for every document with at least one query lemma, how many distinct query lemmas it
     * contains; documents with none keep their previous value. Example: for lemmas A, B and C, a
     * document containing A five times and C once gets 2.
     */
    protected void prepareDistinctLemmCount(int queryNum, double[] weights) {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT count(distinct lemm_id) as rank, doc_num FROM " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") GROUP BY doc_num");
            while (rs.next()) {
                // Columns are read by index in SELECT order: 1 is the distinct count, 2 is
                // doc_num.
                weights[rs.getInt(2) - 1] = rs.getDouble(1);
            }
        } catch (Exception ex) {
            System.out.println("Exception in prepareDistinctLemmCountCheap()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * For each document the stored value is the smallest position span found that covers every
     * query lemma, plus one, and 0 when some lemma never occurs; a lower nonzero value means the
     * lemmas sit closer together. Example for query A, B with A at 2, A at 5 and B at 6: the left
     * edge moves from 2 to 5 when A recurs, B then gives span 6 - 5 = 1, and the document gets 2.
     */
    protected void prepareMinWindow(int queryNum, double[] weights) {
        int currentDocNum = 0, queryLength = queries[queryNum].length, leftLemmPos = 0, leftLemmId = 0;
        // Both arrays are indexed by the lemma's position in the query: foundedLemms flags lemmas
        // already seen in the current document, foundedLemmsPositions keeps each one's latest
        // position.
        int[] foundedLemms = new int[queryLength], foundedLemmsPositions = new int[queryLength];
        int LemmCount = 0, minWindowLength = 0;
        for (int i=0; i<foundedLemms.length; i++) {
            foundedLemms[i] = 0;
        }

        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            // Ordering by doc_num, then pos, is required, because the scan treats each row as
            // lying to the right of every row already seen in the same document.
            rs = st.executeQuery("SELECT lemm_id, pos, doc_num from " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") ORDER BY doc_num, pos");
            while (rs.next()) {
                // A new doc_num closes the previous document: its value is stored, then every
                // counter, the left edge and both arrays are reset.
                if (rs.getInt("doc_num") != currentDocNum) {
                    if (currentDocNum != 0) {
                        if (LemmCount == queryLength) {
                            weights[currentDocNum - 1] = minWindowLength + 1;
                        } else {
                            weights[currentDocNum - 1] = 0;
                        }
                    }

                    minWindowLength = 0;
                    LemmCount = 0;
                    leftLemmPos = 0;
                    leftLemmId = 0;
                    currentDocNum = rs.getInt("doc_num");
                    for (int i=0; i<foundedLemms.length; i++) {
                        foundedLemms[i] = 0;
                    }
                    for (int i=0; i<foundedLemmsPositions.length; i++) {
                        foundedLemmsPositions[i] = 0;
                    }
                }

                int LemmPosInQuery = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                // The first row of a document fixes the left edge of the window.
                if (LemmCount == 0) {
                    leftLemmId = rs.getInt("lemm_id");
                    leftLemmPos = rs.getInt("pos");
                }

                // First occurrence of this lemma in the document: the span now reaches from the
                // left edge to here.
                if (foundedLemms[LemmPosInQuery] == 0) {
                    foundedLemms[LemmPosInQuery] = 1; LemmCount++;
                    foundedLemmsPositions[LemmPosInQuery] = rs.getInt("pos");
                    minWindowLength = rs.getInt("pos") - leftLemmPos;
                } else {
                    foundedLemmsPositions[LemmPosInQuery] = rs.getInt("pos");
                    // When the lemma sitting at the left edge recurs, the left edge moves to the
                    // smallest latest position among the lemmas seen, starting from the current
                    // position.
                    if (leftLemmId == rs.getInt("lemm_id")) {
                        int xLeftPos = rs.getInt("pos");
                        int xLeftLemmId = rs.getInt("lemm_id");
                        for (int i=0; i<foundedLemms.length; i++) {
                            // A stored position of 0 counts as unset, so positions are expected to
                            // start at 1.
                            if ((foundedLemmsPositions[i] > 0) && (foundedLemmsPositions[i] < xLeftPos)) {
                                xLeftPos = foundedLemmsPositions[i];
                                xLeftLemmId = queries[queryNum].lemms[i].id;
                            }
                        }
                        leftLemmPos = xLeftPos;
                        leftLemmId = xLeftLemmId;
                    }
                    // Only a shorter span replaces the minimum found so far.
                    if (rs.getInt("pos") - leftLemmPos < minWindowLength) {
                        minWindowLength = rs.getInt("pos") - leftLemmPos;
                    }
                }
            }

            // The last document has no following doc_num to trigger its store, so it is stored
            // after the loop.
            if (LemmCount == queryLength) {
                weights[currentDocNum - 1] = minWindowLength + 1;
            } else {
                weights[currentDocNum - 1] = 0;
            }
        } catch (Exception ex) {
            System.out.println("Exception in prepareMinWindow()\n" + ex.getMessage() + "\n" + ex.getStackTrace() + "\n" + ex.getLocalizedMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Adds to each document the number of distinct query-lemma pairs whose occurrences lie within
     * distanceInDocument positions of each other, counting only pairs at most distanceInQuery
     * apart in query order. Example: query A, B, C, distanceInDocument 3, occurrences A at 10, C
     * at 12, B at 20: only A-C is close; with distanceInQuery 1 the document gains 0, with 2 it
     * gains 1.
     */
    protected void preparePairCount(int queryNum, double[] weights) {
        int currentDocNum = 0, currentLemmId = 0, currentPos = 0;
        int currentRowId = 0, lastRowId = 0, queryLength = queries[queryNum].length;
        // Flattened queryLength x queryLength matrix; only the upper triangle, lower query index
        // first, is used.
        double[] foundedPairs = new double[queryLength*queryLength];
        for (int i=0; i<foundedPairs.length; i++) {
            foundedPairs[i] = 0.0;
        }

        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT lemm_id, pos, doc_num from " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") ORDER BY doc_num, pos");
            // Moving to the last row gives the row count; an empty result gives 0, so the loop is
            // skipped and no weight changes.
            rs.last();
            lastRowId = rs.getRow();
            rs.first();

            // Two cursors: currentRowId is the 1-based anchor row, and rs itself is the probe that
            // walks forward from the anchor. The loop ends once the anchor has reached the last
            // row.
            while (currentRowId < lastRowId) {
                if (currentDocNum != rs.getInt("doc_num")) {
                    // The probe sits right after the anchor yet in another document, so the anchor
                    // was that document's last row: its pairs are summed and the new document
                    // starts with the probe row as anchor.
                    if (currentRowId == rs.getRow() - 1) {
                        if (currentDocNum != 0) {
                            for (int i = 0; i < queryLength - 1; i++) {
                                // Only pairs whose query indices differ by 1 up to distanceInQuery
                                // are summed, for example (0,1) and (1,2) but not (0,2) when
                                // distanceInQuery is 1.
                                for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                                    weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                                }
                            }
                        }

                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        currentRowId = rs.getRow();
                        for (int i = 0; i < foundedPairs.length; i++) {
                            foundedPairs[i] = 0.0;
                        }
                    } else {
                        // Otherwise earlier anchors of the old document have been handled only up
                        // to the document change, so the anchor moves on by one and the probe
                        // restarts just after it.
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                    }
                    rs.next();
                } else {
                    // Rows are sorted by position, so once the probe is too far from the anchor
                    // every later probe would be too; the anchor advances and probing restarts
                    // from the row after it.
                    if (Math.abs(currentPos - rs.getInt("pos")) > distanceInDocument) {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        rs.next();
                    } else {
                        // Two occurrences of the same lemma never form a pair.
                        if (currentLemmId != rs.getInt("lemm_id")) {
                            int LemmNum1 = queries[queryNum].getLemmPos(currentLemmId);
                            int LemmNum2 = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                            // Setting 1 rather than adding makes repeated co-occurrences of a pair
                            // count once per document.
                            foundedPairs[Math.min(LemmNum1, LemmNum2)*queryLength + Math.max(LemmNum1, LemmNum2)] = 1;
                        }

                        // The probe has no further rows, so the anchor advances and probing
                        // restarts from the row after it.
                        if (rs.isLast()) {
                            currentRowId++;
                            rs.absolute(currentRowId);
                            currentDocNum = rs.getInt("doc_num");
                            currentLemmId = rs.getInt("lemm_id");
                            currentPos = rs.getInt("pos");
                            rs.next();
                        } else {
                            rs.next();
                        }
                    }
                }
            }

            // The last document never meets a doc_num change, so its pairs are summed here.
            if (currentDocNum != 0) {
                for (int i = 0; i < queryLength - 1; i++) {
                    for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                        weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in prepareDistinctPairCount()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Same anchor-and-probe scan as preparePairCount; a found pair stores ln(1 + exp(-1.5 *
     * countInCollection / DOCS_COUNT)) summed over its two lemmas instead of 1.
     */
    protected void preparePairIdfP(int queryNum, double[] weights) {
        int currentDocNum = 0, currentLemmId = 0, currentPos = 0;
        int currentRowId = 0, lastRowId = 0, queryLength = queries[queryNum].length;
        double[] foundedPairs = new double[queryLength*queryLength];
        for (int i=0; i<foundedPairs.length; i++) {
            foundedPairs[i] = 0.0;
        }
        double p1, p2;

        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT lemm_id, pos, doc_num from " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") ORDER BY doc_num, pos");
            rs.last();
            lastRowId = rs.getRow();
            rs.first();

            while (currentRowId < lastRowId) {
                if (currentDocNum != rs.getInt("doc_num")) {
                    if (currentRowId == rs.getRow() - 1) {
                        if (currentDocNum != 0) {
                            for (int i = 0; i < queryLength - 1; i++) {
                                for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                                    weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                                }
                            }
                        }

                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        currentRowId = rs.getRow();
                        for (int i = 0; i < foundedPairs.length; i++) {
                            foundedPairs[i] = 0.0;
                        }
                    } else {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                    }
                    rs.next();
                } else {
                    if (Math.abs(currentPos - rs.getInt("pos")) > distanceInDocument) {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        rs.next();
                    } else {
                        if (currentLemmId != rs.getInt("lemm_id")) {
                            int LemmNum1 = queries[queryNum].getLemmPos(currentLemmId);
                            int LemmNum2 = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                            p1 = 1 + Math.exp(-1.5*queries[queryNum].lemms[LemmNum1].countInCollection/Document.DOCS_COUNT);
                            p2 = 1 + Math.exp(-1.5*queries[queryNum].lemms[LemmNum2].countInCollection/Document.DOCS_COUNT);
                            // Each logarithm lies between 0 and ln 2, so a pair is worth at most 2
                            // ln 2, about 1.386, reached when both countInCollection values are 0.
                            foundedPairs[Math.min(LemmNum1, LemmNum2)*queryLength + Math.max(LemmNum1, LemmNum2)] = Math.log(p1) + Math.log(p2);
                        }

                        if (rs.isLast()) {
                            currentRowId++;
                            rs.absolute(currentRowId);
                            currentDocNum = rs.getInt("doc_num");
                            currentLemmId = rs.getInt("lemm_id");
                            currentPos = rs.getInt("pos");
                            rs.next();
                        } else {
                            rs.next();
                        }
                    }
                }
            }

            if (currentDocNum != 0) {
                for (int i = 0; i < queryLength - 1; i++) {
                    for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                        weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in prepareDistinctPairCount()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Same scan as preparePairCount; a found pair stores ln(DOCS_COUNT / docsCount) summed over
     * its two lemmas. Example: with DOCS_COUNT 1000 and docsCount 10 and 100 the pair adds ln 100
     * + ln 10, about 4.605 + 2.303 = 6.908.
     */
    protected void preparePairIdfSum(int queryNum, double[] weights) {
        int currentDocNum = 0, currentLemmId = 0, currentPos = 0;
        int currentRowId = 0, lastRowId = 0, queryLength = queries[queryNum].length;
        double[] foundedPairs = new double[queryLength*queryLength];
        for (int i=0; i<foundedPairs.length; i++) {
            foundedPairs[i] = 0.0;
        }
        double p1, p2;

        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT lemm_id, pos, doc_num from " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") ORDER BY doc_num, pos");
            rs.last();
            lastRowId = rs.getRow();
            rs.first();

            while (currentRowId < lastRowId) {
                if (currentDocNum != rs.getInt("doc_num")) {
                    if (currentRowId == rs.getRow() - 1) {
                        if (currentDocNum != 0) {
                            for (int i = 0; i < queryLength - 1; i++) {
                                for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                                    weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                                }
                            }
                        }

                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        currentRowId = rs.getRow();
                        for (int i = 0; i < foundedPairs.length; i++) {
                            foundedPairs[i] = 0.0;
                        }
                    } else {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                    }
                    rs.next();
                } else {
                    if (Math.abs(currentPos - rs.getInt("pos")) > distanceInDocument) {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        rs.next();
                    } else {
                        if (currentLemmId != rs.getInt("lemm_id")) {
                            int LemmNum1 = queries[queryNum].getLemmPos(currentLemmId);
                            int LemmNum2 = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                            p1 = Document.DOCS_COUNT/queries[queryNum].lemms[LemmNum1].docsCount;
                            p2 = Document.DOCS_COUNT/queries[queryNum].lemms[LemmNum2].docsCount;
                            foundedPairs[Math.min(LemmNum1, LemmNum2)*queryLength + Math.max(LemmNum1, LemmNum2)] = Math.log(p1) + Math.log(p2);
                        }

                        if (rs.isLast()) {
                            currentRowId++;
                            rs.absolute(currentRowId);
                            currentDocNum = rs.getInt("doc_num");
                            currentLemmId = rs.getInt("lemm_id");
                            currentPos = rs.getInt("pos");
                            rs.next();
                        } else {
                            rs.next();
                        }
                    }
                }
            }

            if (currentDocNum != 0) {
                for (int i = 0; i < queryLength - 1; i++) {
                    for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                        weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in prepareDistinctPairSum()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Same scan and pair value as preparePairIdfSum, but every sum is divided by norm, which adds
     * 0.1 to the values of all pairs the summing loop can count. Example: query A, B with
     * distanceInQuery 1, DOCS_COUNT 1000, docsCount 10 and 100 gives norm = 0.1 + 4.605 + 2.303 =
     * 7.008, and a document where A and B are close gains 6.908 / 7.008, about 0.986.
     */
    protected void preparePairIdfSumNormed(int queryNum, double[] weights) {
        int currentDocNum = 0, currentLemmId = 0, currentPos = 0;
        int currentRowId = 0, lastRowId = 0, queryLength = queries[queryNum].length;
        double[] foundedPairs = new double[queryLength*queryLength];
        double norm = 0.1, p1, p2;
        for (int i=0; i<foundedPairs.length; i++) {
            foundedPairs[i] = 0.0;
        }
        for (int i = 0; i < queryLength - 1; i++) {
            for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                // A docsCount of 0 is replaced by a ratio of 1.0, whose logarithm adds nothing, so
                // the division is never by zero; the same guard is repeated inside the scan.
                if (queries[queryNum].lemms[i].docsCount > 0) {
                    p1 = Document.DOCS_COUNT / queries[queryNum].lemms[i].docsCount;
                } else {
                    p1 = 1.0;
                }
                if (queries[queryNum].lemms[j].docsCount > 0) {
                    p2 = Document.DOCS_COUNT / queries[queryNum].lemms[j].docsCount;
                } else {
                    p2 = 1.0;
                }
                norm += Math.log(p1) + Math.log(p2);
            }
        }

        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT lemm_id, pos, doc_num from " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") ORDER BY doc_num, pos");
            rs.last();
            lastRowId = rs.getRow();
            rs.first();

            while (currentRowId < lastRowId) {
                if (currentDocNum != rs.getInt("doc_num")) {
                    if (currentRowId == rs.getRow() - 1) {
                        if (currentDocNum != 0) {
                            for (int i = 0; i < queryLength - 1; i++) {
                                for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                                    weights[currentDocNum - 1] += foundedPairs[i * queryLength + j]/norm;
                                }
                            }
                        }

                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        currentRowId = rs.getRow();
                        for (int i = 0; i < foundedPairs.length; i++) {
                            foundedPairs[i] = 0.0;
                        }
                    } else {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                    }
                    rs.next();
                } else {
                    if (Math.abs(currentPos - rs.getInt("pos")) > distanceInDocument) {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        rs.next();
                    } else {
                        if (currentLemmId != rs.getInt("lemm_id")) {
                            int LemmNum1 = queries[queryNum].getLemmPos(currentLemmId);
                            int LemmNum2 = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                            if (queries[queryNum].lemms[LemmNum1].docsCount > 0) {
                                p1 = Document.DOCS_COUNT / queries[queryNum].lemms[LemmNum1].docsCount;
                            } else {
                                p1 = 1.0;
                            }
                            if (queries[queryNum].lemms[LemmNum2].docsCount > 0) {
                                p2 = Document.DOCS_COUNT / queries[queryNum].lemms[LemmNum2].docsCount;
                            } else {
                                p2 = 1.0;
                            }
                            foundedPairs[Math.min(LemmNum1, LemmNum2) * queryLength + Math.max(LemmNum1, LemmNum2)] = Math.log(p1) + Math.log(p2);
                        }

                        if (rs.isLast()) {
                            currentRowId++;
                            rs.absolute(currentRowId);
                            currentDocNum = rs.getInt("doc_num");
                            currentLemmId = rs.getInt("lemm_id");
                            currentPos = rs.getInt("pos");
                            rs.next();
                        } else {
                            rs.next();
                        }
                    }
                }
            }

            if (currentDocNum != 0) {
                for (int i = 0; i < queryLength - 1; i++) {
                    for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                        weights[currentDocNum - 1] += foundedPairs[i * queryLength + j]/norm;
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in prepareDistinctPairSumNormed()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Same scan as preparePairIdfSum, but the two logarithms are multiplied. Example: ln 100 * ln
     * 10, about 4.605 * 2.303 = 10.60. A lemma found in every document has ratio 1 and logarithm
     * 0, so any pair with it adds 0.
     */
    protected void preparePairIdfMult(int queryNum, double[] weights) {
        int currentDocNum = 0, currentLemmId = 0, currentPos = 0;
        int currentRowId = 0, lastRowId = 0, queryLength = queries[queryNum].length;
        double[] foundedPairs = new double[queryLength*queryLength];
        for (int i=0; i<foundedPairs.length; i++) {
            foundedPairs[i] = 0.0;
        }
        double p1, p2;

        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT lemm_id, pos, doc_num from " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") ORDER BY doc_num, pos");
            rs.last();
            lastRowId = rs.getRow();
            rs.first();

            while (currentRowId < lastRowId) {
                if (currentDocNum != rs.getInt("doc_num")) {
                    if (currentRowId == rs.getRow() - 1) {
                        if (currentDocNum != 0) {
                            for (int i = 0; i < queryLength - 1; i++) {
                                for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                                    weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                                }
                            }
                        }
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        currentRowId = rs.getRow();
                        for (int i = 0; i < foundedPairs.length; i++) {
                            foundedPairs[i] = 0.0;
                        }
                    } else {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                    }
                    rs.next();
                } else {
                    if (Math.abs(currentPos - rs.getInt("pos")) > distanceInDocument) {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        rs.next();
                    } else {
                        if (currentLemmId != rs.getInt("lemm_id")) {
                            int LemmNum1 = queries[queryNum].getLemmPos(currentLemmId);
                            int LemmNum2 = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                            p1 = Document.DOCS_COUNT / queries[queryNum].lemms[LemmNum1].docsCount;
                            p2 = Document.DOCS_COUNT / queries[queryNum].lemms[LemmNum2].docsCount;
                            foundedPairs[Math.min(LemmNum1, LemmNum2) * queryLength + Math.max(LemmNum1, LemmNum2)] = Math.log(p1) * Math.log(p2);
                        }

                        if (rs.isLast()) {
                            currentRowId++;
                            rs.absolute(currentRowId);
                            currentDocNum = rs.getInt("doc_num");
                            currentLemmId = rs.getInt("lemm_id");
                            currentPos = rs.getInt("pos");
                            rs.next();
                        } else {
                            rs.next();
                        }
                    }
                }
            }

            if (currentDocNum != 0) {
                for (int i = 0; i < queryLength - 1; i++) {
                    for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                        weights[currentDocNum - 1] += foundedPairs[i * queryLength + j];
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in prepareDistinctMultCount()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

    /**
     * Same scan as preparePairIdfP for the pair value, plus a second matrix that accumulates a
     * factor for each nearby occurrence pair. At each flush a pair adds value * tf / (1 + tf), so
     * repeated matches approach the full value: tf 1 gives half of it, tf 3 three quarters.
     */
    protected void preparePairY(int queryNum, double[] weights) {
        int currentDocNum = 0, currentLemmId = 0, currentPos = 0;
        int currentRowId = 0, lastRowId = 0, queryLength = queries[queryNum].length;
        // foundedPairs holds each pair's value, set each time the pair is seen; foundedPairsTf
        // accumulates factors, and both are cleared together at each new document.
        double[] foundedPairs = new double[queryLength*queryLength], foundedPairsTf = new double[queryLength*queryLength];
        // factor is set for every occurrence pair, 0.0 where no rule matches.
        double p1, p2, factor = 0.0;
        for (int i=0; i<foundedPairs.length; i++) {
            foundedPairs[i] = 0.0; foundedPairsTf[i] = 0.0;
        }

        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT lemm_id, pos, doc_num from " + DOC_LEMMS_TABLE + " WHERE lemm_id IN (" + queries[queryNum].toStringOfId() + ") ORDER BY doc_num, pos");
            rs.last();
            lastRowId = rs.getRow();
            rs.first();

            while (currentRowId < lastRowId) {
                if (currentDocNum != rs.getInt("doc_num")) {
                    if (currentRowId == rs.getRow() - 1) {
                        if (currentDocNum != 0) {
                            for (int i = 0; i < queryLength - 1; i++) {
                                for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                                    weights[currentDocNum - 1] += foundedPairs[i * queryLength + j]*foundedPairsTf[i * queryLength + j]/(1+foundedPairsTf[i * queryLength + j]);
                                }
                            }
                        }
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        currentRowId = rs.getRow();
                        for (int i = 0; i < foundedPairs.length; i++) {
                            foundedPairs[i] = 0.0; foundedPairsTf[i] = 0.0;
                        }
                    } else {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                    }
                    rs.next();
                } else {
                    if (Math.abs(currentPos - rs.getInt("pos")) > distanceInDocument) {
                        currentRowId++;
                        rs.absolute(currentRowId);
                        currentDocNum = rs.getInt("doc_num");
                        currentLemmId = rs.getInt("lemm_id");
                        currentPos = rs.getInt("pos");
                        rs.next();
                    } else {
                        if (currentLemmId != rs.getInt("lemm_id")) {
                            int LemmNum1 = queries[queryNum].getLemmPos(currentLemmId);
                            int LemmNum2 = queries[queryNum].getLemmPos(rs.getInt("lemm_id"));
                            p1 = 1 + Math.exp(-1.5*queries[queryNum].lemms[LemmNum1].countInCollection/Document.DOCS_COUNT);
                            p2 = 1 + Math.exp(-1.5*queries[queryNum].lemms[LemmNum2].countInCollection/Document.DOCS_COUNT);
                            int index = Math.min(LemmNum1, LemmNum2)*queryLength + Math.max(LemmNum1, LemmNum2);
                            foundedPairs[index] = Math.log(p1) + Math.log(p2);
                            // LemmNum1 is the anchor's query index and LemmNum2 the probe's, not
                            // sorted, so sgn and the comparisons depend on which lemma comes first
                            // in the document. Example: query indices 0 then 2 with the probe one
                            // position after the anchor give sgn 1 and factor 0.1, so a single
                            // such match contributes value * 0.1 / 1.1.
                            int sgn = (LemmNum2 - LemmNum1 > 0)?1:-1;
                            if (rs.getInt("pos") - currentPos == 1*sgn) {
                                if (LemmNum2 - LemmNum1 == 1*sgn) factor = 1.0;
                                else if (LemmNum2 - LemmNum1 == -1*sgn) factor = 0.5;
                                else if (LemmNum2 - LemmNum1 == 2*sgn) factor = 0.1;
                                else factor = 0.0;
                            } else if (rs.getInt("pos") - currentPos == 2*sgn && LemmNum2 - LemmNum1 == 1*sgn) {
                                factor = 0.5;
                            } else {
                                factor = 0.0;
                            }
                            foundedPairsTf[index] += factor;
                        }

                        if (rs.isLast()) {
                            currentRowId++;
                            rs.absolute(currentRowId);
                            currentDocNum = rs.getInt("doc_num");
                            currentLemmId = rs.getInt("lemm_id");
                            currentPos = rs.getInt("pos");
                            rs.next();
                        } else {
                            rs.next();
                        }
                    }
                }
            }

            if (currentDocNum != 0) {
                for (int i = 0; i < queryLength - 1; i++) {
                    for (int j = i + 1; j <= Math.min(i + distanceInQuery, queryLength - 1); j++) {
                        weights[currentDocNum - 1] += foundedPairs[i * queryLength + j]*foundedPairsTf[i * queryLength + j]/(1+foundedPairsTf[i * queryLength + j]);
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in preparePairYandex()\n" + ex.getMessage() + "\n" + ex.getStackTrace());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlEx) {
                    st = null;
                }
            }
        }
    }

}
