/*
 * Parsed structured field that carries only a type ID and adds nothing to its superclass.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;

public class UnknownParsedSF extends AbstractParsedStructuredField
{

	protected UnknownParsedSF(int typeID)
	{
		super(typeID);
	}

}
