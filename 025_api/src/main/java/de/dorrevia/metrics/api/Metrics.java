package de.dorrevia.metrics.api;

/**
 * Metrics collection is based on counters. Counters should only be incrementable. They cannot be set to a specific
 * value or exhibit absolute state. 
 */
public interface Metrics {
    /** 
     * Increments a counter once.
     * @param pCounterName counterName of the counter.
     * @param pTags tags for the counter - a counter with optional tags can be distinguished
     * from the same counter without tags.
     */
    public void incrementPositiveCounter(String pCounterName, String... pTags);
    
    /** 
     * Increments a counter by the given addition.
     * @param pCounterName counterName of the counter.
     * @param pTags tags for the counter - a counter with optional tags can be distinguished
     * from the same counter without tags.
     * @param pAddition addition to add to the counter. Must be positive.
     */
    public void incrementPositiveCounter(String pCounterName, double pAddition, String... pTags);
    
    /** 
     * Starts a timer to measure the duration until
     * {@link Metrics#stopTimerAndMeasure(MetricsTimerToken, String, String...)} is called. 
     */
    public MetricsTimerToken startTimer();
        
    /**
     * Stops a timer, measures the duration and stores it in the measure specified by pCounterName and pTags.
     * @param pTimer timer started using {@link Metrics#startTimer()}.
     * @param pCounterName name of the counter to store the result.
     * @param pTags tags for the counter to store the result.
     */
    public void stopTimerAndMeasure(MetricsTimerToken pTimer, String pCounterName, String... pTags);
}
