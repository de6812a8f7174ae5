/*
 * Scores each document from an array that the inherited prepareTfIdfNivc fills for a query;
 * getWeight reads it by document index.
 */
package fenlavio.wf;

import fenlavio.Document;
import fenlavio.Prototype;

public class TfIdfNivc extends Prototype {

	private double[] wTfIdfNivc = new double[Document.DOCS_COUNT];

	protected void prepareForCalculations(int queryNum) {
		prepareTfIdfNivc(queryNum, wTfIdfNivc);
	}

	protected void cleanWeightArrays() {
		cleanArray(wTfIdfNivc);
	}

	protected double getWeight(int documentNum, int queryNum) {
		return wTfIdfNivc[documentNum];
	}
}
