/*
 * Holds preview and print settings as named keys through the put/get methods inherited from
 * DocumentWindowConfiguration. Each accessor reads one key with a default. The execute-procedure
 * accessors prefer their own preview keys and otherwise fall back to the inherited settings.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.clientserver.IPrintConfiguration;
import de.dorrevia.mtext.clientserver.IShowDocumentPreviewConfiguration;

import java.util.Date;

public class ShowDocumentPreviewConfiguration extends DocumentWindowConfiguration
			implements IShowDocumentPreviewConfiguration, IPrintConfiguration
{
	public void setErrorModelName( String name )
	{
		put( "errorModelName", (Object)name );
	}

	public String getErrorModelName()
	{
		return getStringValue( "errorModelName", null );
	}
	
	public void setPrintAllSwitch( int value )
	{
		// Only 1 and 2 are kept; any other value is stored as 0. For example, setPrintAllSwitch(7)
		// makes getPrintAllSwitch return 0.
		switch (value)
		{
		case 1:
		case 2:
			put( "printAll", value );
			break;
		default:
			put( "printAll", 0 );
			break;
		}
	}

	public int getPrintAllSwitch()
	{
		return getIntegerValue( "printAll", 0 ); 
	}

	public String getVariable90Print()
	{
		return getStringValue( "variable90Print", null );
	}
	
	public void setVariable90Print( String value )
	{
		put( "variable90Print", value );
	}
	
	public boolean isPrintOffline( boolean defaultValue )
	{
		// The defaultValue argument is ignored and false is returned.
		return false;
	}

	public boolean isPrintJobPart()
	{
        return getBooleanValue( "printJobPart", false );
	}
	
	public Date getResourceTimestamp()
	{
		Object result = get( "resourceTimestamp" );  
		// A value stored under this key that is not a Date reads as null.
		return (result instanceof Date ? (Date) result : null) ;
	}

	public void setResourceTimestamp( Date timestamp )
	{
		put( "resourceTimestamp", (Object)timestamp );
	}

	public DocumentVersion getDocumentVersion()
	{
		Object result = get( "documentVersion" );  
		return (result instanceof DocumentVersion ? (DocumentVersion) result : null) ;
	}
	
	public void setDocumentVersion( DocumentVersion version )
	{
		put( "documentVersion", (Object)version );
	}

	public String getMfdDestinationName()
	{
		return getStringValue( "mfdDestination", null );
	}
	
	public void setMfdDestinationName( String mfdDestinationName )
	{
		put( "mfdDestination", (Object)mfdDestinationName );
	}

	public String[] getAdditionalDestinationsNames()
	{
		return getStringArrayValue( "additionalDestinations", null );
	}
	
	public void setAdditionDestinationsNames( String[] additionalDestinationsNames )
	{
		put( "additionalDestinations", (Object) additionalDestinationsNames );
	}

	public String getExecuteProcedureName()
	{
		String result = getStringValue( "previewExecuteProcedureName", "" );
		// A missing or empty preview procedure name falls back to the inherited procedure name.
		return (result.length( ) == 0 ? super.getExecuteProcedureName() : result );
	}
	
	public void setExecuteProcedureName( String value )
	{
		put( "previewExecuteProcedureName", value);
	}

	public Object[] getExecuteProcedureParameters()
	{
		Object [] result;
		
		result = getArrayValue( "previewExecuteProcedureParameters", null );
		if (result != null)
			return result;
		else {
			// When a preview procedure name is set but it has no preview parameters, null is
			// returned. This keeps the inherited parameters from being paired with the preview
			// procedure; with neither key set, the inherited parameters are used.
			boolean procConfigured = getStringValue( "previewExecuteProcedureName", "" ).length( ) > 0;
			return (procConfigured ? null : super.getExecuteProcedureParameters() );
		}
	}

	public boolean isRegressionTest()
	{
		return getBooleanValue( "regressionTest", false );
	}

	public void setRegressionTest( boolean value )
	{
		put( "regressionTest", value );
	}

	public Date getFixedDate()
	{
		Object result = get( "fixedDate" );  
		return (result instanceof Date ? (Date) result : null) ;
	}	
	
	public void setFixedDate( Date date )
	{
		put( "fixedDate", (Object)date );
	}
	
	public String getFormatterDestination()
	{
		return getStringValue( "formatterDestination", null );
	}
}
