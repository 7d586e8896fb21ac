package de.dorrevia.mtext.config;

import org.apache.avalon.framework.configuration.Configuration;

import java.util.Map;

import javax.xml.transform.Source;

import org.apache.fop.afp.fonts.tools.FontDataCachesHolder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontEventAdapter;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontManager;
import org.apache.fop.fonts.FontManagerConfigurator;
import org.apache.fop.fonts.FontResolver;
import org.apache.fop.image.FontInfoCacheContainer;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.PrintRendererConfigurator;
import org.apache.fop.render.bitmap.BitmapRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFUtil;

/**
 * Sets up and caches the font infos of document handlers, in place of
 * 'org.apache.fop.render.intermediate.IFUtil'.
 */
public class FontsConfigurationUtil
{
    /**
     * Shorthand for the full overload with no print-renderer fallback and no font protection.
     */
    public static void setupFonts(IFDocumentHandler documentHandler, String destination, FontInfoCacheContainer fontInfoCaches) throws FOPException
    {
        setupFonts(documentHandler, destination, fontInfoCaches, false, false);
    }

    /**
     * Unregisters the handler from the font data cached for this destination. If nothing is cached
     * for it, this does nothing.
     */
    public static void detachDocumentHandler(IFDocumentHandler documentHandler, String destination, FontInfoCacheContainer fontInfoCaches)
    {
        Map<String, FontInfo.FontInfoData> fontInfoCache = fontInfoCaches.getFontInfoCache();
        FontInfo.FontInfoData fontInfoData = fontInfoCache.get(destination);
        if (fontInfoData != null)
        {
            fontInfoData.unregisterHandler(documentHandler);
        }
    }

    /**
     * Sets up the FontInfo configuration for the IFDocumentHandler.
     * @param documentHandler reference to the {@link IFDocumentHandler} object.
     * @param destination destination string
     * @param fontInfoCaches font info caches data
     * @param doPrintConfigInit defines if the print renderer configurator and 
     *          therefore the {@link PrintRendererConfigurator#setupFontInfo(IFDocumentHandler, FontInfo)}
     *          method should be called if the private font infos list is empty.
     * @param protectFonts flag that defines if registered fonts for that document 
     * 		 handler should be protected from unregistering by other document handlers. 
     * 
     * @throws FOPException thrown when FOP throws an exception
     */
    public static void setupFonts(IFDocumentHandler documentHandler, String destination, FontInfoCacheContainer fontInfoCaches, boolean doPrintConfigInit, 
    										boolean protectFonts) throws FOPException
    {
        // The same destination key is used in all three caches, so each cache holds at most one
        // font data object per destination.
        FOUserAgent userAgent = documentHandler.getContext().getUserAgent();

		// setup bitmap font infos
        boolean isBitmapInfoSet = false;
        Map<String, FontInfo.FontInfoData> bitmapFontInfoCache = fontInfoCaches.getBitmapFontInfoCache();
        FontInfo.FontInfoData bitmapFontInfoData = bitmapFontInfoCache.get(destination);
        // Bitmap font data is built only on the first call for a destination. Later calls treat
        // non-empty cached data as "a bitmap font set is configured".
        if (bitmapFontInfoData == null)
        {
            FontInfo bitmapFontInfo = new FontInfo("B", destination);
            bitmapFontInfo.setEventListener(new FontEventAdapter(userAgent.getEventBroadcaster()));
            
    		// apply bitmap font settings
            isBitmapInfoSet = setupBitmapFonts(bitmapFontInfo, userAgent);
            
            bitmapFontInfoData = bitmapFontInfo.getData();
            bitmapFontInfoCache.put(destination, bitmapFontInfoData);
        }
        else 
        	isBitmapInfoSet = !bitmapFontInfoData.isEmpty();
        
        // setup complete bitmap font info cache (calling setupBitmapFonts for the 
        // second time, but now with the renderer configuration)
        Map<String, FontInfo.FontInfoData> completeBitmapFontInfoCache = fontInfoCaches.getCompleteBitmapFontInfoCache();
        FontInfo.FontInfoData completeBitmapFontInfoData = completeBitmapFontInfoCache.get(destination);
        if (completeBitmapFontInfoData == null)
        {
        	// With a bitmap-generating font set configured, both caches share one data object for
        	// this destination.
        	if (isBitmapInfoSet)
        		// reuse the bitmap font infos if a bitmap font configuration exists
        		completeBitmapFontInfoCache.put(destination, bitmapFontInfoData);
        	else
        	{
	            // Otherwise the complete set is built from the handler's renderer configuration,
	            // non-strict and silent.
	            FontInfo completeBitmapFontInfo = new FontInfo("C", destination);
	            
	            // actually setup those complete bitmap fonts
	            setupBitmapFonts(completeBitmapFontInfo, userAgent, documentHandler);
	            
	            completeBitmapFontInfoData = completeBitmapFontInfo.getData();
	            completeBitmapFontInfoCache.put(destination, completeBitmapFontInfoData);
        	}
        }

        // setup normal font infos
        Map<String, FontInfo.FontInfoData> fontInfoCache = fontInfoCaches.getFontInfoCache();
        FontInfo.FontInfoData fontInfoData = fontInfoCache.get(destination);
        // The first call for a destination builds and caches the font info. Later calls wrap the
        // cached data in a new FontInfo for the handler.
        if (fontInfoData == null)
        {
            FontInfo fontInfo = new FontInfo("F", destination);
            fontInfo.setEventListener(new FontEventAdapter(userAgent.getEventBroadcaster()));
            
        	IFUtil.setupFonts(documentHandler, fontInfo);
            
            // If setup left no default font, the print configurator is tried when triplets are
            // empty and allowed. Otherwise the first triplet's internal key becomes the default.
            if (fontInfo.getInternalFontKey(Font.DEFAULT_FONT) == null)
            {
            	if (fontInfo.getFontTriplets().isEmpty())
            	{                
	            	if(doPrintConfigInit)
	            	{
			            PrintRendererConfigurator printRendererConfigurator = new PrintRendererConfigurator(userAgent);
			            printRendererConfigurator.setupFontInfo(documentHandler, fontInfo);
	            	}
            	}
            	else 
            	{
	            	// use the first registered font as the default font
            		fontInfo.addFontProperties(fontInfo.getFontTriplets().values().iterator().next(), Font.DEFAULT_FONT);                        
            	}
            }
            
            fontInfoCache.put(destination, fontInfo.getData());
        }
        else
        {
            // An empty destination skips both the dynamic font reset and the handler registration.
            if (!"".equals(destination))
            {
            	// Dynamic fonts and the common AFP font data cache are reset only while no handler
            	// holds this FontInfo data.
            	if (fontInfoData.isFontInfoFree())
            	{
            		// if FontInfo objects are not used from within one handler,
            		// dynamic fonts can be resetted
    	            fontInfoData.resetDynamicFonts();
    	            
    	            FontDataCachesHolder.getCommonInstance().refresh();
            	}

            	// the protectFonts flag can be used to protect fonts
            	// from unregistering on other document handlers.
        		if(protectFonts)
        		{
	            	fontInfoData.registerHandler(documentHandler); 
        		}
           }
            
            FontInfo fontInfo = new FontInfo(fontInfoData);
            
            documentHandler.setFontInfo(fontInfo);            
        }
    }

