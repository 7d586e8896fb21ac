/*
 * Asks a server for font metrics and code page text over asynchronous GET requests and hands the
 * results to registered listeners. getFontMetric never waits. It starts a request at most once per
 * key, tracked in mPendingRequests, and at once returns a DefaultMetric. The response arrives
 * later as a FontMetricData through fontMetricLoaded, or as null on failure. Each FontMetricData
 * carries a FontMetricUpdater, which fetches further unicode ranges for the same family and style
 * and merges them into that same object. retrieveAvailableFontMetrics replaces mFontSet with the
 * server's FontSet. Alias resolution, font file lookup and hash resolution for later metric
 * requests read that font set.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.font.FontMetricData;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.resource.font.UnicodeRange;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.utils.shared.font.EmptyFontSet;
import de.dorrevia.mtext.tonic.utils.shared.font.FontInfo;
import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Client side implementation of the {@link FontService} interface.
 * Font metrics are requested asynchronously; until they arrive, {@link #getFontMetric}
 * returns a {@link DefaultMetric}.
 */
public class FontServiceImpl implements FontService {
    
    /**
     * Resolves the resource hash that goes into each metric URL, and fills in project references
     * once the font list has loaded; the no-argument constructor leaves it null.
     */
    private final ResourceLoader mResourceLoader;
    /**
     * Keys (family, style, unicode range) whose metric request is in flight; each request path
     * checks this set first, so one key is never requested twice at the same time, and every
     * response, error and failed send removes the key again.
     */
    private final Set<FontMetricsKey> mPendingRequests = new HashSet<>();
    
    /**
     * Starts as an EmptyFontSet and is replaced by the decoded server FontSet in
     * AvailableFontMetricsRequest; it supplies aliases, the per-family font files and the base
     * folder used for hash lookup.
     */
    private FontSet mFontSet;
    private Logger logger = ClientLoggerFactoryImpl.get().getLogger(this.getClass());
    /**
     * Kept in registration order but notified from last to first by both fire methods.
     */
    private List<FontServiceListener> mListeners = new ArrayList<>();
    
    /**
     * Prepare the factory for the json to object serializer.
     */
    private static final FontInfoFactory FACTORY = GWT.create(FontInfoFactory.class);
    
    /**
     * Standard constructor.
     */
    public FontServiceImpl() {
        this(null);
    }
    
    /**
     * Constructor for injecting a resource loader.
     * @param pResourceLoader
     */
    public FontServiceImpl(final ResourceLoader pResourceLoader) {
        mResourceLoader = pResourceLoader;
        mFontSet = new EmptyFontSet();
    }
    
    
    /**
     * The method wraps all errors that can happen during the communication with the font metrics server.
     *
     * @param pFont                  specifies the font for which the metric data is retrieved.
     * @return the {@link FontMetrics} object for the specified font.
     * @throws MissingFontException which encapsulates all causing exceptions.
     * @see FontService#getFontMetric(FontMetricsKey)
     */
    @Override
    public FontMetrics getFontMetric(final FontMetricsKey pFont) throws MissingFontException {
        try {
            // A key already pending skips the request and only yields the default metric below.
            if (!mPendingRequests.contains(pFont)) {

                // Null when no FontInfo matches the family after alias resolution; the hash is
                // then null too and the URL is built without one.
                final String resourceName = this.getFontResourceURI(pFont);
                final String hash = resourceName == null ?
                        null :
                        this.mResourceLoader.resolveResourceHash(FolderName.fromPath(this.mFontSet.getBase()),
                                                                 DocumentName.fromPath(resourceName));

                final RequestBuilder builder =
                        new RequestBuilder(RequestBuilder.GET,
                                           LoadRequestBuilder.buildFontMetricUrl(new Font(1, pFont.getFamilyName(),
                                                                                          pFont.getStyle()),
                                                                                 pFont.getUnicodeRangeId(), hash));
                // Marked pending before sending, so a repeat call while the request is out just
                // returns the default; the catch below takes the mark back when sending fails.
                this.mPendingRequests.add(pFont);
                builder.sendRequest(null, new FontMetricRequest(pFont));
            }
            // Callers always get the placeholder here, even right after a request was sent; real
            // metrics reach them only via fontMetricLoaded on the listeners.
            return new DefaultMetric();
        } catch (final RequestException e) {
            this.logger.error("FontServiceImpl.RequestException error", e);
            // Unmarked so a later call for the same key can try again instead of being treated as
            // pending forever.
            this.mPendingRequests.remove(pFont);
            throw new MissingFontException(pFont);
        }
    }
    
