/*
 * Base node for marking formats: a name, an int position and length, and one dynamic page location
 * for portrait pages and one for landscape pages. Subclasses such as the barcode format add how
 * the marking is drawn.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicPageOperationLocation;
import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * Base of the marking formats: where and how a marking is put on the page.
 */
public class MarkingFormat extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** empty for a format that has no name (the designer's new formats); Marking.inherit compares the names */
	private String name = "";

	/**
	 * Position and length are plain ints that are 0 until set, and neither is range-checked here.
	 */
	private int position;

	private int length;

	/**
	 * Portrait and landscape pages get separate locations, and either one may be null until it is
	 * set.
	 */
	private DynamicPageOperationLocation dynamicPageOperationLocationPortrait;

	private DynamicPageOperationLocation dynamicPageOperationLocationLandscape;

	public String getName()
	{
		return name;
	}

	/**
	 * Also accepts null, which replaces the empty-string default that unnamed formats otherwise
	 * keep.
	 */
	public void setName( String name )
	{
		this.name = name;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition( int position )
	{
		this.position = position;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength( int length )
	{
		this.length = length;
	}

	public DynamicPageOperationLocation getDynamicPageOperationLocationPortrait()
	{
		return dynamicPageOperationLocationPortrait;
	}

	public void setDynamicPageOperationLocationPortrait( DynamicPageOperationLocation dynamicPageOperationLocationPortrait )
	{
		this.dynamicPageOperationLocationPortrait = dynamicPageOperationLocationPortrait;
	}

	public DynamicPageOperationLocation getDynamicPageOperationLocationLandscape()
	{
		return dynamicPageOperationLocationLandscape;
	}

	public void setDynamicPageOperationLocationLandscape( DynamicPageOperationLocation dynamicPageOperationLocationLandscape )
	{
		this.dynamicPageOperationLocationLandscape = dynamicPageOperationLocationLandscape;
	}
}
