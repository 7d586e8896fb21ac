package de.dorrevia.metrics.api;

/**
 * Dummy implementation of the {@link Metrics} API, if no provider implementation is found on class path.
 */
class EmptyMetricsImpl implements Metrics {

    @Override
    public void incrementPositiveCounter(String pCounterName, String... pTags) {
    }

    @Override
    public void incrementPositiveCounter(String pCounterName, double pAddition, String... pTags) {
    }

    @Override
    public MetricsTimerToken startTimer() {
        // Callers receive null here; this class's stopTimerAndMeasure ignores whatever token it
        // gets.
        return null;
    }

    @Override
    public void stopTimerAndMeasure(MetricsTimerToken pTimer, String pCounterName, String... pTags) {
    }

}
