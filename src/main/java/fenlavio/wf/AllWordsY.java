/*
 * Scores each document from a per-document array that the inherited prepareAllWordsY fills for a
 * query; getWeight reads it by document index only.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class AllWordsY extends Prototype {

	private double[] wAllWordsY = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		prepareAllWordsY(queryNum, wAllWordsY);
	}

	protected void cleanWeightArrays() {
		cleanArray(wAllWordsY);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wAllWordsY[documentNum];
	}
}
