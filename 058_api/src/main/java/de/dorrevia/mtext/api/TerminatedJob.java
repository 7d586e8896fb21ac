package de.dorrevia.mtext.api;

/**
 * An implementation for a terminated job thats only used for internal use.
 */
abstract class TerminatedJob implements Job {
}
