/*
 * Scores documents from an array filled by the inherited preparePairCount, and names its table
 * from tableName and both pair distances.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class PairCount extends Prototype {

	private double[] wPairCount = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		preparePairCount(queryNum, wPairCount);
	}

	protected void cleanWeightArrays() {
		cleanArray(wPairCount);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wPairCount[documentNum];
	}
	
	public String getTableName() {
		// For example, tableName x with distances 2 and 3 gives weightsx_2_3.
		return "weights"+tableName+"_"+distanceInQuery+"_"+distanceInDocument;
	}
}
