/*
 * Loads hyphenation patterns for one language at a time from the server and hands them, as a
 * HyphenationTree, to registered listeners. getHyphenationTree returns null in every case. It
 * starts a request unless one for that language is already pending, and resolves a resource hash
 * for the request URL when it can. When the request begins, any
 * InlineFieldManagerValueChangingContext in the ContextRegistry is captured. HyphenationCallback
 * pushes that context back onto the registry while listeners run and pops it afterwards. A null
 * tree passed to a listener means the load failed or the response was empty.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.controller.AbstractInlineFieldManager;
import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.resource.DefaultResponseCallback;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationResourceUtil;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternList;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternListFactory;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side implementation of the hyphenation loader service for the Tonic web application.
 */
public class HyphenationLoaderServiceImpl implements HyphenationLoaderService {
    
    private Logger mLogger = ClientLoggerFactoryImpl.get().getLogger(this.getClass());
    /**
     * AutoBean factory used by deserializeJSON to decode HyphenationPatternList responses.
     */
    private final HyphenationPatternListFactory FACTORY = GWT.create(HyphenationPatternListFactory.class);
    private final List<HyphenationLoaderServiceListener> mListeners = new ArrayList<>();
    /**
     * Languages with a request in flight; the contains check in getHyphenationTree keeps each
     * language in here at most once.
     */
    private final List<Language> mPendingRequests = new ArrayList<>();
    private final ResourceLoader mResourceLoader;
    
    /**
     * Initializes the instance with the specified resource loader.
     * @param pResourceLoader
     */
    public HyphenationLoaderServiceImpl(final ResourceLoader pResourceLoader) {
        this.mResourceLoader = pResourceLoader;
    }
    
    /**
     * Action to resolve the resource hash for the hyphenation resource.
     */
    class ResourceHashAction implements HyphenationResourceUtil.HyphenationResourceAction {
        
        /**
         * Stays null unless perform runs and resolves a hash.
         */
        private String mHash;

        @Override
        public void perform(final Language pLanguage, final DocumentName pHyphenationResouceName) throws HyphenationException {
            // Looked up with a null folder and only the hyphenation document name; a null result
            // is turned into a HyphenationException.
            this.mHash = HyphenationLoaderServiceImpl.this.mResourceLoader
                    .resolveResourceHash(null, pHyphenationResouceName);
            if (this.mHash == null) {
                throw new HyphenationException();
            }
            
        }
    }
    
    @Override
    public HyphenationTree getHyphenationTree(Language pLanguage) {
        // A pending language gets null at once without a second request.
        if (this.mPendingRequests.contains(pLanguage)) {
            return null;
        }
        final HyphenationCallback hyphenationCallback = new HyphenationCallback(pLanguage);
        // Contexts are captured now because listeners run later in the response callback, when the
        // registry may no longer hold them.
        this.fillWithContexts(hyphenationCallback);
        try {
            // request the hyphenation.
            final ResourceHashAction action = new ResourceHashAction();
            String hash;
            try {
                // A HyphenationException from the lookup only means the request goes out without a
                // hash.
                HyphenationResourceUtil.performHyphenationResourceAction(pLanguage, action);
                hash = action.mHash;
            } catch (HyphenationException e) {
                hash = null;
            }
            // Marked pending before loading; a RequestException removes the mark again so a later
            // call can retry.
            this.mPendingRequests.add(pLanguage);
            LoadRequestBuilder.loadHyphenation(pLanguage,hash,hyphenationCallback);
        } catch (final RequestException e) {
            this.mPendingRequests.remove(pLanguage);
            this.mLogger.warn("HyphenationLoaderServiceImpl.RequestException error." , e);
        }
        // The tree is never returned directly; it arrives through hyphenationLoaded on the
        // listeners.
        return null;
    }
    
    private void fillWithContexts(final HyphenationCallback pHyphenationCallback) {
        final AbstractInlineFieldManager.InlineFieldManagerValueChangingContext inlineFieldManagerValueChangingContext = ContextRegistry.getInstance().get(
                AbstractInlineFieldManager.InlineFieldManagerValueChangingContext.class);
        // Without a current InlineFieldManagerValueChangingContext the callback keeps no contexts
        // and pushes nothing later.
        if (inlineFieldManagerValueChangingContext != null) {
            pHyphenationCallback.addContexts(
                    new ContextSource.Entry[] { new ContextSource.Entry<AbstractInlineFieldManager.InlineFieldManagerValueChangingContext>(
                            AbstractInlineFieldManager.InlineFieldManagerValueChangingContext.class,
                            inlineFieldManagerValueChangingContext) });
        }
    }

