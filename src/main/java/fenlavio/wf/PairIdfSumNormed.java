/*
 * Scores documents from an array filled by the inherited preparePairIdfSumNormed, and names its
 * table from tableName and both distances.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class PairIdfSumNormed extends Prototype {

	private double[] wPairIdfSumNormed = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		preparePairIdfSumNormed(queryNum, wPairIdfSumNormed);
	}

	protected void cleanWeightArrays() {
		cleanArray(wPairIdfSumNormed);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wPairIdfSumNormed[documentNum];
	}
	
	public String getTableName() {
		// With tableName pairidfsumnormed, this gives the weights_pairidfsumnormed_<q>_<d> tables
		// that the Mashup classes read.
		return "weights_"+tableName+"_"+distanceInQuery+"_"+distanceInDocument;
	}
}
