package de.dorrevia.mtext.format;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceLocation;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.xmlgraphics.image.loader.ImageManager;

/**
 * Default implementation for the interface {@link ImageManager.ImageUriCategorizer}.
 */
public class DefaultImageUriCategorizer implements ImageManager.ImageUriCategorizer {
    
    /**
     * Filled once by the static initializer with trimmed, lower-cased prefixes; the shown code
     * never changes it afterwards.
     */
    private static final ArrayList<String> CACHED_URI_SCHEMES = new ArrayList<String>();
    
    private static final String MFD_PREFIX = "mfdattachment:";
    private static final String DATA_PREFIX = "data:";
    
    static {
        // The configuration value wins; the system property is read only when it is null or empty.
        // If the lookup throws ContextException, the property is not read and no schemes are
        // cached.
        String cachedSchemes = null;
        try {
            cachedSchemes = SerieMContext.getInstance().getString(new String[]{"MText", "Caching"}, 
                    "cachedExternalURLs", null);
            if ((cachedSchemes == null) || (cachedSchemes.length() == 0)) {
                cachedSchemes = System.getProperty("dorrevia.env.cachedExternalURLs");
            }
        }
        catch (ContextException ex) {}
        
        if ((cachedSchemes != null) && (cachedSchemes.length() > 0)) {
            String[] schemes = cachedSchemes.split(",");
            for (String scheme: schemes) {
                scheme = scheme.trim().toLowerCase();
                // Entries starting with "mfdattachment" or "mtx" are dropped, so such URIs are
                // never treated as cached.
                if (!scheme.startsWith("mfdattachment") && !scheme.startsWith("mtx")) {
                    CACHED_URI_SCHEMES.add(scheme);
                }
            }
        }
    }
    
    /**
     * Checks if an image URI is session based, i.e. belongs to a specific user using the application.
     * Note: This does definitely need to consider scenarios like images being used with MText
     * in background server tasks. 
     * @param uriString the URI to check, null will be checked as potentially session based to avoid
     * problems with caches
     * @return true if the image URI is session based
     */
    public boolean isSessionImage(String uriString) {
        if (uriString == null) {
            return true;
        }

        // Leading digits are skipped before prefixes are checked, e.g. "12data:..." gives start 2
        // and is checked from "data:".
        int start = 0;
        while ((start < uriString.length()) && Character.isDigit(uriString.charAt(start))) {
            start++;
        }
        // Attachment and data URIs are always session based, even if the cached list contains a
        // matching prefix.
        if (uriString.startsWith(MFD_PREFIX, start) || uriString.startsWith(DATA_PREFIX, start)) {
            return true;
        }

        // This comparison ignores case, so URI prefixes in any case match the lower-case list.
        for (String cachedPrefix: CACHED_URI_SCHEMES) {
            if (uriString.regionMatches(true, start, cachedPrefix, 0, cachedPrefix.length())) {
                return false;
            }
        }
        
        if (start > 0) {
            uriString = uriString.substring(start);
        }
        ResourceLocation loc;
        try {
            loc = ResourceLocation.resolveResourceLocation(uriString, null);
        }
        catch (URISyntaxException | ParseException ex) {
            return false;
        }
        // Without a document name, only a URI with a scheme counts as session based; unparsable or
        // scheme-less strings do not.
        if ((loc == null) || (loc.getName() == null)) {
            try {
                URI uri = new URI(uriString);
                if (uri.getScheme() == null) {
                    return false;
                }
            }
            catch (URISyntaxException ex2) {
                return false;
            }
        }
        else {
            DocumentName base = loc.getName();
            // With a document name, only a document in an embedded folder is session based.
            if ((base != null) && (base.getFolderName() != null) && base.getFolderName().isEmbeddedFolder()) {
                return true;
            }
            return false;
        }

        return true;
    }
}
