/*
 * Keeps a single shared empty list, reachable only through getInstance because the constructor is
 * private.
 */
package de.dorrevia.mtext.tonic.dom.element;

/**
 * Element list which contains no elements.
 */
public final class EmptyElementList extends EmptyItemList implements ElementList
{
	private static final ElementList INSTANCE = new EmptyElementList();
	
	public static ElementList getInstance()
	{
		return INSTANCE;
	}
	
	private EmptyElementList()
	{		
	}
}
