package de.dorrevia.mtext.fop.afp;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.tools.transform.AFPTransformWorker;
import de.dorrevia.mtext.format.DefaultImageUriCategorizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.afp.AFPPaintingState;
import org.apache.fop.afp.AFPResourceInfo;
import org.apache.fop.afp.AFPResourceLevel;
import org.apache.fop.afp.AFPResourceLevelDefaults;
import org.apache.fop.afp.DataStream;
import org.apache.fop.afp.Factory;
import org.apache.fop.afp.modca.FormMap;
import org.apache.fop.afp.modca.IncludedResourceObject;
import org.apache.fop.afp.modca.MediumMap;
import org.apache.fop.afp.util.ResourceAccessor;

/**
 * Extended AFP resource manager from FOP.
 */
public class AFPResourceManager extends org.apache.fop.afp.AFPResourceManager
{
	private static Log log = LogFactory.getLog(AFPResourceManager.class);

	private final Factory mFactory;
	private final AFPStreamer mStreamer;
  
    /** 
     * Output format of the AFP documents. Any format other than
     * {@link AfpDocumentOutputFormat#OUTPUT_FORMAT_DOCUMENT} is transformed on the fly
     * and places all default resource levels inline.
     */
    private AfpDocumentOutputFormat mDocumentOutputFormat;

    private DataStream mDataStream;

    public AFPResourceManager()
    {
    	this(new Factory());
    }

    /**
     * Main constructor
     */
    protected AFPResourceManager(Factory factory)
    {
    	this(factory, new AFPStreamer(factory));
    }

    /**
     * Main constructor
     */
    protected AFPResourceManager(Factory factory, AFPStreamer streamer)
    {
    	super(factory, streamer);

    	setImageUriCategorizer(new DefaultImageUriCategorizer());
    	// Kept here so getFactory and getAFPStreamer return these exact instances.
    	this.mFactory = factory;
    	this.mStreamer = streamer;
    }

    /**
     * Create URI.
     * 
     * @param filename Filename
     */
    public static URI createUri(String filename) throws IOException
    {
    	return org.apache.fop.afp.AFPResourceManager.createUri(filename);
    }

    /** {@inheritDoc} */
    @Override
    public DataStream createDataStream(AFPPaintingState paintingState, OutputStream outputStream) throws IOException
    {
		// A format that was never set is null and is written like OUTPUT_FORMAT_DOCUMENT, so
		// no transform filter is installed then. The filter is set before the data stream
		// is created.
		if (this.mDocumentOutputFormat != null
				&& this.mDocumentOutputFormat != AfpDocumentOutputFormat.OUTPUT_FORMAT_DOCUMENT)
		{
			this.mStreamer.setFinishingFilter(new AFPStreamerFilterTransformOutputFormat());
		}
        
		// Stored so getDataStream returns it; before this it returns null.
		this.mDataStream = super.createDataStream(paintingState, outputStream);
		return this.mDataStream;
    }

    /**
     * Get print level formap.<br>
     * Creates a new "print level" formap if no formmap exists yet.
     */
    public FormMap getPrintLevelFormMap() throws IOException
    {
    	// The streamer creates the print-file form map on the first call and returns that same
    	// object on every later call.
    	return this.mStreamer.getFormMap(new AFPResourceLevel(AFPResourceLevel.PRINT_FILE));
    }

    /**
     * This method creates a medium map object on the print level form map.
     *
     * @return Created medium map object.
     */
    public MediumMap createPrintLevelMediumMap() throws IOException
    {
    	// Each call adds another medium map to the shared print-level form map.
    	MediumMap Map = this.mFactory.createMediumMap(false);
    	getPrintLevelFormMap().addObject(Map);

    	return Map;
    }

