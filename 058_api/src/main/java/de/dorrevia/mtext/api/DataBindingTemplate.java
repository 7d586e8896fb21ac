package de.dorrevia.mtext.api;

/**
 * A template used to bind data.
 */
public interface DataBindingTemplate extends CommonTemplate {
}