    @Override
    public void getCodePageCharacters(final String pCodePage, final Consumer<String> pConsumer) {

        final RequestBuilder builder =
                new RequestBuilder(RequestBuilder.GET, LoadRequestBuilder.buildCodePageUrl(pCodePage));
        try {
            // The consumer receives the response text only on status 200; any other status or a
            // transport error gives it null.
            builder.sendRequest(null, new RequestCallback() {
                @Override
                public void onResponseReceived(final Request request, final Response response) {
                    if (200 == response.getStatusCode()) {
                        pConsumer.accept(response.getText());
                    } else {
                        pConsumer.accept(null);
                        FontServiceImpl.this.logger
                                .error("Unable to read the code page '" + pCodePage + "'");
                    }
                }
                
                @Override
                public void onError(final Request request, final Throwable e) {
                    pConsumer.accept(null);
                }
            });
        } catch (final RequestException e) {
            // A send failure is reported synchronously: the consumer gets null before this method
            // returns.
            this.logger.error("Unable to read the code page '" + pCodePage + "'", e);
            pConsumer.accept(null);
        }
    }
    
    private String getFontResourceURI(final FontMetricsKey pFont) {
        // Aliases map a requested family name to another family; without an alias entry the
        // requested name is used as it stands.
        String resolvedFamily = this.mFontSet.getAliases().get(pFont.getFamilyName());
        if (resolvedFamily == null) {
            resolvedFamily = pFont.getFamilyName();
        }
        // The first FontInfo whose family equals the resolved name wins.
        for (final FontInfo fontInfo : this.mFontSet.getFonts()) {
            if (fontInfo.getFamily().equals(resolvedFamily)) {
                final int style = pFont.getStyle();
                // Style bits pick the file: BOLD and ITALICS together give getBoldItalic, BOLD
                // alone getBold, ITALICS alone getItalic, neither getNormal.
                if (FontStyle.BOLD.hasStyle(style)) {
                    if (FontStyle.ITALICS.hasStyle(style)) {
                        return fontInfo.getBoldItalic();
                    }
                    return fontInfo.getBold();
                }
                if (FontStyle.ITALICS.hasStyle(style)) {
                    return fontInfo.getItalic();
                }
                return fontInfo.getNormal();
            }
        }
        return null;
    }
    
    /**
     * Listener for the font metric response.
     */
    private class FontMetricRequest implements RequestCallback {
        
        private final FontMetricsKey mFont;
        
        FontMetricRequest(final FontMetricsKey pFont) {
            this.mFont = pFont;
        }
        
        @Override
        public void onResponseReceived(final Request pRequest, final Response pResponse) {

            // Cleared before listeners run, so a listener that asks for the same key again starts
            // a fresh request rather than only getting the default.
            FontServiceImpl.this.mPendingRequests.remove(this.mFont);
            
            if (pResponse.getStatusCode() == Response.SC_OK) {
                final String jsonResponse = pResponse.getText();
                // The decoded metric is wrapped with an updater bound to this key, so characters
                // from other unicode ranges can later be fetched into the same FontMetricData.
                final FontMetricData metric = new FontMetricData(
                        FontServiceImpl.this.deserializeFromJson(jsonResponse, FontMetric.class),
                        new FontMetricUpdater(this.mFont));
                FontServiceImpl.this.fireFontMetricLoaded(this.mFont, metric);
            } else {
                FontServiceImpl.this.logger
                        .warn("FontServiceImpl.RequestCallback.onResponseReceived error status: " +
                              pResponse.getStatusText());
                // A non-OK status is passed to listeners as a null metric for the key.
                FontServiceImpl.this.fireFontMetricLoaded(this.mFont, null);
            }
        }
        
