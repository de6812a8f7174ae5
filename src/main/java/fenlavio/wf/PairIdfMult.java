/*
 * Scores documents from an array filled by the inherited preparePairIdfMult, and names its table
 * with a trailing weights suffix.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class PairIdfMult extends Prototype {

	private double[] wPairIdfMult = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		preparePairIdfMult(queryNum, wPairIdfMult);
	}

	protected void cleanWeightArrays() {
		cleanArray(wPairIdfMult);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wPairIdfMult[documentNum];
	}
	
	public String getTableName() {
		// For example, tableName x with distances 2 and 3 gives x_2_3_weights.
		return tableName+"_"+distanceInQuery+"_"+distanceInDocument+"_weights";
	}
}
