/*
 * Scores documents from an array filled by the inherited preparePairY; it declares its own
 * distance fields, both set to 2.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class PairY extends Prototype {

	private double[] wPairY = new double[Document.DOCS_COUNT];
	protected int distanceInQuery = 2;
	protected int distanceInDocument = 2;

	protected void prepareForCalculations(int queryNum) {
		preparePairY(queryNum, wPairY);
	}

	protected void cleanWeightArrays() {
		cleanArray(wPairY);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wPairY[documentNum];
	}
}
