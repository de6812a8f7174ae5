/*
 * Runs one retrieval experiment. It reads options into static settings and opens a MySQL
 * connection. It then loads the checked queries for the chosen years and, unless only evaluation
 * is asked for, every document. A weighting class named on the command line is created by
 * reflection and receives the connection, the arguments and the queries. After it computes
 * weights, its results go to temp_unload.xml, and an external evaluator writes a per-database,
 * per-year report.
 */
package fenlavio;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Calculate {
    static String DATABASE_NAME = "";
    static String MYSQL_LOGIN = "root";
    static String MYSQL_PASSWORD = "root";
    static String CLASS_NAME = "";
    /**
     * Spliced unquoted into an SQL IN list, so a list such as 2003,2004 selects several years; it
     * also names the output folders.
     */
    static String YEAR = "2004";
    static String CHECKED_QUERIES_TABLE = "checked_queries";
    static boolean ONLY_EVALUATE = false;
    
    static Query[] Queries;
    static Document[] Documents;
    
    /**
     * Each option takes the next argument as its value. The result starts at -2 and rises by one
     * for each -d and each -w, so "-d romip -w fenlavio.wf.TfIdfY" gives 0, while leaving out -w
     * gives -1 and main exits.
     */
    public static int setParameters(String[] args) {
        int ret = -2;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-d") || args[i].equalsIgnoreCase("--database-name")) {
                DATABASE_NAME = args[i+1];
                ret++;
            } else if (args[i].equalsIgnoreCase("-login") || args[i].equalsIgnoreCase("--mysql-login")) {
                MYSQL_LOGIN= args[i+1];
            } else if (args[i].equalsIgnoreCase("-pass") || args[i].equalsIgnoreCase("--mysql-password")) {
                MYSQL_PASSWORD = args[i+1];
            } else if (args[i].equalsIgnoreCase("-y") || args[i].equalsIgnoreCase("--year")) {
                YEAR = args[i+1];
            } else if (args[i].equalsIgnoreCase("-w") || args[i].equalsIgnoreCase("--weight-class")) {
                CLASS_NAME = args[i+1];
                ret++;
            } else if (args[i].equalsIgnoreCase("--only-evaluate") || args[i].equalsIgnoreCase("--evaluate-only")) {
                ONLY_EVALUATE = true;
            } else if (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("--docs-per-cycle")) {
                Document.setDocsPerCycle(Integer.parseInt(args[i+1]));
            }
        }
        return ret;
    }
    
    public static void printHelp() {
        System.out.println("Usage: java fenlavio.Calculate -d <database> -w <weight class> [options]");
        System.out.println("  -d, --database-name <name>   MySQL database to read and write (required)");
        System.out.println("  -login, --mysql-login <user> MySQL login (default root)");
        System.out.println("  -pass, --mysql-password <pw> MySQL password (default root)");
        System.out.println("  -y, --year <years>           years of the checked queries, a list such as 2003,2004 is allowed (default 2004)");
        System.out.println("  -w, --weight-class <class>   fully qualified weighting class from fenlavio.wf, e.g. fenlavio.wf.TfIdfY (required)");
        System.out.println("  --only-evaluate, --evaluate-only  export and evaluate the existing table, compute no ranks");
        System.out.println("  -c, --docs-per-cycle <n>     documents read per query (default 10000)");
        System.out.println("  --drop-table                 drop the weights table at the end of the run");
        System.out.println("  -pdiq <n>                    largest gap between the query positions of a pair (default 0: no pairs)");
        System.out.println("  -pdid <n>                    largest gap between the document positions of a pair (default 3)");
        System.out.println("  -pk <n>                      parameter k of the weighting class (default 1)");
        System.out.println("  -pa <x>, -pb <x>, -pc <x>    parameters a, b and c of the weighting class (defaults 1, 0, 0)");
    }
    
    public static void main(String[] args) {        
        int i = 0;
        long time = System.currentTimeMillis();
        try {
            if (setParameters(args) < 0) {
                printHelp();
                System.exit(0);
            }
            
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            Connection conn = DriverManager.getConnection(
                "jdbc:mysql://localhost/"+DATABASE_NAME+"?autoReconnect=true&user="+MYSQL_LOGIN+
                "&password="+MYSQL_PASSWORD);
            
            
            Statement st = null;
            ResultSet rs = null;
            try {
                st = conn.createStatement();
                
                rs = st.executeQuery("SELECT query_id FROM "+CHECKED_QUERIES_TABLE+" WHERE year IN ("+YEAR+")");
                // The row count comes from jumping to the last row; beforeFirst then rewinds so
                // the loop starts at the first row and fills exactly queryNum slots.
                rs.last();
                int queryNum = rs.getRow();
                rs.beforeFirst();
                Queries = new Query[queryNum];
                
                System.out.println("Initializing "+queryNum+" queries");
                System.out.flush();
                while (rs.next()) {
                    Queries[i++] = new Query(rs.getInt("query_id"), conn);
                }
                
                if (!ONLY_EVALUATE) {
                    Document.setDocsCount(conn);

                    System.out.println("Initializing "+Document.DOCS_COUNT+" documents");
                    System.out.flush();
                    Documents = new Document[Document.DOCS_COUNT];
                    Document.fetchAllDocuments(Documents, conn);
                }

                // Created only after Document.setDocsCount, because the weighting classes size
                // their per-document arrays from Document.DOCS_COUNT in field initializers.
                // CLASS_NAME must be a fully qualified Prototype subclass.
                Prototype WF = (Prototype) Class.forName(CLASS_NAME).newInstance();
                WF.setConn(conn);
                WF.setParameters(args);
                WF.setQueries(Queries);
                
                // With --only-evaluate, Documents stays null and only the export and evaluation
                // steps run.
                if (!ONLY_EVALUATE) {
                    WF.prepare();
                    WF.setDocuments(Documents);
                    WF.calculate();
                }
                System.out.println("Unloading result into xml file");
                WF.createXmlFile("temp_unload.xml");
                System.out.println("Calculating metrics with external tool");
                String xmlRelevantFileName = "relevant_matrixes/"+DATABASE_NAME+"-"+YEAR+"-or.xml"; 
                // For example, a table named weights_tfidfy with database romip and year 2004
                // gives output/romip/2004/tfidfy.txt.
                String txtResultFileName = "output/"+DATABASE_NAME+"/"+YEAR+"/"+
                    WF.getTableName().replaceFirst("weights_", "")+".txt";
                
                File Dirs = new File ("output/"+DATABASE_NAME+"/"+YEAR);
                Dirs.mkdirs();
                // The > redirect only works because cmd.exe /C runs the line through the shell.
                String[] evaluateCmd = {"cmd.exe","/C","java -cp romip2003.jar MA_Evaluator -mx "+
                        xmlRelevantFileName+" -r temp_unload.xml -t ad-hock -use_only_nonzero_topics -print_by_topics > "+
                        txtResultFileName};
                
                // exec does not wait for the evaluator, so the run time and the table drop below
                // do not wait for the report.
                Runtime.getRuntime().exec(evaluateCmd);

                System.out.println("\nRun time: "+(System.currentTimeMillis()-time)/1000.0+"sec.\n");
                WF.tryDropTable();
            } finally {
                if (rs != null) { try { rs.close(); } catch (SQLException sqlEx) { rs = null; } }
                if (st != null) { try { st.close(); } catch (SQLException sqlEx) { st = null; } }
                try { conn.close(); } catch (SQLException sqlEx) { conn = null; }
            }
            
        } catch (Exception ex) {
            System.out.println("Exception at main(): "+ex.getMessage()+"\n\n"+ex.getClass());
            System.exit(1);
        }
    }
}
