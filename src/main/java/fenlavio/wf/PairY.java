/*
 * Scores documents from an array filled by the inherited preparePairY; it sets the inherited
 * distance fields to 2, which -pdiq and -pdid still override.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class PairY extends Prototype {

	private double[] wPairY = new double[Document.DOCS_COUNT];
	{
		distanceInQuery = 2;
		distanceInDocument = 2;
	}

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