        @Override
        public void onError(final Request pRequest, final Throwable pError) {
            FontServiceImpl.this.mPendingRequests.remove(this.mFont);
            FontServiceImpl.this.fireFontMetricLoaded(this.mFont, null);
            FontServiceImpl.this.logger.error("FontServiceImpl.RequestCallback.error", pError);
        }
    }
    
    private class FontMetricUpdater implements FontMetricData.UpdateCallback {
        
        private final FontMetricsKey mFont;
        
        public FontMetricUpdater(final FontMetricsKey pFont) {
            this.mFont = pFont;
        }
        
        @Override
        public void retrieveCodePage(final FontMetricData pMetric, final char pCharacter) {

            // Same family and style as the key of the loaded metric, but with the unicode range
            // that contains pCharacter, so each range is requested separately.
            final FontMetricsKey font = new FontMetricsKey(this.mFont.getFamilyName(), this.mFont.getStyle(),
                                                           UnicodeRange.forCharacter(pCharacter).getIdentifier());
            // A range that is already being fetched is not requested again.
            if (!FontServiceImpl.this.mPendingRequests.contains(font)) {

                final String resourceName = FontServiceImpl.this.getFontResourceURI(font);
                final String hash = resourceName == null ?
                        null :
                        FontServiceImpl.this.mResourceLoader.resolveResourceHash(FolderName.fromPath(
                                FontServiceImpl.this.mFontSet.getBase()),
                                                                                 DocumentName.fromPath(
                                                                                         resourceName));
                final RequestBuilder builder =
                        new RequestBuilder(RequestBuilder.GET,
                                           LoadRequestBuilder.buildFontMetricUrl(new Font(1, font.getFamilyName(),
                                                                                          font.getStyle()),
                                                                                 font.getUnicodeRangeId(), hash));
                // Marked pending before sending and unmarked if the send throws; the failure is
                // only logged and no listener is told.
                FontServiceImpl.this.mPendingRequests.add(font);
                try {
                    builder.sendRequest(null, new FontMetricUpdateRequest(font, pMetric));
                } catch (final RequestException e) {
                    FontServiceImpl.this.logger.error("FontServiceImpl retrieveCodePage failed", e);
                    FontServiceImpl.this.mPendingRequests.remove(font);
                }
            }
        }
    }
    
    
    /**
     * Listener for the font metric response.
     */
    private class FontMetricUpdateRequest implements RequestCallback {
        
        private final FontMetricsKey mFont;
        private final FontMetricData  mTarget;
        
        FontMetricUpdateRequest(final FontMetricsKey pFont, final FontMetricData pTarget) {
            this.mFont = pFont;
            this.mTarget = pTarget;
        }
        
        @Override
        public void onResponseReceived(final Request pRequest, final Response pResponse) {

            // Cleared first so listeners can trigger another update for this range.
            FontServiceImpl.this.mPendingRequests.remove(this.mFont);
            
            if (pResponse.getStatusCode() == Response.SC_OK) {
                final String jsonResponse = pResponse.getText();
                final FontMetric metrics =
                        FontServiceImpl.this.deserializeFromJson(jsonResponse, FontMetric.class);
                // Merges the new range into the existing FontMetricData, then notifies under the
                // range key with that same target object.
                this.mTarget.updateFrom(metrics);
                FontServiceImpl.this.fireFontMetricLoaded(this.mFont, this.mTarget);
            } else {
                FontServiceImpl.this.logger
                        .warn("FontServiceImpl.RequestCallback.onResponseReceived error status: " +
                              pResponse.getStatusText());
                FontServiceImpl.this.fireFontMetricLoaded(this.mFont, null);
            }
        }
        
