/*
 * Scores each document from a per-document array that the inherited prepareMinWindow fills;
 * getWeight ignores queryNum.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class MinWindow extends Prototype {

	private double[] wMinWindow = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		prepareMinWindow(queryNum, wMinWindow);
	}

	protected void cleanWeightArrays() {
		cleanArray(wMinWindow);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wMinWindow[documentNum];
	}
}
