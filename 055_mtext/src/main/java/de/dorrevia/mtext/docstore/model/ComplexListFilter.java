package de.dorrevia.mtext.docstore.model;

/**
 * A base class for list filter objects that are made up of other list filters.
 */
public abstract class ComplexListFilter extends ListFilter
{
}
