/*
 * Leaf property showing the charset used for token names. It has no children and no custom
 * descriptor.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class TokenNameCharsetAdapter extends Adapter implements Property
{
	/**
	 * Not checked for null in the constructor; getPropertyValue handles that case.
	 */
	private final Charset mTokenNameCharset;
	
	public TokenNameCharsetAdapter(Charset tokenNameCharset)
	{
		mTokenNameCharset = tokenNameCharset;
	}
	
	@Override
	public List<Property> getProperties()
	{
		return Collections.emptyList();
	}

	@Override
	public String getPropertyName()
	{
		return Messages.getXDomCustomString("tripletInfo.tokenNameCharset");
	}

	@Override
	public String getPropertyValue()
	{
		// A null charset shows "-" so the row is not left blank. Otherwise Charset.toString yields
		// the charset's canonical name.
		return mTokenNameCharset != null ? mTokenNameCharset.toString() : "-";
	}

	@Override
	public boolean hasProperties()
	{
		return false;
	}

	@Override
	public boolean addPropertiesToParent()
	{
		return false;
	}

	@Override
	public void createProperties()
	{
	}

	@Override
	public boolean hasCustomPropertyDescriptor()
	{
		return false;
	}

	@Override
	public IPropertyDescriptor getCustomPropertyDescriptor(String category)
	{
		return null;
	}
}
