/*
 * Scores documents from an array filled by the inherited prepareTfIdfY for a query; queryNum is
 * ignored when reading.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class TfIdfY extends Prototype {

	private double[] wTfIdfY = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		prepareTfIdfY(queryNum, wTfIdfY);
	}

	protected void cleanWeightArrays() {
		cleanArray(wTfIdfY);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wTfIdfY[documentNum];
	}
}
