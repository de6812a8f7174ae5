/*
 * Holds evaluation results in public fields, set once through the constructor.
 */
package fenlavio;

public class Metrics {
    public double recall;
    public double precision;
    public double precision5;
    public double precision10;
    public double averagePrecision;
    public double rPrecision;
    /**
     * Replaced by the array given to the constructor, which is kept by reference, not copied.
     */
    public double[] elevenPointMatrix = new double[11];
    
    public Metrics(double recall, double precision, double precision5, double precision10,
            double averagePrecision, double rPrecision, double[] elevenPointMatrix) {
        this.recall = recall;
        this.precision = precision;
        this.precision5 = precision5;
        this.precision10 = precision10;
        this.averagePrecision = averagePrecision;
        this.rPrecision = rPrecision;
        this.elevenPointMatrix = elevenPointMatrix;
    }
    
}
