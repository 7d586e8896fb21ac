package de.dorrevia.moms.documentprocessor.operation;

import java.io.Serializable;

/**
 * This is a marker interface for PageOperations. Implementations have to be serializable.
 */
public interface PageOperation extends Serializable {
}
