/*
 * Gathers ranking metrics for a named weight table into one Metrics object; getMetrics runs
 * prepare first, then calls one private method per metric.
 */
package fenlavio;

/**
 * EvaluateMetrics.java
 *
 * This class includes few methods for evaluating
 * Recall, Precision, ...
 * Now it's interface only..
 */
public class EvaluateMetrics {
    private String tableName;
    
    public EvaluateMetrics(String tableName) {
        this.tableName = tableName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    private void prepare() {
    }
    
    public Metrics getMetrics() {
        prepare();
        
        // Arguments follow the Metrics constructor order, so averagePrecision is passed before
        // rPrecision.
        return new Metrics(
            recall(),
            precision(),
            precision5(),
            precision10(),
            averagePrecision(),
            rPrecision(),
            elevenPointMatrix()
        );
    }
    
    private double recall() {
        return 0;
    }
    
    private double precision() {
        return 0;
    }
    
    private double precision5() {
        return 0;
    }
    
    private double precision10() {
        return 0;
    }
    
    private double rPrecision() {
        return 0;
    }
    
    private double averagePrecision() {
        return 0;
    }
    
    private double[] elevenPointMatrix() {
        // Eleven slots, the size Metrics expects for this matrix.
        return new double[11];
    }
}
