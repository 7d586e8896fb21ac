/*
 * Indexes configuration files by collecting the resources they reference. A SAX handler checks
 * each element against URL_ATTRIBUTES and reports the listed attribute values as generic
 * references through the base class, which strips an "mtx:" prefix and drops values with any other
 * prefix. Font embed URLs are buffered, each with the line of its font element, until the
 * enclosing font-set ends. They are then joined with the text collected from font-base. The
 * parser's locator is passed to the base class so that every reference carries its line position.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Indexer for *.config files.
 *
 */
public class ConfigurationDependenciesHandler extends AbstractContentSourceHandler {
	/**
	 * Maps a lower-cased tag name to the attribute names whose values are resource references.
	 */
	private static final HashMap<String, List<String>> URL_ATTRIBUTES;
	
	/**
	 * Create instance of configuration parser.
	 * @param dependencyIndexer indexer instance
	 */
	public ConfigurationDependenciesHandler(final AbstractModelDependenciesHandler dependencyIndexer) {
		super(dependencyIndexer);
	}

	@Override
	public boolean canHandle(final IFile source, final MTextCompiler.ChangeType changeType) {
		return WorkbenchResourceType.CONFIGURATION.equals(WorkbenchResourceType.getResourceType(source));
	}
	
	/**
	 * Create XML parser.
	 * @return parser instance
	 */
	@Override
	public DefaultHandler getXMLHandler() {
		return new DefaultHandler() {
			private List<FontRecord> mFonts = new ArrayList<FontRecord>();
			private StringBuilder mFontBase;
			private boolean mReadFontBase = false;
			
		   @Override
		   public void startElement(
		           final String uri, final String localName,
		            String qName, final Attributes attributes)
        	   throws SAXException {
			   
			   if("font".equalsIgnoreCase(qName)) {
				   String ref = attributes.getValue("embed-url");
				   if(ref != null) {
					   // The line info is captured now because the locator will have moved on by
					   // the time font-set closes and the reference is written.
					   mFonts.add(new FontRecord(getCurrentLine(), ref));
				   }
			   } else if("font-base".equalsIgnoreCase(qName)) {
				   mFontBase = new StringBuilder();
				   mReadFontBase = true;
			   } else {
				   // get tag name without potential mtx: prefix
				   final String tagName = (qName.indexOf(":") < 0) ? qName.toLowerCase() : qName.split(":")[1].toLowerCase();
				   List<String> l = URL_ATTRIBUTES.get(tagName);
				   if(l != null) {
					   for (String attr : l) {
						   if(attr != null) {
							   String ref = attributes.getValue(attr);
							   if(ref != null) {
								   addModelReference(ResourceType.GENERIC, ref);
							   }    
						   }
					   }
				   }
			   }
		   }

		   @Override
		public void characters(char[] chars, int start, int length) throws SAXException {
			   if(mReadFontBase) {
				   // Characters can arrive in several chunks, so the text is appended until
				   // font-base ends.
				   mFontBase.append(new String(chars, start, length));
			   }
		}

		@Override
		public void endElement(String uri, String localName, String qName)
        	   throws SAXException {
			   if("font-base".equalsIgnoreCase(qName)) {
				   mReadFontBase = false;
			   } else if("font-set".equalsIgnoreCase(qName)) {
				   writeReferences();
				   // Clearing keeps fonts out of the next font-set. mFontBase is not reset, so a
				   // later font-set without its own font-base reuses the previous base.
				   mFonts.clear();
			   }
		   }

			private void writeReferences() {
				// Without any font-base, no font references are reported, and the caller still
				// clears the list.
				if(mFontBase == null) {
					return;
				}
				for (FontRecord fontRecord : mFonts) {
					// A base of "fonts" and an embed-url of "arial.ttf" give "fonts/arial.ttf".
					// The font-base text is not trimmed, so surrounding whitespace becomes part of
					// the reference.
					final String ref = mFontBase.toString() + "/" + fontRecord.getFontName();
				    addModelReference(fontRecord.getLineInfo(), ResourceType.GENERIC, ref);
				}
			}

		@Override
        public void setDocumentLocator(final Locator locator) {
	       super.setDocumentLocator(locator);
	       // Storing the locator lets getCurrentLine report the line of the element being parsed.
	       setLocator(locator);
        }
		   
		class FontRecord {
			private LineInfo mLineInfo;
			private String mFontName;

			public FontRecord(final LineInfo lineInfo, final String fontName) {
				mLineInfo = lineInfo;
				mFontName = fontName;
			}

			public LineInfo getLineInfo() {
				return mLineInfo;
			}

			public String getFontName() {
				return mFontName;
			}
		}
	   };
	}
	
	static {
		// keys are lower case, tag names are lower-cased before lookup
		URL_ATTRIBUTES = new HashMap<String, List<String>>();
	    URL_ATTRIBUTES.put("watermark", Collections.singletonList("resource"));
	    URL_ATTRIBUTES.put("enclosure", Collections.singletonList("url"));
	    ArrayList<String> l = new ArrayList<String>();
	    l.add("pageTemplate");
	    l.add("formatUrl");
	    l.add("url");
	    l.add("scriptUrl");
	    URL_ATTRIBUTES.put("extensionconfiguration", l);
	    URL_ATTRIBUTES.put("drawimagemetadata", Collections.singletonList("url"));
	}	
}
