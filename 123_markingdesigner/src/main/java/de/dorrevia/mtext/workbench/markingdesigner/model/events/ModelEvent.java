/*
 * Base type for model change events; each one carries an id, a name and the designer object it
 * came from. Its constructor is package-private, so only event classes in this package can create
 * one.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.events;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

public abstract class ModelEvent
{	
	/**
	 * Event ids, one for each subclass here: 1 property change, 2 set bounds, 3 structure change.
	 */
	public static final int PROPERTY_CHANGE_EVENT_ID = 1;
	public static final int SET_BOUNDS_EVENT_ID = 2;
	public static final int STRUCTURE_CHANGE_EVENT_ID = 3;
    
	/**
	 * Each subclass passes its own fully qualified class name here.
	 */
	private final String mName;
	private final int mIdent;
    private final AbstractDesignerObject mSource; 
    
    ModelEvent(int ident, String name, AbstractDesignerObject source)
    {
    	this.mIdent = ident;
    	this.mName = name;
    	this.mSource = source;
    }
    
    public final String getName()
    {
    	return this.mName;
    }
    
    public final int getIdent()
    {
    	return this.mIdent;
    }
    
    public final AbstractDesignerObject getSource()
    {
    	return this.mSource;
    }
}
