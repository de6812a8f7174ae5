/*
 * Mixes three stored per-document scores for a query: tf-idf, a normalized pair score from a table
 * keyed by both distances, and a nearness term from a minimal window. The pair and window tables
 * are read only when b or c is positive.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class MashupThree extends Prototype {
	protected boolean dropTable = true;
	
	private double[] wTfIdfNivc = new double[Document.DOCS_COUNT];
	private double[] wPairIdfSumNormed = new double[Document.DOCS_COUNT];
	private double[] wMinWindow = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		prepareCheapArray(queryNum, "weights_tfidfnivc", wTfIdfNivc);
		
		if (b > 0) {
			prepareCheapArray(queryNum, "weights_pairidfsumnormed_"+distanceInQuery+"_"+distanceInDocument, wPairIdfSumNormed);
		}
		
		if (c > 0) {
			prepareCheapArray(queryNum, "weights_minwindow", wMinWindow);
		}
	}

	protected void cleanWeightArrays() {
		cleanArray(wTfIdfNivc);
		cleanArray(wPairIdfSumNormed);
		cleanArray(wMinWindow);
	}

	protected double getWeight(int documentNum, int queryNum) {
		double near;
		if (wMinWindow[documentNum] > 0) {
			// Window 5 and query length 3 give 1/ln(6), about 0.558.
			near = 1 / Math.log(wMinWindow[documentNum]+4-queries[queryNum].length);
		} else {
			near = 0;
		}
		
		return a * wTfIdfNivc[documentNum] + b * wPairIdfSumNormed[documentNum] + c * near;
	}
	
	public String getTableName() {
		String tmp = "weights_"+tableName+"__"+a+"__"+b+"__"+c+"__"+distanceInQuery+"_"+distanceInDocument;
		// Dots are swapped so that a coefficient such as 0.5 puts no dot in the table name.
		return tmp.replaceAll("\\.", "_");
	}
}