        @Override
        public void onError(final Request pRequest, final Throwable pError) {
            FontServiceImpl.this.mPendingRequests.remove(this.mFont);
            FontServiceImpl.this.fireFontMetricLoaded(this.mFont, null);
            FontServiceImpl.this.logger.error("FontServiceImpl.RequestCallback.error", pError);
        }
    }
    
    private <T> T deserializeFromJson(final String pJson, final Class<T> pType) {
        // Decodes the JSON through the shared AutoBean factory and returns the proxied interface
        // view.
        final AutoBean<T> bean = AutoBeanCodex.decode(FACTORY, pType, pJson);
        return bean.as();
    }
    
    private void fireFontMetricLoaded(final FontMetricsKey pFont, final FontMetrics pFontMetrics) {
        // Walking from the last index down lets a listener remove itself during the callback
        // without shifting the entries still to be visited; the most recently added listener hears
        // first.
        for (int i = this.mListeners.size() - 1; i >= 0; --i) {
            final FontServiceListener l = this.mListeners.get(i);
            l.fontMetricLoaded(pFont, pFontMetrics);
        }
    }
    
    /**
     * The default font metrics.
     */
    public static class DefaultMetric implements FontMetrics {
        
        private static final String FONT_FAMILY = "Default";
        private static final int    WIDTH       = 650;
        private static final int    HEIGHT      = 950;
        
        @Override
        public String getFontFamily() {
            return DefaultMetric.FONT_FAMILY;
        }
        
        @Override
        public int getCharWidth(final char pChar, final int pFontSize) {
            return this.getDefaultCharWidth(pChar, pFontSize);
        }
        
        @Override
        public int getDefaultCharWidth(final char pChar, final int pFontSize) {
            // Font size 12 gives 12 * 650 / 1000 = 7800 / 1000 = 7.
            return pFontSize * DefaultMetric.WIDTH / 1000;
        }
        
        @Override
        public int getAscent(final int pFontSize) {
            // Math.round(617.5F) is 618, so size 1000 gives an ascent of 618.
            return pFontSize * Math.round(617.5F) / 1000;
        }
        
        @Override
        public int getDescent(final int pFontSize) {
            // Size 1000 gives a descent of 190.
            return pFontSize * Math.round(190F) / 1000;
        }
        
        @Override
        public int getLeading(final int pFontSize) {
            // Math.round(142.5F) is 143; with ascent 618 and descent 190 the three add up to 951
            // per mille, one more than the 950 from getLineHeight.
            return pFontSize * Math.round(142.5F) / 1000;
        }
        
        @Override
        public int getLineHeight(final int pFontSize) {
            return pFontSize * DefaultMetric.HEIGHT / 1000;
        }

        @Override
        public int getUnderlineOffset(int pFontSize) {
            return pFontSize * 150 / 1000;
        }

        @Override
        public int getUnderlineThickness(int pFontSize) {
            return pFontSize * 90 / 1000;
        }

        @Override
        public boolean isBase14Font() {
            return false;
        }

        @Override
        public int hasChar(final char pChar) {
            // Reports 1 for every character, so the placeholder claims to cover all of them.
            return 1;
        }
    }
    
    @Override
    public void addFontServiceListener(final FontServiceListener pListener) {
        // The list allows duplicates; a listener added twice is notified twice and removeListener
        // drops one entry per call.
        this.mListeners.add(pListener);
    }
    
    @Override
    public void removeFontServiceListener(final FontServiceListener pListener) {
        this.mListeners.remove(pListener);
    }
    
    @Override
    public void retrieveAvailableFontMetrics() {
        // This list request is not tracked in mPendingRequests, so hasPendingRequests does not
        // reflect it.
        final RequestBuilder builder =
                new RequestBuilder(RequestBuilder.GET, LoadRequestBuilder.buildFontMetricListUrl());
        try {
            builder.sendRequest(null, new AvailableFontMetricsRequest());
        } catch (final RequestException e) {
            this.logger.error("FontServiceImpl.RequestException error", e);
        }
    }
    
