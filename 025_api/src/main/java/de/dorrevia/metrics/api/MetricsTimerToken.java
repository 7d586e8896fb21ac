package de.dorrevia.metrics.api;

/**
 * Timer ID used to time a duration.
 */
public interface MetricsTimerToken {

}