    @Override
    public void addListener(final HyphenationLoaderServiceListener pListener) {
        this.mListeners.add(pListener);
    }

    @Override
    public void removeListener(final HyphenationLoaderServiceListener pListener) {
        this.mListeners.remove(pListener);
    }

    @Override
    public boolean hasPendingRequests() {
        return !this.mPendingRequests.isEmpty();
    }
    
    private <T> T deserializeJSON(String pJson, Class<T> pClass) {
        
        // An empty response yields null without decoding, which reaches listeners as a null tree.
        if (Utils.isEmpty(pJson)) {
            return null;
        }
        final AutoBean<T> bean = AutoBeanCodex.decode(FACTORY, pClass, pJson);
        return bean.as();
        
    }
    
    /**
     * The implementation of the request callback for loading a hyphenation tree.
     */
    private class HyphenationCallback extends DefaultResponseCallback {
        
        private final Language mLanguage;
        private ContextSource.Entry[] mContexts;

        /**
         * Standard constructor.
         * @param pLanguage to specify the requested language.
         */
        HyphenationCallback(final Language pLanguage) {
            this.mLanguage = pLanguage;
        }

        void addContexts(final ContextSource.Entry[] pContexts) {
            this.mContexts = pContexts;
        }
        
        @Override
        public void onResponseReceived(final Request pRequest,
                                       final Response pResponse) {
            // Cleared before listeners run, so a listener can request the same language again.
            HyphenationLoaderServiceImpl.this.mPendingRequests.remove(this.mLanguage);
            if (pResponse.getStatusCode() == Response.SC_OK) {
                final String jsonResponse = pResponse.getText();
                final HyphenationPatternList patterns =
                        HyphenationLoaderServiceImpl.this.deserializeJSON(
                        jsonResponse, HyphenationPatternList.class);
                this.fireHyphenationPatternsLoaded(this.mLanguage, patterns);
            } else {
                // A non-OK status is reported to listeners as a null tree before it is logged.
                this.fireHyphenationPatternsLoaded(this.mLanguage, null);
                HyphenationLoaderServiceImpl.this.mLogger
                .warn("HyphenationCallback.onResponseReceived error status: " +
                      pResponse.getStatusText());
            }
        }
        
        private void fireHyphenationPatternsLoaded(
                final Language pLanguage,
                final HyphenationPatternList pPatterns) {
            // push the contexts that have been collected with the hyphenation
            // callback.
            final List<Class<? extends Context>> pushedContexts = new ArrayList<>();
            // Each captured context is pushed and its class recorded, so the finally block pops
            // exactly what was pushed.
            if (this.mContexts != null) {
                for (final ContextSource.Entry<?> entry : this.mContexts) {
                    final Class<Context> contextClass = (Class<Context>) entry.getContextClass();
                    ContextRegistry.getInstance().push(contextClass,
                                                       entry.getContext());
                    pushedContexts.add(contextClass);
                }
            }
            
            // fire the hyphenation tree for the callback.
            try {
                HyphenationTree ht = null;
                if (pPatterns != null) {
                    // A tree is built only from decoded patterns; otherwise listeners receive
                    // null.
                    ht = new HyphenationTree(pPatterns);
                    
                }
                // Listeners are notified in registration order while the captured contexts are on
                // the registry.
                for (final HyphenationLoaderServiceListener listener : HyphenationLoaderServiceImpl.this.mListeners) {
                    listener.hyphenationLoaded(pLanguage, ht);
                }
            } finally {
                // Runs even if a listener throws, so the pushed contexts never stay on the
                // registry.
                ContextRegistry.getInstance().popContexts(pushedContexts);
            }
        }
        
        @Override
        public void onError(Request pRequest, Throwable pThrowable) {
            // Clears the pending mark so the language can be requested again; this override itself
            // notifies no listener.
            HyphenationLoaderServiceImpl.this.mPendingRequests.remove(this.mLanguage);
            super.onError(pRequest, pThrowable);
            HyphenationLoaderServiceImpl.this.mLogger.error("HyphenationCallback.error.", pThrowable);
        }
    }

}