    @Override
    public Map<String, String> getFontNameAliases() {
        return this.mFontSet.getAliases();
    }
    
    @Override
    public boolean hasPendingRequests() {
        // True while any initial or range-update metric request is outstanding.
        return !this.mPendingRequests.isEmpty();
    }
    
    /**
     * Listener for the available font metrics response.
     */
    private class AvailableFontMetricsRequest implements RequestCallback {
        
        @Override
        public void onResponseReceived(final Request pRequest, final Response pResponse) {
            if (pResponse.getStatusCode() == Response.SC_OK) {
                final String jsonResponse = pResponse.getText();
                // Replaces the whole font set, so aliases, font files and the base folder for
                // every later metric request come from this response.
                FontServiceImpl.this.mFontSet =
                        FontServiceImpl.this.deserializeFromJson(jsonResponse, FontSet.class);

                final Set<FontMetricsKey> metrics = new HashSet<>();
                for (final String availableFamily : FontServiceImpl.this.mFontSet.getAvailable()) {
                    // Each available family becomes a key with style 0 and no range given.
                    metrics.add(new FontMetricsKey(availableFamily, 0));
                }

                // The project folder comes from the font set's base path; the resource tree for it
                // must be populated before hashes can be resolved for font files.
                final FolderName projectFolder =
                        FolderName.fromPath(FontServiceImpl.this.mFontSet.getBase()).getProjectFolder();
                try {
                    FontServiceImpl.this.mResourceLoader.populateTreeAndProjectReferences(projectFolder);
                    // Listeners hear of the available fonts only after the resource tree is
                    // populated.
                    FontServiceImpl.this.fireAvailableFontMetricsLoaded(metrics);
                } catch (final ResourceNotFoundException e) {
                    FontServiceImpl.this.logger
                            .error("FontServiceImpl.RequestCallback.onResponseReceived error status: " +
                                   pResponse.getStatusText());
                } catch (final ResourceLoadPendingException pE) {
                    // While the resource loader is still busy, the notification is deferred until
                    // all its loads have finished, whether they succeeded or failed.
                    FontServiceImpl.this.mResourceLoader.addPendingLoadListener(
                            new de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener() {
                        @Override
                        public void afterLoadSucceeded(FolderName pBase, DocumentName pResourceName, Date pValidAt,
                                                       Resource pLoadedResource) {
                            // nothing to do here
                        }

                        @Override
                        public void afterLoadFailed(FolderName pBase, DocumentName pResourceName, Date pValidAt,
                                                    ResourceLoaderException pError) {
                            // nothing to do here
                        }

                        @Override
                        public void afterAllLoadsFinished() {
                            FontServiceImpl.this.fireAvailableFontMetricsLoaded(metrics);
                        }
                    });
                }
            } else {
                // A non-OK status keeps the previous font set and notifies no listener.
                FontServiceImpl.this.logger
                        .warn("FontServiceImpl.RequestCallback.onResponseReceived error status: " +
                              pResponse.getStatusText());
            }
        }
        
        @Override
        public void onError(final Request pRequest, final Throwable pError) {
            FontServiceImpl.this.logger.error("FontServiceImpl.RequestCallback.error", pError);
        }
    }
    
    private void fireAvailableFontMetricsLoaded(Set<FontMetricsKey> pMetrics) {
        for (int i = this.mListeners.size() - 1; i >= 0; --i) {
            final FontServiceListener l = this.mListeners.get(i);
            l.availableFontMetricsLoaded(pMetrics);
        }
    }

    public FontSet getFontSet() {
        return mFontSet;
    }

    public FontInfo getFontInfo(String pFontFamily) {
        // Matches the family name exactly, with no alias lookup, unlike getFontResourceURI.
        for (FontInfo fontInfo : this.mFontSet.getFonts()) {
            if (fontInfo.getFamily().equals(pFontFamily)) {
                return fontInfo;
            }
        }
        return null;
    }


}
