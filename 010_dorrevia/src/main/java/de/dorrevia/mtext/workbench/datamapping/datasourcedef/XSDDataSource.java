/*
 * DataSource for a chosen XSD root element declaration: getSource returns a new XSDSource around
 * that declaration on each call, and getDataProvider is unsupported. The source therefore
 * describes schema structure only.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;

import java.io.IOException;

import javax.xml.transform.Source;

import org.eclipse.xsd.XSDElementDeclaration;

public class XSDDataSource extends DataSource
{
	private final XSDElementDeclaration mElementDeclaration;

	public XSDDataSource(XSDElementDeclaration elementDeclaration)
	{
		mElementDeclaration = elementDeclaration;
	}

	public DataProvider getDataProvider() throws IOException
	{
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public Source getSource() throws IOException
	{
		return new XSDSource(mElementDeclaration);
	}
}