	/**
	 * Builds a separate, non-strict font manager from the bitmap-generating font set instead of
	 * the factory's shared one.
	 */
	private static FontManager createBitmapFontManager( Configuration cfg) throws FOPException
	{
		FontManager result = new FontManager();
		
		FontManagerConfigurator configurator = new FontManagerConfigurator( cfg);
		configurator.configure( result, false);
		
		return result;
	}
    
	/**
	 * Returns the factory's shared font manager, so fonts configured there are reused here.
	 */
	private static FontManager createRegularFontManager( FOUserAgent userAgent) throws FOPException
	{
		return userAgent.getFactory().getFontManager();
	}
	
	/**
	 * Returns true only if the user config has a "bitmap-generating-font-set" child. Strict and
	 * silent are passed as null.
	 */
	private static boolean setupBitmapFonts(FontInfo fontInfo, FOUserAgent userAgent) throws FOPException 
	{
		Configuration config = getBitmapFontConfiguration( userAgent);
		
		boolean isSet = config != null;

		if( isSet)
			setupBitmapFonts(fontInfo, userAgent, config, 
					FontsConfigurationUtil.createBitmapFontManager( config),
					null, null);
		
		return isSet;
	}
	
	/**
	 * Configures from the renderer config for the handler's MIME type. The result is false when
	 * the handler has no such config.
	 */
	private static boolean setupBitmapFonts(FontInfo fontInfo, FOUserAgent userAgent, IFDocumentHandler documentHandler) throws FOPException 
	{
		Configuration config = getRegularConfiguration( documentHandler);
		
		boolean isSet = config != null;
		
		if( isSet)
			setupBitmapFonts(fontInfo, userAgent, config, 
					FontsConfigurationUtil.createRegularFontManager( userAgent),
					Boolean.FALSE, Boolean.TRUE);
		
		return isSet;
	}
	
	private static void setupBitmapFonts(
			FontInfo fontInfo, FOUserAgent userAgent, 
			Configuration config,FontManager fontManager, 
			Boolean isStrict, Boolean isSilent) throws FOPException 
	{
		// A null configuration leaves fontInfo unchanged.
		if( config == null) 
			return;

		// Font hrefs are resolved against the font base URL of the manager used for this setup.
		final FontResolver fontResolver = new FontResolver() {

			public Source resolve(String href) {
				return userAgent.resolveURI(href, fontManager.getFontBaseURL());
	        }
	    };
	  
		BitmapRendererConfigurator configurator = new BitmapRendererConfigurator(userAgent);
		configurator.configureFontInfo( fontInfo, config, fontManager, fontResolver, isStrict, isSilent);
	}
	
	/**
	 * Returns null when there is no user config or it lacks the child, because getChild(name,
	 * false) does not create one.
	 */
	private static Configuration getBitmapFontConfiguration( FOUserAgent userAgent)
	{
      Configuration config = userAgent.getFactory().getUserConfig();
      if (config != null) {
          config = config.getChild("bitmap-generating-font-set", false);
      }
      return config;		
	}

	private static Configuration getRegularConfiguration( IFDocumentHandler documentHandler)
	{
        Configuration config = null;
        
        IFDocumentHandlerConfigurator configurator = documentHandler.getConfigurator();
        // Only an AbstractRendererConfigurator supplies renderer config. Any other configurator
        // yields null.
        if (configurator instanceof AbstractRendererConfigurator)
        {
            config = ((AbstractRendererConfigurator) configurator).getRendererConfig(documentHandler
                .getMimeType());
        }
        
        return config; 		
	}
}
