/*
 * Source implementation that carries an XSD element declaration from XSDDataSource to consumers of
 * getSource; the declaration is fixed at construction, while the system id is a separate mutable
 * field that starts null.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import javax.xml.transform.Source;

import org.eclipse.xsd.XSDElementDeclaration;

public class XSDSource implements Source
{
	private String mSystemId;
	private final XSDElementDeclaration mElementDeclaration;

	public XSDSource(XSDElementDeclaration elementDeclaration)
	{
		mElementDeclaration = elementDeclaration;
	}

	@Override
	public String getSystemId()
	{
		return mSystemId;
	}

	@Override
	public void setSystemId(String systemId)
	{
		mSystemId = systemId;
	}

	public XSDElementDeclaration getElementDeclaration()
	{
		return mElementDeclaration;
	}
}
