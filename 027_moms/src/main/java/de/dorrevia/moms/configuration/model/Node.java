package de.dorrevia.moms.configuration.model;

/**
 * Common base class of the moms configuration model objects. The validators hand such objects to
 * their NodeResolver to find the configuration XML node they were read from.
 */
public class Node
{
}
