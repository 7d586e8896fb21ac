package de.dorrevia.mtext.fop.render.pcl.fonts;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TFMFontMetricsAdditional
{
	private static Log log = LogFactory.getLog( PCLPrinterFont.class );
	private boolean mRewrite;
	private final HashMap<Integer,Integer> mWidths;
	
	/**
	 * Creates a new instance which represents the contents of the given
	 * additional metrics configuration.
	 * @param cfg The additional metrics configuration of the typeface.
	 * @param urlMetrics The location of the given configuration, used for
	 * the warning messages.
	 * @param typeface The typeface of the metrics which shall be extended by 
	 * these additional metrics.
	 */
	public TFMFontMetricsAdditional( Configuration cfg, String urlMetrics, TFMFontMetrics.TFMTypeface typeface )
	{
		String typefaceId = typeface.getId();
		mWidths = new HashMap<Integer,Integer>();
		
		// Defaults to false when the attribute is absent.
		mRewrite = cfg.getAttributeAsBoolean( "rewrite", false ); 
				
		Configuration cfgWidths = cfg.getChild( "widths" );
		
		if( null == cfgWidths )
		{
			log.warn( "Missing 'widths' configuration for the typeface ID='" + typefaceId + 
					"' in the additional metrics '" + urlMetrics + "'" );
		}
		else
		{
			Configuration[] cfgChars = cfgWidths.getChildren( "width" );
			if( 0 == cfgChars.length )
			{
				log.warn( "No char widths configured for the typeface ID='" + typefaceId + 
						"' in the additional metrics '" + urlMetrics + "'" );
			}
			
			// A malformed entry is logged and skipped while the other widths are still read. A
			// repeated char-id keeps the last value.
			for( Configuration cfgChar : cfgChars )
			{
				try
				{
					int charId = cfgChar.getAttributeAsInteger( "char-id" );
					int value = cfgChar.getValueAsInteger();
					mWidths.put( charId, value );
				}
				catch( ConfigurationException e )
				{
					log.warn( "Error parsing '" + urlMetrics + "', typeface ID='" + typefaceId + 
							"' (" + e.getMessage() + ")" );
				}
			}
		}
	}
	
	public boolean rewriteValues()
	{
		return mRewrite;
	}
	
	public boolean hasChar( char c )
	{
		return null != mWidths.get( (int)c );
	}
	
	/**
	 * Throws for characters without an entry, so callers should check hasChar first.
	 */
	public int getWidth( int i )
	{
		Integer width = mWidths.get( i );
		if( null != width )
		{
			return width.intValue();
		}
		
		throw new RuntimeException( "Char not found: " + i );
	}
}
