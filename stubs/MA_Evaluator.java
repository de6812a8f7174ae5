/*
 * Stand-in for the external evaluator that Calculate starts as "java -cp romip2003.jar
 * MA_Evaluator": reads the run file written by Prototype.createXmlFile (-r) and the relevance
 * judgements (-mx), and prints per topic and as the mean over topics the relevant retrieved,
 * precision, recall, precision at 10 and average precision. Judgements file:
 * <judgements><task taskID="arw3"><doc relevant="yes">url</doc>...</task>...</judgements>
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MA_Evaluator {
    public static void main(String[] args) {
        String judgementsFile = null, runFile = null, task = "";
        boolean onlyNonzero = false, byTopics = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-mx")) judgementsFile = args[++i];
            else if (args[i].equals("-r")) runFile = args[++i];
            else if (args[i].equals("-t")) task = args[++i];
            else if (args[i].equals("-use_only_nonzero_topics")) onlyNonzero = true;
            else if (args[i].equals("-print_by_topics")) byTopics = true;
        }
        Map<String, List<String>> run = new HashMap<>();
        Map<String, Set<String>> relevant = new LinkedHashMap<>();
        String file = runFile;
        try {
            // Without namespace awareness, so the unbound romip: prefix of the run file is accepted.
            NodeList lists = parse(runFile).getElementsByTagName("doclist");
            for (int i = 0; i < lists.getLength(); i++) {
                Element list = (Element) lists.item(i);
                List<String> docs = new ArrayList<>();
                NodeList ids = list.getElementsByTagName("docID");
                for (int j = 0; j < ids.getLength(); j++) docs.add(ids.item(j).getTextContent().trim());
                run.put(list.getAttribute("taskID"), docs);
            }
            file = judgementsFile;
            NodeList tasks = parse(judgementsFile).getElementsByTagName("task");
            for (int i = 0; i < tasks.getLength(); i++) {
                Element topic = (Element) tasks.item(i);
                Set<String> docs = new HashSet<>();
                NodeList judged = topic.getElementsByTagName("doc");
                for (int j = 0; j < judged.getLength(); j++) {
                    if (((Element) judged.item(j)).getAttribute("relevant").equals("yes")) {
                        docs.add(judged.item(j).getTextContent().trim());
                    }
                }
                relevant.put(topic.getAttribute("taskID"), docs);
            }
        } catch (Exception ex) {
            System.out.println("Error: cannot read " + file + ": " + ex.getMessage());
            return;
        }
        System.out.println("Run " + runFile + ", judgements " + judgementsFile + ", task " + task);
        double[] sum = new double[5];
        int topics = 0;
        for (Map.Entry<String, Set<String>> topic : relevant.entrySet()) {
            Set<String> rel = topic.getValue();
            if (onlyNonzero && rel.isEmpty()) continue;
            List<String> docs = run.getOrDefault(topic.getKey(), new ArrayList<>());
            int found = 0, foundAt10 = 0;
            double precisionSum = 0;
            for (int i = 0; i < docs.size(); i++) {
                if (rel.contains(docs.get(i))) {
                    found++;
                    if (i < 10) foundAt10++;
                    precisionSum += (double) found / (i + 1);
                }
            }
            double[] m = {found, docs.isEmpty() ? 0 : (double) found / docs.size(),
                rel.isEmpty() ? 0 : (double) found / rel.size(), foundAt10 / 10.0,
                rel.isEmpty() ? 0 : precisionSum / rel.size()};
            if (byTopics) System.out.println(line("Topic " + topic.getKey(), m));
            for (int i = 0; i < m.length; i++) sum[i] += m[i];
            topics++;
        }
        for (int i = 0; i < sum.length; i++) sum[i] = topics == 0 ? 0 : sum[i] / topics;
        System.out.println(line("Mean over " + topics + " topics", sum));
    }

    static org.w3c.dom.Document parse(String fileName) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
    }

    static String line(String title, double[] m) {
        return String.format(java.util.Locale.ROOT,
            "%s: relevant retrieved %.2f, precision %.4f, recall %.4f, P@10 %.4f, AP %.4f",
            title, m[0], m[1], m[2], m[3], m[4]);
    }
}
