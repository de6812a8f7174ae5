/*
 * Scores documents from an array filled by the inherited preparePairIdfP, and names its table from
 * tableName and both distances.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class PairIdfP extends Prototype {

	private double[] wPairIdfP = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		preparePairIdfP(queryNum, wPairIdfP);
	}

	protected void cleanWeightArrays() {
		cleanArray(wPairIdfP);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wPairIdfP[documentNum];
	}
	
	public String getTableName() {
		// For example, tableName x with distances 2 and 3 gives weightsx_2_3.
		return "weights"+tableName+"_"+distanceInQuery+"_"+distanceInDocument;
	}
}
