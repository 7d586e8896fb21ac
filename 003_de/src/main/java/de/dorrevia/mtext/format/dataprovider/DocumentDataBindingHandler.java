/*
 * Reads a data-binding descriptor through SAX callbacks and passes its values to a Builder
 * supplied by the caller. Element text collects in one buffer that each start tag clears, so an
 * end tag sees the text of a leaf element. A state marker records whether parsing is inside a
 * DataSource or a DataMapping, which decides where the shared Name and Produces tags go. Each data
 * source is reported once, at the end of its first DataMapping or at its own end, and always
 * before its mappings.
 */
package de.dorrevia.mtext.format.dataprovider;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentDataBindingHandler extends DefaultHandler {
	
	public static final String DATA_MAPPING_TAG = "DataMapping";
	public static final String MAPPING_TAG = "Mapping";
	public static final String DATA_SOURCE_NAME_TAG = "Name";
	public static final String DATA_SOURCE_TAG = "DataSource";
	public static final String TEMPLATE_TAG = "Template";
	public static final String PRODUCES_TAG = "Produces";
	public static final String RESOURCE_TAG = "Resource";
	public static final String TITLE_TAG = "title";
	public static final String DESCRIPTION_TAG = "description";
	public static final String ICON_TAG = "icon";
	public static final String IMAGE_TAG = "image";
	
	
	/**
	 * ROOT is outside any data source, DATASOURCE is inside one and DATAMAPPING is inside a
	 * mapping; endElement reads it to route Name and Produces.
	 */
	private static enum CurrentNode {ROOT, DATASOURCE, DATAMAPPING };

	
	/**
	 * SAX may split one text run across several characters calls, so text is appended here and
	 * only cleared at the next start tag.
	 */
	private final StringBuffer mCharacters = new StringBuffer();
	private final Builder mBuilder;
	
	private String mMappingUrl;
	private String mMappingName;
	private CurrentNode mCurrentNode = CurrentNode.ROOT;
	private String mDataSourceName;
	/**
	 * Keeps a data source from being reported twice; it is cleared at each DataSource start tag.
	 */
	private boolean mDataSourceAdded;
	private String mDataSourceProduces;
	private String mMappingProduces;
	private String mDataSourceResource;
	
	public static interface Builder {
		
		void setTemplateName(String name) throws SAXException;
		
		void addMapping(String datasourceName, String mappingUrl, String mappingName, String produces) throws SAXException;
		
		void addDataSource(String dataSourceName, String produces, String resource) throws SAXException;
		
		void setTitle( String title ) throws SAXException;
		
		void setDescription( String description ) throws SAXException;

		void setIcon( String icon );

		void setImage( String image );
	}

	public DocumentDataBindingHandler( Builder builder ) {
		mBuilder = builder;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		
		// Clearing here keeps parent text and whitespace before a child out of the child's value.
		mCharacters.setLength( 0 );
		
		if ( DATA_SOURCE_TAG.equals( localName ) ) {
			mCurrentNode = CurrentNode.DATASOURCE;
			mDataSourceAdded = false;
			mDataSourceResource = null;
		}
		else if ( DATA_MAPPING_TAG.equals( localName ) ) {
			mCurrentNode = CurrentNode.DATAMAPPING;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
		throws SAXException {
		if ( TEMPLATE_TAG.equals( localName ) ) {
			mBuilder.setTemplateName( mCharacters.toString() );
		}
		else if ( DATA_SOURCE_TAG.equals( localName ) ) {
			checkDataSourceAdded();
			mCurrentNode = CurrentNode.ROOT;
		}
		else if ( DATA_SOURCE_NAME_TAG.equals( localName ) ) {
			// A Name outside a DataSource, such as one inside a DataMapping, is taken as the
			// mapping name.
			if ( mCurrentNode == CurrentNode.DATASOURCE ) {
				mDataSourceName = mCharacters.toString();
			}
			else {
				mMappingName = mCharacters.toString();
			}
		}
		else if ( MAPPING_TAG.equals( localName ) ) {
			mMappingUrl = mCharacters.toString();
		}
		else if ( DATA_MAPPING_TAG.equals( localName ) ) {
			// The data source is reported first, so its Name, Produces and Resource must come
			// before the end of its first DataMapping to reach the builder.
			checkDataSourceAdded();
			mBuilder.addMapping( mDataSourceName, mMappingUrl, mMappingName, mMappingProduces );
			mMappingProduces = null;
			
			// Later Name or Produces tags belong to the data source again.
			mCurrentNode = CurrentNode.DATASOURCE;
		}
		else if ( PRODUCES_TAG.equals( localName ) ) {
			if ( mCurrentNode == CurrentNode.DATASOURCE ) {
				mDataSourceProduces = mCharacters.toString();
			}
			else {
				mMappingProduces = mCharacters.toString();
			}
		}
		else if ( RESOURCE_TAG.equals( localName ) ) {
			if ( mCurrentNode == CurrentNode.DATASOURCE ) {
				mDataSourceResource = mCharacters.toString();
			}
		}
		else if ( TITLE_TAG.equals( localName ) ) {
			mBuilder.setTitle( mCharacters.toString() );
		}
		else if ( DESCRIPTION_TAG.equals( localName ) ) {
			mBuilder.setDescription( mCharacters.toString() );
		}
		else if ( ICON_TAG.equals( localName ) ) {
			mBuilder.setIcon( mCharacters.toString() );
		}
		else if ( IMAGE_TAG.equals( localName ) ) {
			mBuilder.setImage( mCharacters.toString() );
		}
	}

	/**
	 * Calls addDataSource at most once per DataSource element, then clears its Produces value; the
	 * name is kept for later mappings.
	 */
	private void checkDataSourceAdded() throws SAXException {
		if ( !mDataSourceAdded ) {
			mBuilder.addDataSource( mDataSourceName, mDataSourceProduces, mDataSourceResource );
			mDataSourceProduces = null;
			mDataSourceAdded = true;
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// For example, text "ab" delivered as "a" then "b" still yields "ab" at the end tag.
		mCharacters.append( ch, start, length );
	}
}