    /**
     * Creates a resource file object.
     *
     * @param name Medium map name
     * @param accessor Resource accessor object
     * @param uri File Resource file
     */
    public void addPrintLevelMediumMap(String name, ResourceAccessor accessor, URI uri) throws IOException
    {
    	URI UniqueURI;
    	AFPResourceLevel ResourceLevel;
    	AFPResourceInfo ResourceInfo;
    	IncludedResourceObject Overlay;

    	if (uri == null)
    	{
    		throw new NullPointerException("URI must not be null here.");
    	}

    	// With external resources only, nothing is added and just a warning is logged.
    	if (isExternalResourcesOnly())
    	{
    		log.warn(
    				"'external-resources-only' set - the print level medium map '" + name + "' will not be included!");
    		return;
    	}

    	// Duplicates are detected by resource info built from the accessor's unique ID at
    	// print-file level. A second call for the same URI adds nothing, even under another name.
    	UniqueURI = accessor.getUniqueID(uri);

    	ResourceLevel = new AFPResourceLevel(AFPResourceLevel.PRINT_FILE);
    	ResourceInfo = createIncludedResourceInfo(UniqueURI, ResourceLevel);

    	String IncludeName = getIncludedResourceNameByResourceInfo(ResourceInfo);
    	if (IncludeName == null)
    	{
    		Overlay = new IncludedResourceObject(name, accessor, uri);
    		getPrintLevelFormMap().addObject(Overlay);

    		// remember the medium map so it is included only once
    		addToIncludeNameMaps(name, ResourceInfo);
    	}
    }

  	public void setDocumentOutputFormat(AfpDocumentOutputFormat documentOutputFormat)
  	{
		this.mDocumentOutputFormat = documentOutputFormat;
		
		if (this.mDocumentOutputFormat != AfpDocumentOutputFormat.OUTPUT_FORMAT_DOCUMENT)
		{
			// This only ever switches defaults to inline; setting the document format later does
			// not restore earlier defaults.
			setAllDefaultResourceLevelsInline();
		}
  	}
  	
  	private void setAllDefaultResourceLevelsInline()
  	{
  		AFPResourceLevelDefaults defaults = getResourceLevelDefaults();
    	AFPResourceLevel level = new AFPResourceLevel(AFPResourceLevel.INLINE);

    	// Every default resource level type gets the same INLINE level instance.
    	for (AFPResourceLevelDefaults.AFPDefaultResourceLevelType currentType : AFPResourceLevelDefaults.AFPDefaultResourceLevelType.values())
    	{
    		defaults.setDefaultResourceLevel(currentType, level);
    	}
  	}
    
    @Override
    public Factory getFactory()
    {
        return this.mFactory;
    }

    public AFPStreamer getAFPStreamer()
    {
        return this.mStreamer;
    }

    @Override
    public DataStream getDataStream()
    {
        return this.mDataStream;
    }

    @Override
    public void writeToStream() throws IOException
    {
    	// AFPException is rethrown unchecked inside a RuntimeException; an IOException passes
    	// through unchanged.
    	try
		{
	    	super.writeToStream();
		}
    	catch (AFPException e)
		{
			throw new RuntimeException(e);
		}
    }

    /**
     * Transforms the AFP output into overlay or page segment format on the fly.
     * 
     * @see AFPTransformWorker
     */
    private final class AFPStreamerFilterTransformOutputFormat implements org.apache.fop.afp.AFPStreamer.AFPStreamerFilter
    {
		@Override
		public void filter(InputStream in, OutputStream out) throws IOException
		{
			// The format is read when the filter runs, not when it is installed, so a later
			// setDocumentOutputFormat call takes effect.
			AFPTransformWorker.AFPTransformOutputFormat outputFormat = convertOutputFormat(AFPResourceManager.this.mDocumentOutputFormat);
			new AFPTransformWorker(in, out, outputFormat).run();
		}
	        	
		private AFPTransformWorker.AFPTransformOutputFormat convertOutputFormat(AfpDocumentOutputFormat outputFormat)
		{
			// createDataStream installs this filter only for a set format. A format reset to null
			// afterwards would throw NullPointerException here, since switch on a null enum does.
			switch (outputFormat)
			{
				case OUTPUT_FORMAT_OVERLAY:
					return AFPTransformWorker.AFPTransformOutputFormat.OVERLAY;

				case OUTPUT_FORMAT_PAGE_SEGMENT:
					return AFPTransformWorker.AFPTransformOutputFormat.PAGE_SEGMENT;

				default:
					// Reached for OUTPUT_FORMAT_DOCUMENT, which createDataStream never routes to
					// this filter.
					throw new IllegalArgumentException("This should never happen.");
			}
		}
    }
}
