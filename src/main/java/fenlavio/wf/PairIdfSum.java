/*
 * Scores documents from an array filled by the inherited preparePairIdfSum, and names its table
 * from tableName and both distances.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class PairIdfSum extends Prototype {

	private double[] wPairIdfSum = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		preparePairIdfSum(queryNum, wPairIdfSum);
	}

	protected void cleanWeightArrays() {
		cleanArray(wPairIdfSum);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wPairIdfSum[documentNum];
	}
	
	public String getTableName() {
		// For example, tableName x with distances 2 and 3 gives weightsx_2_3.
		return "weights"+tableName+"_"+distanceInQuery+"_"+distanceInDocument;
	}
}
