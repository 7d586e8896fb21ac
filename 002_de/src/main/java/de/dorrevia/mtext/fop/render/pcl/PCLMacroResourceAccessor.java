package de.dorrevia.mtext.fop.render.pcl;

import java.net.URI;

import org.apache.fop.apps.FOUserAgent;

/**
 * Encapsulates a resource accessor for PCL macro id resources
 */
public class PCLMacroResourceAccessor extends PCLDefaultResourceAccessor {
	
    /** macro id */
    private final Integer mID;
    
    /** invocation type */
    private final Integer mInvocation; 

    /**
     * Main constructor.
     * 
     * @param userAgent user agent facility
     * @param categoryBaseURI category base URI for resolving absolute path
     * @param baseURI resource base URI
     * @param ext resource file extension
     * @param id macro ID
     * @param invocation invocation type
     */
    public PCLMacroResourceAccessor(FOUserAgent userAgent, String categoryBaseURI, URI baseURI, String ext, Integer id, Integer invocation) {
    	// When built by PCLMacroResourceHandler, exactly one of id and baseURI is non-null, and
    	// invocation is call or overlay.
    	super(userAgent, categoryBaseURI, baseURI, ext);
		mID   		   = id;
		mInvocation    = invocation;
    }

	public Integer getmID() {
		return mID;
	}

	public Integer getmInvocation() {
		return mInvocation;
	}
}
