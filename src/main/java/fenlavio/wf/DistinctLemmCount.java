/*
 * Scores documents from one per-document array filled by the inherited prepareDistinctLemmCount;
 * queryNum is not used when reading a weight.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class DistinctLemmCount extends Prototype {

	private double[] wDistinctLemmCount = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		prepareDistinctLemmCount(queryNum, wDistinctLemmCount);
	}

	protected void cleanWeightArrays() {
		cleanArray(wDistinctLemmCount);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wDistinctLemmCount[documentNum];
	}
}
