/*
 * Loads resources, scripts, metadata and preview URLs through GWT HTTP requests, using a
 * non-blocking protocol. Each synchronous entry point returns a cached value when it can.
 * Otherwise it queues a request object in mPending and throws ResourceLoadPendingException. A
 * queued request starts only once the ResourceTree has populated its project. It then resolves a
 * relative name by walking the referenced projects, looks up the content hash, fetches and caches
 * the result, leaves the queue, and restarts the other queued requests. Listeners added through
 * addPendingLoadListener hear of each success and failure, and of the moment the queue drains;
 * tree events restart the queue when a project finishes populating or fails.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.core.client.Callback;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.xml.client.XMLParser;
import com.google.gwt.xml.client.impl.DOMParseException;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.CacheKey;
import de.dorrevia.mtext.docstore.provider.FolderVisitor;
import de.dorrevia.mtext.docstore.provider.ProjectWalker;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResolvedNamesCache;
import de.dorrevia.mtext.docstore.provider.ResolvingUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.resource.loader.AbstractRepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.FreetextResourceInfoProvider;
import de.dorrevia.mtext.tonic.resource.loader.PendingLoadsResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.PreferredRepresentationResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderFolderVisitors;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.resource.loader.ScriptResource;
import de.dorrevia.mtext.tonic.resource.loader.TracingResourceLoader;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * All state lives in one instance: the tree, the queue and several bounded caches keyed by
 * resolved names. None of it is guarded by locks, and the HTTP and tree callbacks below change it
 * directly.
 */
public class ResourceLoader
        implements FreetextResourceInfoProvider, ResourceLoaderImageContext, PreferredRepresentationResourceLoader, PendingLoadsResourceLoader, TracingResourceLoader {
    /**
     * Null until the first load or hash lookup calls createTree. refreshTree sets it back to null,
     * so the next access builds a fresh tree.
     */
    protected ResourceTree mTree;
    /**
     * Holds queued and running requests. Membership is tested with equals, so addResourceRequest
     * drops a second request equal to a queued one. A request stays here until handleSuccess or a
     * final handleError removes it. An empty list is what triggers afterAllLoadsFinished.
     */
    protected List<AbstractLoadResourceRequest> mPending = new ArrayList<ResourceLoader.AbstractLoadResourceRequest>();

    protected ListenerList<de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener> mListeners =
            new ListenerList<de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener>();
    /**
     * Maps a (base, relative name) key to the name a project walk found. startProjectWalk fills it
     * so later calls can skip the walk.
     */
    protected ResolvedNamesCache mResolvedNameCache = new ResolvedNamesCache(5000);
    /**
     * Loaded content keyed by resolved name, bounded at 5000 entries; the caches below follow the
     * same pattern for their own result types.
     */
    protected Cache<DocumentName, Resource> mResourceCache = new Cache<DocumentName, Resource>(5000);
    private Cache<DocumentName, Boolean> mInsertionPointFreetextCache = new Cache<>(5000);
    private Cache<DocumentName, UsedProviders> mInsertionPointUsedProvidersCache = new Cache<>(5000);
    private Cache<DocumentName, ScriptResource> mScriptResourceCache = new Cache<>(5000);
    /**
     * Metadata parameter definitions keyed by project folder; only 5 are kept.
     */
    private Cache<FolderName, ParamDef> mDocumentMetadataDefs = new Cache<>(5);
    /**
     * True only while preloadReferencedResources runs. loadResource copies it into each request's
     * optional flag.
     */
    protected boolean mLoadingResourceReferences;
    /**
     * Project whose metadata definition fireAfterAllLoadsFinished loads once the queue drains;
     * null when none is due.
     */
    private FolderName mMetadataPreloadPending;

    /**
     * Depth of project walks in progress during name resolution. While it is above zero,
     * handleError does not restart the queue, so a failure reported from inside a walk cannot
     * re-enter startPendingRequestsLoading.
     */
    private int mStartingRequestCounter = 0;

    Logger LOGGER = ClientLoggerFactoryImpl.get().getLogger(ResourceLoader.class);
    /**
     * Keys (base, name) of optional requests that already failed as not found. addResourceRequest
     * drops later optional requests with the same key without queuing them.
     */
    private final Set<CacheKey> mNonexistentOptionalResources = new HashSet<CacheKey>();

    static {
        // Registers how an Input is built: the CONTENT text is parsed as XML and wrapped in a
        // DOMInput. A parse failure becomes a ResourceLoaderException that names the resource.
        RepresentationFactoryRegistry.getInstance()
                .register(new AbstractRepresentationFactory<Input>(Input.INPUT, false, false) {

                    @Override
                    public Input createRepresentation(DocumentName resourceName,
                                                      RepresentationFactory.ResourceRepresentations resourceRepresentations)
                            throws ResourceLoaderException {
                        try {
                            return new DOMInput(XMLParser.parse(
                                    resourceRepresentations.getRepresentation(Resource.CONTENT)));
                        } catch (DOMParseException e) {
                            throw new ResourceLoaderException("Error parsing resource " + resourceName, e,
                                    resourceName);
                        }
                    }
                });
    }

    /**
     * Receives a hash once the tree has it; doWithResourceStoreHash and doWithPrincipalHash supply
     * it, either at once or through a HashAccessListener.
     */
    public interface LoadHashCallback {
        void execute(String hash);
    }

    /**
     * One unit of queued work. addResourceRequest queues it, start resolves the name and calls
     * loadResource, and loadResource ends in handleSuccess or handleError. That happens at once on
     * a cache hit, or later from an HTTP callback. A pending-load error puts the request back into
     * the unstarted state, so startPendingRequestsLoading can run it again.
     */
    protected abstract class AbstractLoadResourceRequest {
        protected final FolderName mBase;
        final DocumentName mResourceName;
        private final Date mValidAt;
        /**
         * Set at construction for requests that are already resolved, otherwise by
         * resolveResourceName when start runs.
         */
        DocumentName mResolvedName;
        private ResourceLoaderException mError;
        /**
         * Stops start from running loadResource twice; only a pending-load error resets it.
         */
        private boolean mStarted;
        /**
         * Set by subclass constructors; takes part in equals and hashCode, so an optional and a
         * required load of the same name are separate queue entries.
         */
        protected boolean mOptional;

        public DocumentName getResolvedName() {
            return mResolvedName;
        }

        public boolean isOptional() {
            return mOptional;
        }

        /**
         * Stores base.copy() rather than the caller's instance. A null base stays null and makes
         * resolveResourceName use the name as given.
         */
        protected AbstractLoadResourceRequest(FolderName base, DocumentName resourceName, Date validAt) {
            if (base != null)
                base = base.copy();
            this.mBase = base;
            this.mResourceName = resourceName;
            this.mValidAt = validAt;
        }

        /**
         * For a name that is already resolved. There is no base, so no project walk ever runs, and
         * extractProjectFolder uses the name's own project.
         */
        protected AbstractLoadResourceRequest(DocumentName resolvedName, Date validAt) {
            this.mBase = null;
            this.mResourceName = resolvedName;
            this.mResolvedName = resolvedName;
            this.mValidAt = validAt;
        }

        FolderName getBase() {
            return mBase;
        }

        DocumentName getResourceName() {
            return mResourceName;
        }

        Date getValidAt() {
            return mValidAt;
        }

        /**
         * Hashes exactly the fields the base equals compares: the outer loader, base, optional
         * flag, name and validity date.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((getOuterType() == null) ? 0 : getOuterType().hashCode());
            result = prime * result + ((mBase == null) ? 0 : mBase.hashCode());
            result = prime * result + (mOptional ? 1231 : 1237);
            result = prime * result + ((mResourceName == null) ? 0 : mResourceName.hashCode());
            result = prime * result + ((mValidAt == null) ? 0 : mValidAt.hashCode());
            return result;
        }

        /**
         * Compares classes, so requests of different subclasses never compare equal. Subclasses
         * narrow this further in their own equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AbstractLoadResourceRequest other = (AbstractLoadResourceRequest) obj;
            // Requests from two different loaders never match, even when every other field is
            // identical.
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (mBase == null) {
                if (other.mBase != null) {
                    return false;
                }
            } else if (!mBase.equals(other.mBase)) {
                return false;
            }
            if (mOptional != other.mOptional) {
                return false;
            }
            if (mResourceName == null) {
                if (other.mResourceName != null) {
                    return false;
                }
            } else if (!mResourceName.equals(other.mResourceName)) {
                return false;
            }
            if (mValidAt == null) {
                if (other.mValidAt != null) {
                    return false;
                }
            } else if (!mValidAt.equals(other.mValidAt)) {
                return false;
            }
            return true;
        }

        boolean isStarted() {
            return mStarted;
        }

        /**
         * Resolves the name on first need. A provider failure is reported through handleError and
         * returns false, so start leaves the request unstarted. A not-found result reaches start
         * as an exception. Subclasses that need no resolution override this to return true.
         */
        protected boolean checkResolvedName() throws ResourceNotFoundException {
            if (mResolvedName == null) {
                try {
                    resolveResourceName();
                } catch (ProviderException e) {
                    handleError(e);
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs at most once per queued cycle. A not-found error is reported to listeners through
         * handleError and also rethrown, so the caller of addResourceRequest sees it
         * synchronously; any other loader error is only reported. mStarted is set before
         * loadResource, so a re-entrant start during a synchronous completion returns at the
         * guard.
         */
        public void start() throws ResourceNotFoundException {
            if (mStarted) {
                return;
            }
            try {
                if (checkResolvedName()) {
                    mStarted = true;
                    loadResource();
                }
            } catch (ResourceNotFoundException e) {
                handleError(e);
                throw e;
            } catch (ResourceLoaderException e) {
                handleError(e);
            }
        }

        /**
         * Walks the referenced projects only for a base-relative name outside an embedded folder;
         * otherwise the name is used as it is. The counter brackets the walk and is decremented
         * even when the walk throws.
         */
        private void resolveResourceName() throws ProviderException, ResourceNotFoundException {
            if (mBase != null && !getResourceName().getFolderName().isEmbeddedFolder()) {
                mStartingRequestCounter++;
                try {
                    startProjectWalk();
                } finally {
                    mStartingRequestCounter--;
                }
            } else {
                mResolvedName = getResourceName();
            }
        }

        /**
         * Searches the base project and the projects it references with
         * ResolveResourceNameVisitor. A hit is cached under (base, name) for the fast paths in
         * loadResource and its siblings. A miss throws ResourceNotFoundException naming the base,
         * name and date.
         */
        private void startProjectWalk() throws ProviderException, ResourceNotFoundException {
            ProjectWalker walker = new ProjectWalker(new ResourceProjectReferencesProvider(ResourceLoader.this));
            ResourceLoaderFolderVisitors.ResolveResourceNameVisitor visitor =
                    new ResourceLoaderFolderVisitors.ResolveResourceNameVisitor(ResourceLoader.this, mResourceName,
                            mValidAt);
            walker.walk(mBase, mValidAt, visitor);
            mResolvedName = visitor.getResult();
            if (mResolvedName != null) {
                mResolvedNameCache.add(new CacheKey(mBase, mResourceName), mResolvedName);
            } else {
                throw new ResourceNotFoundException(mBase, mResourceName, mValidAt);
            }
        }

        protected abstract void loadResource() throws ResourceLoaderException;

        /**
         * Embedded-folder names get no tree lookup, so their HTTP request is built with a null
         * hash. Other names ask the tree, which throws when it does not know the name.
         */
        String resolveHash() throws ResourceNotFoundException {
            if (mResolvedName.getFolderName().isEmbeddedFolder()) {
                return null;
            } else
                return mTree.resolveHash(mResolvedName);
        }

        public ResourceLoaderException getError() {
            return mError;
        }

        /**
         * Order matters: the request leaves mPending first, so the listeners' emptiness check
         * already sees it gone. Only then are the remaining requests restarted.
         */
        protected void handleSuccess() {
            trace("Resource physically loaded: " + mResolvedName);
            mPending.remove(this);
            fireAfterLoadSucceeded(this);
            startPendingRequestsLoading();
        }

        void handleErrorResponse(Response response) {
            handleError(createResourceLoaderException(response));
        }

        /**
         * Returns true when the error only means something it depends on is still loading. The
         * request then stays queued with mStarted cleared, so it is retried later. Otherwise the
         * error is final: the request leaves the queue, errors other than not-found are logged,
         * listeners are told, and the queue is restarted unless a project walk is running.
         * Subclasses call their caller's failure callback only when this returns false.
         */
        protected boolean handleError(Throwable exception) {
            // Keeps the error for checkRequestPending to rethrow, wrapping anything that is not
            // already a ResourceLoaderException.
            mError = exception instanceof ResourceLoaderException ? (ResourceLoaderException) exception :
                    new ResourceLoaderException(exception);
            if (exception instanceof ResourceLoadPendingException ||
                    exception.getCause() instanceof ResourceLoadPendingException) {
                mStarted = false;
                return true;
            }

            mPending.remove(this);
            // Not-found is the normal outcome for optional references, so it is not logged as an
            // error.
            if (!(exception instanceof ResourceNotFoundException)) {
                LOGGER.error("Request failed: " +
                                (mResolvedName != null ? mResolvedName.toString() :
                                        mResourceName != null ? mResourceName.toString() : ""),
                        exception);
            }
            fireAfterLoadFailed(this, exception);
            trace("handleError: " + (mResolvedName != null ? mResolvedName : mResourceName));
            if (mStartingRequestCounter == 0) {
                startPendingRequestsLoading();
            }
            return false;
        }

        private ResourceLoader getOuterType() {
            return ResourceLoader.this;
        }
    }

    /**
     * Fetches raw resource content. The preferred representation and the noContent flag are passed
     * to LoadRequestBuilder unchanged. On HTTP 200 the body becomes the CONTENT representation of
     * a new Resource.
     */
    protected class LoadResourceRequest extends AbstractLoadResourceRequest {
        private Resource mResource;
        private Resource.RepresentationKey<?> mPreferredRepresentation;
        private boolean mNoContent;

        public LoadResourceRequest(DocumentName resolvedName, Date validAt, boolean optional,
                                   Resource.RepresentationKey<?> preferredRepresentation, boolean noContent) {
            super(resolvedName, validAt);
            init(optional, preferredRepresentation, noContent);
        }

        public LoadResourceRequest(FolderName base, DocumentName resourceName, Date validAt, boolean optional,
                                   Resource.RepresentationKey<?> preferredRepresentation, boolean noContent) {
            super(base, resourceName, validAt);
            init(optional, preferredRepresentation, noContent);
        }

        private void init(boolean optional, Resource.RepresentationKey<?> preferredRepresentation, boolean noContent) {
            this.mOptional = optional;
            this.mPreferredRepresentation = preferredRepresentation;
            this.mNoContent = noContent;
        }

        /**
         * A cache hit completes synchronously inside start, so checkRequestPending finds the
         * request gone from the queue and returns the resource at once. A miss sends the HTTP
         * request and leaves the request queued until the callback runs. Any status other than 200
         * becomes an error built by createResourceLoaderException.
         */
        @Override
        protected void loadResource() throws ResourceNotFoundException {
            try {
                mResource = mResourceCache.find(mResolvedName);
                if (mResource == null) {
                    String hash = resolveHash();

                    RequestCallback callback = new RequestCallback() {

                        @Override
                        public void onResponseReceived(Request request, Response response) {
                            if (response.getStatusCode() == Response.SC_OK) {
                                mResource = new Resource(mResolvedName);
                                mResource.putRepresentation(Resource.CONTENT, response.getText());
                                // Cached before handleSuccess, so code that retries from a
                                // listener callback finds the content in mResourceCache.
                                mResourceCache.add(mResolvedName, mResource);
                                handleSuccess();
                            } else {
                                handleErrorResponse(response);
                            }
                        }

                        @Override
                        public void onError(Request request, Throwable exception) {
                            handleError(exception);
                        }
                    };

                    LoadRequestBuilder.loadResource(mResolvedName, hash, mPreferredRepresentation, callback, mNoContent);

                } else {
                    handleSuccess();
                }
            } catch (RequestException e) {
                handleError(e);
            }
        }

        public Resource getResource() {
            return mResource;
        }
    }

    /**
     * Loads a script's text together with the decoded x-kw-scripts-to-inject response header. It
     * has no validity date, so equal script requests differ only by base, name and optional flag.
     */
    private class LoadScriptResourceRequest extends AbstractLoadResourceRequest {
        private ScriptResource mScriptContent;

        LoadScriptResourceRequest(FolderName base, DocumentName resourceName, boolean optional) {
            super(base, resourceName, null);
            this.mOptional = optional;
        }

        @Override
        protected void loadResource() throws ResourceNotFoundException {
            try {
                // Uses the same cache key that loadScriptResource looks up: an absolute name as
                // given, else the resolved name, else the name resolved directly against the base
                // without a project walk.
                DocumentName cacheName =
                        mResourceName.isAbsolute() ? mResourceName :
                                mResolvedName != null ? mResolvedName : ResolvingUtil.resolveName(mBase, mResourceName);
                mScriptContent = mScriptResourceCache.find(cacheName);
                if (mScriptContent == null) {
                    RequestCallback callback = new RequestCallback() {

                        @Override
                        public void onResponseReceived(Request request, Response response) {
                            if (response.getStatusCode() == Response.SC_OK) {
                                mScriptContent = new ScriptResource(response.getText(),
                                        DecodeUtil.decodeURIComponent(response.getHeader("x-kw-scripts-to-inject")));
                                mScriptResourceCache.add(cacheName, mScriptContent);
                                handleSuccess();
                            } else {
                                handleErrorResponse(response);
                            }
                        }

                        @Override
                        public void onError(Request request, Throwable exception) {
                            handleError(exception);
                        }
                    };

                    // The script request is sent with the unresolved name and the base, plus the
                    // hash and the tree's last activation, rather than with the resolved name.
                    LoadRequestBuilder
                            .loadScriptResource(mResourceName, mBase, resolveHash(), mTree.getLastActivation(),
                                    callback);
                } else {
                    handleSuccess();
                }
            } catch (RequestException | ProviderException e) {
                handleError(e);
            }
        }
    }

    /**
     * Needs no HTTP call: once the name is resolved, the preview URL is built from the name, the
     * page and the tree hash, so the request completes inside start. The caller's callback hears
     * of success after the queue is updated, and of failure only when the error is final.
     */
    private class ResourcePreviewRequest extends AbstractLoadResourceRequest {

        private final Callback<String, Throwable> mCallback;
        private final int mPageNumber;
        private String mResult;

        ResourcePreviewRequest(FolderName base, DocumentName resourceName, int page, Date validAt,
                               Callback<String, Throwable> callback) {
            super(base, resourceName, validAt);
            mPageNumber = page;
            mCallback = callback;
        }

        /**
         * Adds the page number, the callback and the computed URL to the base hash; the URL field
         * stays null until loadResource runs.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + Objects.hash(mCallback, mPageNumber, mResult);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ResourcePreviewRequest other = (ResourcePreviewRequest) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance())) {
                return false;
            }
            return Objects.equals(mCallback, other.mCallback) && mPageNumber == other.mPageNumber &&
                    Objects.equals(mResult, other.mResult);
        }

        /**
         * handleSuccess runs before the callback, so when the caller's code runs the request is
         * already out of the queue and mResult is set.
         */
        @Override
        protected void loadResource() throws ResourceLoaderException {
            String hash = mTree.resolveHash(mResolvedName);
            mResult = LoadRequestBuilder.buildImagePreviewURL(mResolvedName, mPageNumber, hash);
            handleSuccess();
            mCallback.onSuccess(mResult);
        }

        /**
         * A pending-load error keeps the request queued and silent; only a final error reaches the
         * caller's callback.
         */
        @Override
        protected boolean handleError(Throwable exception) {
            boolean result = super.handleError(exception);
            if (!result) {
                mCallback.onFailure(exception);
            }
            return result;
        }

        public String getUrl() {
            return mResult;
        }

        private ResourceLoader getOuterType() {
            return ResourceLoader.this;
        }

        private ResourceLoader getEnclosingInstance() {
            return ResourceLoader.this;
        }
    }

    /**
     * Resolves a relative name through the queue and reports the tree hash of the result. This
     * happens synchronously once the tree and the name are ready.
     */
    private class ResolveHashRequest extends AbstractLoadResourceRequest {
        private final Callback<String, Throwable> mCallback;
        private String mResult;

        ResolveHashRequest(FolderName base, DocumentName resourceName, Callback<String, Throwable> callback) {
            super(base, resourceName, null);
            mCallback = callback;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((getOuterType() == null) ? 0 : getOuterType().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof ResourcePreviewRequest)) {
                return false;
            }
            ResourcePreviewRequest other = (ResourcePreviewRequest) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            return true;
        }

        @Override
        protected void loadResource() throws ResourceLoaderException {
            // mTree.resolveHash throws when the name has no hash, and start turns that into a
            // reported error.
            mResult = mTree.resolveHash(mResolvedName);
            handleSuccess();
            mCallback.onSuccess(mResult);
        }

        @Override
        protected boolean handleError(Throwable exception) {
            boolean result = super.handleError(exception);
            if (!result) {
                mCallback.onFailure(exception);
            }
            return result;
        }

        private ResourceLoader getOuterType() {
            return ResourceLoader.this;
        }

        public String getResult() {
            return mResult;
        }

    }

    /**
     * Fetches image metadata for a resolved name. The response body is URL-decoded before it is
     * read as XML into ImageMetadata. Callbacks are compared by identity, so two callers asking
     * for the same image each get their own queued request.
     */
    private class ImageMetadataRequest extends AbstractLoadResourceRequest {

        private final Callback<ImageMetadata, Throwable> mCallback;

        ImageMetadataRequest(FolderName base, DocumentName resourceName, Date validAt,
                             Callback<ImageMetadata, Throwable> callback) {
            super(base, resourceName, validAt);
            mCallback = callback;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mCallback == null) ? 0 : mCallback.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ImageMetadataRequest other = (ImageMetadataRequest) obj;
            if (mCallback != other.mCallback) {
                return false;
            }
            return true;
        }

        @Override
        protected void loadResource() throws ResourceLoaderException {
            RequestCallback callback = new RequestCallback() {

                @Override
                public void onResponseReceived(Request request, Response response) {
                    if (response.getStatusCode() == Response.SC_OK) {
                        String xml = response.getText();
                        try {
                            // A body that cannot be deserialized ends the request as a failure,
                            // not a success.
                            ImageMetadata metadata = new DOMReader().read(URL.decode(xml), ImageMetadata.class);
                            handleSuccess();
                            mCallback.onSuccess(metadata);
                        } catch (SerializationException e) {
                            handleError(e);
                        }
                    } else {
                        handleError(createResourceLoaderException(response));
                    }
                }

                @Override
                public void onError(Request request, Throwable exception) {
                    handleError(exception);
                }
            };
            try {
                // Sends the full path of the resolved name with its hash. A send failure goes
                // through handleError just like an error response.
                LoadRequestBuilder
                        .loadImageMetadata(null, mResolvedName.getFullName(), resolveHash(), callback);
            } catch (RequestException e) {
                handleError(e);
            }
        }

        @Override
        protected boolean handleError(Throwable exception) {
            boolean result = super.handleError(exception);
            if (!result) {
                mCallback.onFailure(exception);
            }
            return result;
        }
    }

    /**
     * Fetches paged image metadata for a name, passing the form data and the page range through.
     * The raw HTTP response goes to the caller's RequestCallback without being parsed.
     */
    private class AttachmentMetadataRequest extends AbstractLoadResourceRequest {

        private final RequestCallback mCallback;
        private final String mFormData;
        private final String mPageRange;

        AttachmentMetadataRequest(FolderName base, DocumentName resourceName, Date validAt, String formData,
                                  String pageRange, RequestCallback callback) {
            super(base, resourceName, validAt);
            mCallback = callback;
            mFormData = formData;
            mPageRange = pageRange;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mCallback == null) ? 0 : mCallback.hashCode());
            result = prime * result + ((mFormData == null) ? 0 : mFormData.hashCode());
            result = prime * result + ((mPageRange == null) ? 0 : mPageRange.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AttachmentMetadataRequest other = (AttachmentMetadataRequest) obj;
            if (mCallback != other.mCallback) {
                return false;
            }
            if (mFormData == null) {
                if (other.mFormData != null) {
                    return false;
                }
            } else if (!mFormData.equals(other.mFormData)) {
                return false;
            }
            if (mPageRange == null) {
                if (other.mPageRange != null) {
                    return false;
                }
            } else if (!mPageRange.equals(other.mPageRange)) {
                return false;
            }
            return true;
        }

        @Override
        protected void loadResource() throws ResourceLoaderException {
            RequestCallback callback = new RequestCallback() {

                @Override
                public void onResponseReceived(Request request, Response response) {
                    if (response.getStatusCode() == Response.SC_OK) {
                        // handleSuccess runs first, so the caller's callback sees the request
                        // already out of the queue.
                        handleSuccess();
                        mCallback.onResponseReceived(request, response);
                    } else {
                        handleError(createResourceLoaderException(response));
                    }
                }

                @Override
                public void onError(Request request, Throwable exception) {
                    handleError(exception);
                }
            };
            try {
                LoadRequestBuilder.loadPagedImageMetadata(null, mResolvedName.getFullName(), mFormData,
                        mPageRange, resolveHash(),
                        null,
                        callback);
            } catch (RequestException e) {
                handleError(e);
            }
        }

        /**
         * The caller's RequestCallback receives onError with a null Request, because the failure
         * need not come from an HTTP request.
         */
        @Override
        protected boolean handleError(Throwable exception) {
            boolean result = super.handleError(exception);
            if (!result) {
                mCallback.onError(null, exception);
            }
            return result;
        }
    }

    /**
     * Loads a project's metadata parameter definition. mBase holds the project and there is no
     * resource name. The hash is computed beforehand by resolveMetadataHash, and the
     * name-resolution step is skipped.
     */
    private class DocumentMetadataDefRequest extends AbstractLoadResourceRequest {

        private ParamDef mMetadataDef;
        private final String mHash;

        DocumentMetadataDefRequest(FolderName project, String hash) {
            super(project, null, null);
            this.mHash = hash;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((getOuterType() == null) ? 0 : getOuterType().hashCode());
            result = prime * result + ((mHash == null) ? 0 : mHash.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof DocumentMetadataDefRequest)) {
                return false;
            }
            DocumentMetadataDefRequest other = (DocumentMetadataDefRequest) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (mHash == null) {
                if (other.mHash != null) {
                    return false;
                }
            } else if (!mHash.equals(other.mHash)) {
                return false;
            }
            return true;
        }

        @Override
        protected void loadResource() throws ResourceNotFoundException {
            try {
                // Cached per project folder, so a hit completes synchronously and
                // checkRequestPending returns the definition at once.
                mMetadataDef = mDocumentMetadataDefs.find(mBase);
                if (mMetadataDef == null) {
                    RequestCallback callback = new RequestCallback() {

                        @Override
                        public void onResponseReceived(Request request, Response response) {
                            if (response.getStatusCode() == Response.SC_OK) {
                                String xml = response.getText();
                                try {
                                    mMetadataDef = new DOMReader().read(xml, ParamDef.class);
                                    mDocumentMetadataDefs.add(mBase, mMetadataDef);
                                    handleSuccess();
                                } catch (SerializationException e) {
                                    handleError(e);
                                }
                            } else {
                                handleErrorResponse(response);
                            }
                        }

                        @Override
                        public void onError(Request request, Throwable exception) {
                            handleError(exception);
                        }
                    };

                    LoadRequestBuilder.loadDocumentMetadataDef(mBase, resolveHash(), callback);

                } else {
                    handleSuccess();
                }
            } catch (RequestException e) {
                handleError(e);
            }
        }

        /**
         * Returns the precomputed combined hash, because this request has no resolved name for the
         * tree to look up.
         */
        @Override
        String resolveHash() throws ResourceNotFoundException {
            return mHash;
        }

        @Override
        protected boolean checkResolvedName() {
            return true;
        }

        public ParamDef getMetadataDef() {
            return mMetadataDef;
        }

        private ResourceLoader getOuterType() {
            return ResourceLoader.this;
        }
    }

    /**
     * Appends the project itself, or its fragment name when it has fragments. A null project
     * appends the text null.
     */
    public static void trace(String message, FolderName project) {
        trace(message + (project == null || !project.hasFragments() ? project :
                project.getProjectFragmentName()));
    }

    /**
     * The JavaScript body forwards the message only when the page defines
     * window.__tonicUnitTestTrace; otherwise the call does nothing.
     */
    public static native void trace(String message)
    /*-{
        if (window.__tonicUnitTestTrace) {
            window.__tonicUnitTestTrace(message);
        }
    }-*/;

    /**
     * Uses the same hook pattern for errors, through window.__tonicUnitTestTraceError.
     */
    public static native void traceError(Throwable throwable)
    /*-{
        if (window.__tonicUnitTestTraceError) {
            window.__tonicUnitTestTraceError(throwable);
        }
    }-*/;

    /**
     * Tries each base in turn until one yields a preview URL, and passes null to the consumer once
     * all have failed. With bases [A, B]: A fails, the index becomes 1 and B is tried; if B also
     * fails, the index becomes 2 and null is accepted. A synchronous exception for one base moves
     * on to the next only when no callback has come or will come for that base.
     */
    private static class CallbackAdapter implements Callback<String, Throwable> {
        private final ResourceLoader mResourceLoader;
        private final FolderName[] mBase;
        private final String mUri;
        private final Consumer<String> mCallback;
        /**
         * Index into mBase of the base being tried; it grows by one on each failure.
         */
        private int mIndex;
        /**
         * Counts callback invocations. tryCurrentBase compares it before and after a call to tell
         * whether a callback already ran.
         */
        private int mCalls;

        private CallbackAdapter(ResourceLoader resourceLoader,
                                final FolderName[] base,
                                String uri,
                                Consumer<String> callback) {
            super();
            this.mResourceLoader = resourceLoader;
            this.mBase = base;
            this.mUri = uri;
            this.mCallback = callback;
        }

        @Override
        public void onFailure(Throwable reason) {
            mCalls++;
            mIndex++;
            if (mIndex < mBase.length) {
                tryCurrentBase();
            } else {
                mCallback.accept(null);
            }
        }

        @Override
        public void onSuccess(String result) {
            mCalls++;
            mCallback.accept(result);
        }

        /**
         * Tries the base at the current index. A pending load or a POST answers through this
         * adapter later, and other failures mostly have answered already, so only failures that
         * never reach the callback move on here.
         */
        private void tryCurrentBase() {
            // Snapshot of the callback count, so a synchronous failure that already went through
            // onFailure is not counted a second time.
            int calls = mCalls;
            try {
                mResourceLoader.resolveResourcePreviewURL(mBase[mIndex], mUri, null, this);
            } catch (ResourceLoadPendingException e) {
                // The queued request calls back when it finishes.
            } catch (ResourceLoaderException e) {
                // Moves on only for not-found errors and send failures, and only when no callback
                // ran meanwhile. For any other error nothing further happens here.
                if (calls == mCalls &&
                        (e instanceof ResourceNotFoundException || e.getCause() instanceof RequestException)) {
                    onFailure(e);
                }
            }
        }
    }

    /**
     * Adapts an HTTP RequestCallback to a Callback of the body text. Status 200 passes the text to
     * onSuccess; any other status, or a transport error, goes to onFailure.
     */
    public static class CallbackMapper implements RequestCallback {
        private final Callback<String, Throwable> mCallback;

        public CallbackMapper(Callback<String, Throwable> callback) {
            this.mCallback = callback;
        }

        @Override
        public void onResponseReceived(Request request, Response response) {
            if (response.getStatusCode() == Response.SC_OK) {
                mCallback.onSuccess(response.getText());
            } else {
                mCallback.onFailure(createResourceLoaderException(response));
            }
        }

        @Override
        public void onError(Request request, Throwable exception) {
            mCallback.onFailure(exception);
        }
    }

    /**
     * One-shot listener that hands its callback the resource-store hash (when resourceHash is
     * true) or the principal hash, once the tree has loaded them. It then unregisters itself.
     */
    static class HashAccessListener implements ResourceTreeListener {

        private final LoadHashCallback mCallback;
        private final boolean mResourceHash;

        HashAccessListener(boolean resourceHash, LoadHashCallback callback) {
            super();
            mResourceHash = resourceHash;
            this.mCallback = callback;
        }

        @Override
        public void resourceStoreHashesLoaded(ResourceTree source) {
            source.removeResourceTreeListener(this);
            mCallback.execute(mResourceHash ? source.getResourceStoreHash() : source.getPrincipalHash());
        }

        /**
         * A failure loading the lib folder's .list also releases the waiting callback, with
         * whatever hash the tree holds at that point, which may be null. Failures for other names
         * are ignored.
         */
        @Override
        public void onException(ResourceTree source, DocumentName resourceName, Throwable exception) {
            DocumentName rootList = new DocumentName(FolderName.LIB_FOLDER_NAME, ".list");
            if (rootList.equals(resourceName)) {
                source.removeResourceTreeListener(this);
                mCallback.execute(mResourceHash ? source.getResourceStoreHash() : source.getPrincipalHash());
            }
        }

        /**
         * Project population events are not needed here.
         */
        @Override
        public void done(ResourceTree source, FolderName project) {
        }
    }

    /**
     * Creates a loader without a document path supplier; LoadRequestBuilder receives null.
     */
    public ResourceLoader() {
        this(null);
    }

    /**
     * Hands the supplier to LoadRequestBuilder through a static call. No tree is created until it
     * is first needed.
     */
    public ResourceLoader(Supplier<String> currentDocumentPathSupplier) {
        LoadRequestBuilder.setCurrentDocumentPathSupplier(currentDocumentPathSupplier);
    }

    @Override
    public Resource loadResource(FolderName base, DocumentName resourceName, Date validAt)
            throws ResourceLoaderException {
        return loadResource(base, resourceName, validAt, null);
    }

    public Resource loadResource(FolderName base, DocumentName resourceName, Date validAt,
                                 Resource.RepresentationKey<?> preferredRepresentation) throws ResourceLoaderException {
        return loadResource(base, resourceName, validAt, preferredRepresentation, false);
    }

    /**
     * Core of the synchronous resource API. It returns the resource when it is cached or completes
     * during this call. It throws ResourceLoadPendingException after queuing work, and rethrows
     * the stored error when the request failed synchronously. Absolute names and names in the
     * resolved-name cache take the fast path through mResourceCache. Unresolved relative names and
     * embedded-folder names go through a full request that resolves the name itself.
     */
    private Resource loadResource(FolderName base, DocumentName resourceName, Date validAt,
                                  Resource.RepresentationKey<?> preferredRepresentation, boolean noContent) throws ResourceLoaderException {
        // Loads made during preloading are marked optional, so a not-found result is recorded
        // instead of reported to listeners.
        boolean optional = mLoadingResourceReferences;

        Resource resource = null;
        base = BaseContext.checkBase(base);
        DocumentName resolvedName =
                resourceName.isAbsolute() ? resourceName : checkResolvedNameCache(base, resourceName);
        if (resolvedName == null || resolvedName.getFolderName().isEmbeddedFolder()) {
            trace("loadResource relative or embedded " + resourceName + " with base " + base);
            LoadResourceRequest request =
                    new LoadResourceRequest(base, resourceName, validAt, optional, preferredRepresentation, noContent);

            // This branch needs a base, even for an absolute embedded name. Without one, the error
            // reaches listeners through handleError before it is thrown.
            if (base == null) {
                request.handleError(new ResourceNotFoundException(null, resourceName, null));
                throw new ResourceNotFoundException(null, resourceName, null);
            }

            // If an optional request was skipped as known-missing, this returns without error and
            // the resource stays null.
            checkRequestPending(request);
            resource = request.getResource();
        } else {
            resource = mResourceCache.find(resolvedName);
            if (resource == null) {
                // A queued request for the same resolved name and the same Date object means the
                // fetch is already running. validAt is compared by reference, so two null dates
                // match.
                for (AbstractLoadResourceRequest abstractLoadResourceRequest : mPending) {
                    if (resolvedName.equals(abstractLoadResourceRequest.getResourceName()) &&
                            abstractLoadResourceRequest.getValidAt() == validAt) {
                        throw new ResourceLoadPendingException(base, resourceName, validAt);
                    }
                }
                trace("loadResource resolved " + resourceName + " with base " + base);
                // The cache just missed, so a successful start only sends the HTTP request. The
                // caller therefore always gets a pending exception here, unless queuing itself
                // throws.
                addResourceRequest(
                        new LoadResourceRequest(resolvedName, validAt, optional, preferredRepresentation, noContent));
                throw new ResourceLoadPendingException(base, resourceName, validAt);
            }
        }
        return resource;
    }

    /**
     * Queues loads for every name a document references, treating each as optional. It then makes
     * sure the base's project references are loaded and schedules the metadata definition for when
     * the queue drains. Errors are caught per name, so one bad reference does not stop the rest.
     */
    public void preloadReferencedResources(FolderName base, Iterable<DocumentName> resourceNames) {
        mLoadingResourceReferences = true;
        try {
            for (DocumentName resourceName : resourceNames) {
                try {
                    String name = resourceName.getName();
                    // Scripts are queued as scripts and then also loaded as ordinary resources
                    // below, since no continue follows.
                    if (name.endsWith(".js")) {
                        loadScriptResource(resourceName, base, true);
                    }

                    // Insertion points need only their freetext flag, not their content, so the
                    // resource load is skipped.
                    if (name.endsWith(".mipr")) {
                        loadInsertionPointFreeTextInfo(base, resourceName);
                        continue;
                    }
                    Resource.RepresentationKey<?> representationKey = null;

                    // Records an injected script. The name without the suffix gets an empty script
                    // body whose inject set holds its own full name, and that stripped name is
                    // then loaded as a resource. For example, lib.js@inject (13 characters) loses
                    // its last 7 and becomes lib.js.
                    if (name.endsWith("@inject")) {
                        // strip the "@inject" suffix
                        resourceName =
                                new DocumentName(resourceName.getFolderName(), name.substring(0, name.length() - 7));
                        mScriptResourceCache
                                .add(resourceName,
                                        new ScriptResource("", Collections.singleton(resourceName.getFullName())));
                    } else {
                        int atIndex = name.indexOf('@');
                        if (atIndex != -1) {
                            representationKey = PartRef.representationFromKey(name.substring(0, atIndex));
                            if (representationKey != null) {
                                resourceName = new DocumentName(resourceName.getFolderName(),
                                        name.substring(atIndex + 1, name.length()));
                            }
                        }
                    }
                    loadResource(base, resourceName, null, representationKey);
                } catch (ResourceLoadPendingException e) {
                    // A pending preload is handed to the global handler with true, and the loop
                    // goes on to the next name.
                    ResourceLoaderException.globalHandler(e, true);
                } catch (ResourceLoaderException e) {
                    // ignored
                }
            }
            try {
                populateTreeAndProjectReferences(base);
            } catch (ResourceLoadPendingException e) {
                ResourceLoaderException.globalHandler(e, true);
            } catch (ResourceLoaderException e) {
                // ignored
            }
            // Set after the preloads are queued, so fireAfterAllLoadsFinished loads this base's
            // metadata definition once the queue is empty.
            mMetadataPreloadPending = base;

        } finally {
            // Reset in finally, so later loads are not treated as optional even if a runtime
            // exception escapes.
            mLoadingResourceReferences = false;
        }
    }

    /**
     * Returns the cached script or the result of a request that finished during the call, or
     * throws pending. A ProviderException while building the cache key yields an empty
     * ScriptResource instead of an error.
     */
    public ScriptResource loadScriptResource(DocumentName resourceName, FolderName base, boolean optional)
            throws ResourceLoaderException {
        try {
            DocumentName cacheName =
                    resourceName.isAbsolute() ? resourceName : ResolvingUtil.resolveName(base, resourceName);
            ScriptResource scriptContent = mScriptResourceCache.find(cacheName);
            if (scriptContent != null) {
                return scriptContent;
            }
            LoadScriptResourceRequest request = new LoadScriptResourceRequest(base, resourceName, optional);
            checkRequestPending(request);
            // Null when the request was an optional one skipped as known-missing.
            return request.mScriptContent;
        } catch (ProviderException e) {
            return new ScriptResource("", (String) null);
        }
    }

    /**
     * Returns the resolved name only when it exists. It returns null when resolution fails or the
     * tree has no hash for the name, and throws pending while the name's project is still loading.
     * On a resolved-name cache miss it resolves directly against the base with ResolvingUtil,
     * without a project walk.
     */
    public DocumentName resolveResourceName(FolderName base, DocumentName name, Date validAt)
            throws ResourceLoaderException {
        base = BaseContext.checkBase(base);
        DocumentName resolvedName;
        try {
            if (name.isAbsolute()) {
                resolvedName = name;
            } else {
                resolvedName = checkResolvedNameCache(base, name);
                if (resolvedName == null) {
                    resolvedName = ResolvingUtil.resolveName(base, name);
                }
            }

        } catch (ProviderException e1) {
            return null;
        }

        try {
            if (resolvedName.getFolderName().isEmbeddedFolder()) {
                // An embedded name is checked by loading it with noContent true, which can throw
                // pending or not-found like any load.
                loadResource(base, resolvedName, validAt, null, true);
            } else {
                // While the name's project is still pending in the tree, the caller gets pending
                // instead of a hash check.
                if (mTree.isPending(resolvedName.getFolderName().getProjectFolder())) {
                    throw new ResourceLoadPendingException(base, name, validAt);
                }
                // Called only for its not-found exception; the hash itself is discarded.
                mTree.resolveHash(resolvedName);
            }
            return resolvedName;
        } catch (ResourceNotFoundException e) {
            return null;
        }
    }

    /**
     * Answers from the tree once the name's project is populated. Otherwise it starts populating
     * that project and throws pending.
     */
    public DocumentName[] findTranslationResources(DocumentName resourceName)
            throws ResourceLoaderException, ResourceLoadPendingException {
        FolderName project = resourceName.getFolderName().getProjectFolder();
        if (mTree != null && mTree.isPopulated(project)) {
            return mTree.findTranslationResources(resourceName);
        }

        populateTree(project);
        throw new ResourceLoadPendingException(project, resourceName, null);
    }

    /**
     * Collects matching resources from each visited project into one list. A
     * ResourceLoaderException is wrapped in a ProviderException to pass through the walker, and
     * handleProviderException unwraps it again.
     */
    private static class ListResourcesVisitor implements FolderVisitor {

        private final ResourceTree mTree;
        private final DocumentName mResourceName;
        private final ArrayList<DocumentName> mResult = new ArrayList<DocumentName>();

        ListResourcesVisitor(ResourceTree tree, DocumentName resourceName) {
            mTree = tree;
            this.mResourceName = resourceName;
        }

        public boolean visit(FolderName project) throws ProviderException {
            try {
                mTree.listResources(project, mResourceName, mResult);
                return true;
            } catch (ResourceLoaderException e) {
                throw new ProviderException(e);
            }

        }

        public DocumentName[] getResult() {
            return mResult.toArray(new DocumentName[mResult.size()]);
        }
    }

    /**
     * Searches the base and every project it references, in walk order. It throws pending until
     * the base's project references are loaded.
     */
    public DocumentName[] listResources(FolderName base, DocumentName resourceName)
            throws ResourceLoaderException, ResourceLoadPendingException {
        populateTreeAndProjectReferences(base);
        ProjectWalker walker = new ProjectWalker(new ResourceProjectReferencesProvider(this));
        ListResourcesVisitor visitor = new ListResourcesVisitor(mTree, resourceName);
        try {
            walker.walk(base, null, visitor);
        } catch (ProviderException e) {
            handleProviderException(e);
        }
        return visitor.getResult();
    }

    /**
     * Works like listResources but visits only the base, without the walker.
     */
    public DocumentName[] listProjectResources(FolderName base, DocumentName resourceName)
            throws ResourceLoaderException, ResourceLoadPendingException {
        populateTreeAndProjectReferences(base);
        ListResourcesVisitor visitor = new ListResourcesVisitor(mTree, resourceName);
        try {
            visitor.visit(base);
        } catch (ProviderException e) {
            handleProviderException(e);
        }
        return visitor.getResult();
    }

    /**
     * Rethrows the original loader error carried inside the provider exception, or wraps any other
     * cause in a new ResourceLoaderException.
     */
    private void handleProviderException(ProviderException e) throws ResourceLoaderException {
        if (e.getCause() instanceof ResourceLoaderException) {
            throw (ResourceLoaderException) e.getCause();
        } else {
            throw new ResourceLoaderException(e);
        }
    }

    /**
     * Does nothing once the tree is populated for the base. Otherwise it queues a request that
     * walks the base's projects and loads the .project file of every project fragment folder. It
     * then throws pending if anything at all is queued.
     */
    public void populateTreeAndProjectReferences(FolderName base)
            throws ResourceNotFoundException, ResourceLoadPendingException {
        if (mTree == null || !mTree.isPopulated(base)) {
            // All requests of this anonymous class have no name, no date and a false optional
            // flag, so they compare equal whenever their bases match. Repeated calls therefore
            // queue one walk per base.
            addResourceRequest(new AbstractLoadResourceRequest(base, null, null) {

                @Override
                protected void loadResource() throws ResourceLoaderException {
                    ProjectWalker walker = new ProjectWalker(new ResourceProjectReferencesProvider(ResourceLoader.this));
                    List<ResourceLoadPendingException> pending = new ArrayList<ResourceLoadPendingException>();
                    try {
                        walker.walk(mBase, null, new FolderVisitor() {

                            public boolean visit(FolderName folder) throws ProviderException {
                                if (folder.isProjectFolder() && FolderName.isProjectFragment(folder.getName())) {
                                    try {
                                        // A pending result is collected so the walk still visits
                                        // every fragment; other failures are skipped.
                                        ResourceLoader.this.loadResource(null, new DocumentName(folder, ".project"),
                                                null);
                                    } catch (ResourceLoadPendingException e) {
                                        pending.add(e);
                                    } catch (ResourceLoaderException e) {
                                        // ignored
                                    }
                                }
                                return true;
                            }
                        });
                    } catch (ProviderException e) {
                        // A pending exception carried out of the walk keeps this request queued.
                        // Other provider failures fall through, and the request then succeeds
                        // anyway.
                        if (e.getCause() instanceof ResourceLoadPendingException) {
                            handleError(e.getCause());
                            return;
                        }
                    }

                    if (!pending.isEmpty()) {
                        // Any single pending load keeps this request queued. handleError resets
                        // it, so it walks again when the queue restarts.
                        handleError(pending.get(0));
                        return;
                    }

                    trace("handleSuccess " + base);
                    handleSuccess();
                }

                @Override
                protected boolean checkResolvedName() {
                    return true;
                }
            });
            // Thrown whenever the queue is non-empty, even if this walk itself has already
            // finished.
            if (!mPending.isEmpty()) {
                throw new ResourceLoadPendingException(base, null, null);
            }
        }
    }

    /**
     * Returns the tree hash of the name resolved against the base. Any exception, including one
     * caused by a missing tree or an unknown name, gives null.
     */
    public String resolveResourceHash(FolderName base, DocumentName name) {
        try {
            base = BaseContext.checkBase(base);
            DocumentName resolvedName = name.isAbsolute() ? name : ResolvingUtil.resolveName(base, name);
            return mTree.resolveHash(resolvedName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the CallbackAdapter at the first base. The consumer receives a URL, or null after
     * every base has failed.
     */
    public void resolveIconURL(FolderName[] base, String uri, Consumer<String> callback) {
        CallbackAdapter adapter = new CallbackAdapter(this, base, uri, callback);
        adapter.tryCurrentBase();
    }

    /**
     * Returns the preview URL and also passes it to the callback. When the name is not yet
     * resolved or the base's tree is not populated, a ResourcePreviewRequest is queued. If that
     * request completed during queuing, its URL is returned. Otherwise it is marked pending, and
     * the caller gets ResourceLoadPendingException while the callback waits for the queued run.
     */
    public String resolveResourcePreviewURL(FolderName base, DocumentName name, int pageNumber, Date validAt,
                                            Callback<String, Throwable> callback) throws ResourceLoaderException {
        DocumentName resolvedName = checkResolvedNameCache(base, name);
        if (resolvedName == null || !mTree.isPopulated(base)) {
            ResourcePreviewRequest request = new ResourcePreviewRequest(base, name, pageNumber, validAt, callback);
            addResourceRequest(request);
            if (request.isStarted()) {
                return request.getUrl();
            } else {
                ResourceLoadPendingException e = new ResourceLoadPendingException(base, name, validAt);
                // A pending error makes handleError return true, so the callback is not called
                // now; it is called when the queued request finishes.
                request.handleError(e);
                throw e;
            }
        }
        String hash;
        try {
            hash = mTree.resolveHash(resolvedName);
        } catch (ResourceLoaderException e) {
            // The callback hears of the failure too, before the exception reaches the caller.
            callback.onFailure(e);
            throw e;
        }
        String url = LoadRequestBuilder.buildImagePreviewURL(resolvedName, pageNumber, hash);
        callback.onSuccess(url);
        return url;
    }

    /**
     * Follows the same pattern as the preview lookup, delivering the tree hash instead of a URL.
     */
    public String resolveResourceHash(FolderName base, DocumentName name, Callback<String, Throwable> callback)
            throws ResourceLoaderException {
        DocumentName resolvedName = checkResolvedNameCache(base, name);
        if (resolvedName == null || !mTree.isPopulated(base)) {
            ResolveHashRequest request = new ResolveHashRequest(base, name, callback);
            addResourceRequest(request);
            if (request.isStarted()) {
                return request.getResult();
            } else {
                ResourceLoadPendingException e = new ResourceLoadPendingException(base, name, null);
                request.handleError(e);
                throw e;
            }
        }
        try {
            String hash = mTree.resolveHash(resolvedName);
            callback.onSuccess(hash);
            return hash;
        } catch (ResourceLoaderException e) {
            callback.onFailure(e);
            throw e;
        }
    }

    /**
     * Puts inline image data in the URL when it fits. A URL of at most 2000 characters goes to
     * onSuccess at once. A longer one, say 2001 characters, is sent by POST, and the answer
     * arrives later through CallbackMapper.
     */
    public void resolveInlineDataImagePreviewURL(String type, String data, Map<String, String> params,
                                                 Callback<String, Throwable> callback) throws ResourceLoaderException {

        String url = LoadRequestBuilder.buildInlineDataImagePreviewURL(type, data, params);
        if (url.length() > 2000) {
            try {
                LoadRequestBuilder.loadInlineDataImagePreviewPost(type, data, params, new CallbackMapper(callback));
            } catch (RequestException e) {
                throw new ResourceLoaderException(e);
            }
        } else {
            callback.onSuccess(url);
        }
    }

    /**
     * Errors thrown while queuing, such as a failed project, propagate to the caller; everything
     * else arrives through the callback, and nothing is returned.
     */
    public void resolveImageMetadata(FolderName base, DocumentName name, Date validAt,
                                     Callback<ImageMetadata, Throwable> callback) throws ResourceLoaderException {
        ImageMetadataRequest request = new ImageMetadataRequest(base, name, validAt, callback);
        addResourceRequest(request);
    }

    /**
     * Works like resolveImageMetadata, for paged attachment metadata delivered as the raw
     * response.
     */
    public void resolveAttachmentMetadata(FolderName base, DocumentName name, Date validAt, String formData,
                                          String pageRange, RequestCallback callback) throws ResourceLoaderException {
        AttachmentMetadataRequest request =
                new AttachmentMetadataRequest(base, name, validAt, formData, pageRange, callback);
        addResourceRequest(request);
    }

    /**
     * Sends directly without queuing and reads the tree's last activation, so the tree must
     * already exist.
     */
    public void loadModelSearchTreeNode(FolderName base, String subfolder, DocumentName insertionPointName,
                                        String insertionPointHash, UsedProviders usedProviders, Language userLanguage,
                                        RequestCallback callback) throws ResourceLoaderException {
        try {
            LoadRequestBuilder.loadModelSearchTreeNode(mTree.getLastActivation(), base, subfolder, insertionPointName,
                    insertionPointHash, usedProviders, userLanguage, callback);
        } catch (RequestException e) {
            throw new ResourceLoaderException(e);
        }
    }

    /**
     * Waits for the principal hash, building the tree if needed, then requests one page of the
     * template tree with offset and limit passed as given. Send failures and parse errors reach
     * the callback's onFailure.
     */
    public void loadTemplateTreeNode(final FolderName path, final int offset, final int limit, final String sortField,
                                     final boolean ascending, final Callback<SearchTreeNode, Throwable> callback)
            throws ResourceLoaderException {
        LoadHashCallback hashCallback = new LoadHashCallback() {

            @Override
            public void execute(String hash) {
                try {
                    LoadRequestBuilder.loadTemplateTreeNode(hash, path, offset, limit, sortField, ascending,
                            new LoadSearchTreeNodeCallback(callback));
                } catch (RequestException e) {
                    callback.onFailure(e);
                }
            }
        };
        doWithPrincipalHash(hashCallback);
    }

    /**
     * Parses a 200 body as XML and reads it into a SearchTreeNode. XML parse errors,
     * deserialization errors, other statuses and transport errors all go to onFailure.
     */
    private static class LoadSearchTreeNodeCallback implements RequestCallback {

        private final Callback<SearchTreeNode, Throwable> mCallback;

        LoadSearchTreeNodeCallback(Callback<SearchTreeNode, Throwable> callback) {
            this.mCallback = callback;
        }

        @Override
        public void onResponseReceived(Request request, Response response) {
            if (response.getStatusCode() == Response.SC_OK) {
                String xml = response.getText();
                try {
                    DOMInput input = new DOMInput(XMLParser.parse(xml));
                    Reader reader = new Reader();
                    SearchTreeNode searchTreeNode = reader.read(input, SearchTreeNode.class);
                    mCallback.onSuccess(searchTreeNode);
                } catch (SerializationException e) {
                    mCallback.onFailure(e);
                } catch (DOMParseException e) {
                    mCallback.onFailure(e);
                }
            } else {
                mCallback.onFailure(createResourceLoaderException(response));
            }
        }

        @Override
        public void onError(Request request, Throwable exception) {
            mCallback.onFailure(exception);
        }

    }

    /**
     * Fetches an insertion point's freetext flag, cached per resolved name in
     * mInsertionPointFreetextCache.
     */
    private class LoadInsertionPointFreetextRequest extends AbstractLoadResourceRequest {

        private Boolean mInsertionPointFreetext;

        public Boolean getInsertionPointFreetext() {
            return mInsertionPointFreetext;
        }

        LoadInsertionPointFreetextRequest(FolderName base, DocumentName resourceName) {
            super(base, resourceName, null);
        }

        LoadInsertionPointFreetextRequest(DocumentName resolvedName, Date validAt) {
            super(resolvedName, validAt);
        }

        @Override
        protected void loadResource() throws ResourceNotFoundException {
            try {
                mInsertionPointFreetext = mInsertionPointFreetextCache.find(mResolvedName);
                if (mInsertionPointFreetext == null) {
                    RequestCallback callback = new RequestCallback() {

                        @Override
                        public void onResponseReceived(Request request, Response response) {
                            if (response.getStatusCode() == Response.SC_OK) {
                                // Only a body of exactly 1 means true; any other text, including
                                // an empty body, caches false.
                                mInsertionPointFreetext = "1".equals(response.getText());
                                mInsertionPointFreetextCache.add(mResolvedName, mInsertionPointFreetext);

                                handleSuccess();
                            } else {
                                handleErrorResponse(response);
                            }
                        }

                        @Override
                        public void onError(Request request, Throwable exception) {
                            handleError(exception);
                        }
                    };

                    LoadRequestBuilder.loadInsertionPointFreetext(mResolvedName, resolveHash(), callback);

                } else {
                    handleSuccess();
                }
            } catch (RequestException e) {
                handleError(e);
            }
        }
    }

    /**
     * Fetches an insertion point's UsedProviders as XML, cached per resolved name like the
     * freetext flag.
     */
    private class LoadInsertionPointUsedProvidersRequest extends AbstractLoadResourceRequest {

        private UsedProviders mInsertionPointUsedProviders;

        public UsedProviders getInsertionPointUsedProviders() {
            return mInsertionPointUsedProviders;
        }

        LoadInsertionPointUsedProvidersRequest(FolderName base, DocumentName resourceName) {
            super(base, resourceName, null);
        }

        LoadInsertionPointUsedProvidersRequest(DocumentName resolvedName, Date validAt) {
            super(resolvedName, validAt);
        }

        @Override
        protected void loadResource() throws ResourceNotFoundException {
            try {
                mInsertionPointUsedProviders = mInsertionPointUsedProvidersCache.find(mResolvedName);
                if (mInsertionPointUsedProviders == null) {
                    RequestCallback callback = new RequestCallback() {

                        @Override
                        public void onResponseReceived(Request request, Response response) {
                            if (response.getStatusCode() == Response.SC_OK) {
                                String xml = response.getText();
                                try {
                                    mInsertionPointUsedProviders = new DOMReader().read(xml, UsedProviders.class);
                                    mInsertionPointUsedProvidersCache.add(mResolvedName, mInsertionPointUsedProviders);
                                    handleSuccess();
                                } catch (SerializationException e) {
                                    handleError(e);
                                }
                            } else {
                                handleErrorResponse(response);
                            }
                        }

                        @Override
                        public void onError(Request request, Throwable exception) {
                            handleError(exception);
                        }
                    };

                    LoadRequestBuilder
                            .loadInsertionPointUsedProviders(mResolvedName, resolveHash(), callback);

                } else {
                    handleSuccess();
                }
            } catch (RequestException e) {
                handleError(e);
            }
        }
    }

    /**
     * Collects the .list hash of every folder the walk visits from the base; folders without one
     * are skipped and duplicate hashes collapse in the set. It throws pending until project
     * references are populated, and rethrows a pending exception raised during the walk.
     */
    public Set<String> getProjectResourceHashes(FolderName base)
            throws ResourceLoaderException {
        populateTreeAndProjectReferences(base);

        final Set<String> resourceHashes = new HashSet<String>();
        ProjectWalker walker = new ProjectWalker(new ResourceProjectReferencesProvider(this));
        try {
            walker.walk(base, null, new FolderVisitor() {

                public boolean visit(FolderName folder) throws ProviderException {
                    try {
                        resourceHashes.add(mTree.resolveHash(new DocumentName(folder, ".list")));
                    } catch (ResourceNotFoundException e) {

                    }
                    return true;
                }
            });
        } catch (ProviderException e) {
            if (e.getCause() instanceof ResourceLoadPendingException) {
                throw (ResourceLoadPendingException) e.getCause();
            }
            handleProviderException(e);
        }
        return resourceHashes;
    }

    /**
     * Accepts three kinds of URI. mtx:path and paths without a scheme name a document; anything
     * else containing a colon is an external URL. For a document, a ?query (or, when there is
     * none, a #fragment) is split off and scanned for page= followed by digits. For example,
     * mtx:/a/b.pdf?page=12&x=1 yields the document \a\b.pdf and page 12. Without a page number the
     * page is -1.
     */
    public String resolveResourcePreviewURL(FolderName base, String uri, Date validAt,
                                            Callback<String, Throwable> callback) throws ResourceLoaderException {
        int documentNameOffset = -1;
        // mtx: is four characters long, so the document path starts at index 4.
        if (uri.startsWith("mtx:"))
            documentNameOffset = 4;
        else if (uri.indexOf(':') < 0) {
            documentNameOffset = 0;
        }
        if (documentNameOffset > -1) {
            String docNameString = documentNameOffset > 0 ? uri.substring(documentNameOffset) : uri;
            int query = docNameString.indexOf('?');
            String pageNrString = null;
            String queryString = null;
            if (query > -1) {
                queryString = docNameString.substring(query);
                docNameString = docNameString.substring(0, query);
            } else {
                int fragment = docNameString.indexOf('#');
                if (fragment > -1) {
                    queryString = docNameString.substring(fragment);
                    docNameString = docNameString.substring(0, fragment);
                }
            }
            if (queryString != null) {
                int pageIdx = queryString.indexOf("page=");
                if (pageIdx > -1) {
                    int start = pageIdx + "page=".length();

                    int end = start;
                    // Counts the consecutive digits after page=. For page=12&x the loop stops at
                    // &, so end is start plus 2.
                    for (int i = start; i < queryString.length(); i++) {
                        if (!Character.isDigit(queryString.charAt(i)))
                            break;
                        end++;
                    }
                    if (end > start) {
                        pageNrString = queryString.substring(start, end);
                    }
                }
            }
            // Slashes become backslashes before DocumentName.fromPath parses the path.
            DocumentName docName = DocumentName.fromPath(docNameString.replace('/', '\\'));
            // A digit run too long for an int makes Integer.parseInt throw NumberFormatException.
            int pageNr = pageNrString == null ? -1 : Integer.parseInt(pageNrString);
            return resolveResourcePreviewURL(base, docName, pageNr, validAt, callback);
        } else {
            // An external URL longer than 2000 characters is sent by POST. The result arrives
            // through CallbackMapper, and the caller gets a ResourceLoaderException saying POST
            // required instead of a return value.
            String url = LoadRequestBuilder.buildImagePreviewURL(uri);
            if (url.length() > 2000) {
                try {
                    LoadRequestBuilder.loadImagePreviewPost(uri, -1, null, new CallbackMapper(callback));
                } catch (RequestException e) {
                    throw new ResourceLoaderException(e);
                }
                throw new ResourceLoaderException("POST required");
            }
            callback.onSuccess(url);
            return url;
        }
    }

    /**
     * Builds the message from the status code, the status text and a detail. The detail is the
     * message of an XML ErrorMessage body, or the raw body when it cannot be read that way. For
     * status 404, status text Not Found and body x, the message is HTTP Status (404) Not Found: x.
     * An empty detail drops the colon part.
     */
    public static ResourceLoaderException createResourceLoaderException(Response response, DocumentName resourceName) {
        DOMReader reader = new DOMReader();
        String errorMessage;
        try {
            ErrorMessage msg = reader.read(response.getText(), ErrorMessage.class);
            errorMessage = msg.getMessage();
        } catch (Throwable e) {
            errorMessage = response.getText();
        }
        return new ResourceLoaderException("HTTP Status (" + response.getStatusCode() + ") " +
                response.getStatusText() + (errorMessage.isEmpty() ? "" : ": " + errorMessage), resourceName);
    }

    public static ResourceLoaderException createResourceLoaderException(Response response) {
        return createResourceLoaderException(response, null);
    }

    /**
     * Sends directly, bypassing the queue. Only a send failure becomes a ResourceLoaderException;
     * responses go to the callback.
     */
    public void loadFavouriteFolder(String path, DefaultResponseCallback favouriteCallback)
            throws ResourceLoaderException {
        try {
            LoadRequestBuilder.loadFavouriteFolder(path, favouriteCallback);
        } catch (RequestException e) {
            throw new ResourceLoaderException(e);
        }
    }

    /**
     * Works like loadFavouriteFolder, for the favourites list.
     */
    public void loadFavourites(String path, DefaultResponseCallback favouriteCallback)
            throws ResourceLoaderException {
        try {
            LoadRequestBuilder.loadFavourites(path, favouriteCallback);
        } catch (RequestException e) {
            throw new ResourceLoaderException(e);
        }
    }

    /**
     * Feeds the project.metadata hashes of the base and of every project the walk reaches into one
     * SHA-256 digest, in walk order, and returns its hex form. Folders without the file, or with a
     * null hash, add nothing. A pending walk is rethrown; any other provider failure becomes
     * IllegalStateException.
     */
    private String resolveMetadataHash(FolderName base) throws ResourceLoadPendingException {
        ProjectWalker walker = new ProjectWalker(new ResourceProjectReferencesProvider(this));
        Sha256 sha = Sha256.create();
        try {
            walker.walk(base, null, new FolderVisitor() {

                public boolean visit(FolderName folder) throws ProviderException {
                    String hash;
                    try {
                        hash = mTree.resolveHash(new DocumentName(folder, "project.metadata"));
                    } catch (ResourceNotFoundException e) {
                        return true;
                    }
                    if (hash != null) {
                        sha.update(hash);
                    }
                    return true;
                }
            });

        } catch (ProviderException e) {
            if (e.getCause() instanceof ResourceLoadPendingException) {
                throw (ResourceLoadPendingException) e.getCause();
            }
            throw new IllegalStateException(e);
        }
        return sha.hex();
    }

    /**
     * Served from the cache per project when present. Otherwise the combined hash is computed,
     * which may throw pending, and a request is queued. The hash is part of the request's
     * equality, so a changed metadata hash yields a new request rather than matching an old queued
     * one.
     */
    public ParamDef loadDocumentMetadataDef(FolderName project) throws ResourceLoaderException {
        ParamDef result = mDocumentMetadataDefs.find(project);
        if (result != null) {
            return result;
        }

        String hash = resolveMetadataHash(project);
        DocumentMetadataDefRequest request = new DocumentMetadataDefRequest(project, hash);
        checkRequestPending(request);
        return request.getMetadataDef();
    }

    /**
     * Queues the request and translates its state. If it is still in the queue, or an equal
     * request was already queued, the caller gets pending. A stored error is rethrown. Otherwise
     * the request finished during the call, or was skipped as known-missing, and the caller reads
     * its result.
     */
    private void checkRequestPending(AbstractLoadResourceRequest request)
            throws ResourceNotFoundException, ResourceLoadPendingException, ResourceLoaderException {
        addResourceRequest(request);

        if (mPending.contains(request)) {
            throw new ResourceLoadPendingException(request.getBase(),
                    request.getResourceName(),
                    request.getValidAt());
        }
        if (request.getError() != null) {
            throw request.getError();
        }
    }

    /**
     * Mirrors loadResource for the freetext flag. An unresolved relative name goes through a full
     * request. A resolved name is served from the freetext cache, or queued with a pending
     * exception. Unlike loadResource, embedded-folder names take the resolved path, and queued
     * requests are matched by name alone, without a date.
     */
    public boolean loadInsertionPointFreeTextInfo(FolderName base, DocumentName insertionPointName)
            throws ResourceLoaderException {
        Boolean freeTextPropertyValue = null;
        DocumentName resolvedName =
                insertionPointName.isAbsolute() ? insertionPointName :
                        checkResolvedNameCache(base, insertionPointName);
        if (resolvedName == null) {
            trace("loadInsertionPointFreeText relative " + insertionPointName + " with base " + base);
            LoadInsertionPointFreetextRequest request =
                    new LoadInsertionPointFreetextRequest(base, insertionPointName);
            if (base == null) {
                request.handleError(new ResourceNotFoundException(null, insertionPointName, null));
                throw new ResourceNotFoundException(null, insertionPointName, null);
            }
            checkRequestPending(request);
            return request.getInsertionPointFreetext();
        }

        freeTextPropertyValue = mInsertionPointFreetextCache.find(resolvedName);
        if (freeTextPropertyValue == null) {
            for (AbstractLoadResourceRequest abstractLoadResourceRequest : mPending) {
                if (resolvedName.equals(abstractLoadResourceRequest.getResourceName())) {
                    throw new ResourceLoadPendingException(base, insertionPointName, null);
                }
            }

            trace("loadInsertionPointFreeText resolved " + insertionPointName + " with base " + base);

            addResourceRequest(new LoadInsertionPointFreetextRequest(resolvedName, null));

            throw new ResourceLoadPendingException(base, insertionPointName, null);
        }
        return freeTextPropertyValue;
    }

    /**
     * Follows the same flow as loadInsertionPointFreeTextInfo, backed by the UsedProviders cache.
     */
    public UsedProviders loadInsertionPointUsedProviders(FolderName base, DocumentName insertionPointName)
            throws ResourceLoaderException {
        DocumentName resolvedName =
                insertionPointName.isAbsolute() ? insertionPointName :
                        checkResolvedNameCache(base, insertionPointName);
        UsedProviders usedProvidersPropertyValue = null;
        if (resolvedName == null) {
            trace("loadInsertionPointUsedProviders relative " + insertionPointName + " with base " + base);
            LoadInsertionPointUsedProvidersRequest request =
                    new LoadInsertionPointUsedProvidersRequest(base, insertionPointName);
            if (base == null) {
                request.handleError(new ResourceNotFoundException(null, insertionPointName, null));
                throw new ResourceNotFoundException(null, insertionPointName, null);
            }
            checkRequestPending(request);

            return request.getInsertionPointUsedProviders();
        }

        usedProvidersPropertyValue = mInsertionPointUsedProvidersCache.find(resolvedName);
        if (usedProvidersPropertyValue == null) {
            for (AbstractLoadResourceRequest abstractLoadResourceRequest : mPending) {
                if (resolvedName.equals(abstractLoadResourceRequest.getResourceName())) {
                    throw new ResourceLoadPendingException(base, insertionPointName, null);
                }
            }
            trace("loadInsertionPointUsedProviders resolved " + insertionPointName + " with base " + base);
            addResourceRequest(new LoadInsertionPointUsedProvidersRequest(resolvedName, null));
            throw new ResourceLoadPendingException(base, insertionPointName, null);
        }
        return usedProvidersPropertyValue;
    }

    /**
     * Runs the callback at once when the resource-store hash is known; otherwise it runs later,
     * when the tree reports the hash through a HashAccessListener.
     */
    public void doWithResourceStoreHash(LoadHashCallback callback) {
        populateHashes();
        if (mTree.getResourceStoreHash() == null) {
            mTree.addResourceTreeListener(new HashAccessListener(true, callback));
        } else {
            callback.execute(mTree.getResourceStoreHash());
        }
    }

    /**
     * Runs only when no tree exists. It creates the tree, starts loading the resource-store hashes
     * and starts population with a null project.
     */
    private void populateHashes() {
        if (mTree == null) {
            createTree();
            mTree.loadResourceStoreHashes();
            mTree.populate(null);
        }
    }

    /**
     * Readiness is checked on the resource-store hash, the same test doWithResourceStoreHash uses,
     * but the callback receives the principal hash.
     */
    public void doWithPrincipalHash(LoadHashCallback callback) {
        populateHashes();
        if (mTree.getResourceStoreHash() == null) {
            mTree.addResourceTreeListener(new HashAccessListener(false, callback));
        } else {
            callback.execute(mTree.getPrincipalHash());
        }
    }

    /**
     * Looks up the name an earlier project walk found for this exact base and name; returns null
     * when none is cached.
     */
    private DocumentName checkResolvedNameCache(FolderName base, DocumentName resourceName) {
        CacheKey key = new CacheKey(base, resourceName);
        return mResolvedNameCache.find(key);
    }

    /**
     * The project a request belongs to: the base's project when there is a base, otherwise the
     * project of the already-resolved name.
     */
    FolderName extractProjectFolder(AbstractLoadResourceRequest request) {
        return
                request.getBase() != null ?
                        request.getBase().getProjectFolder() :
                        request.getResourceName().getFolderName().getProjectFolder();
    }

    /**
     * Admits a request to the queue and starts it when its project is ready. A failed project
     * throws not-found before anything is queued. An optional request already known to be missing
     * is dropped silently, and an equal queued request makes the call a no-op. With no tree,
     * population starts with a null project and the request waits for the done event; with an
     * unpopulated project, that project is populated. start can throw not-found synchronously.
     */
    protected void addResourceRequest(AbstractLoadResourceRequest request) throws ResourceNotFoundException {
        FolderName projectFolder = extractProjectFolder(request);

        handleFailedProject(request, projectFolder);

        if (request.isOptional()) {
            if (mNonexistentOptionalResources.contains(new CacheKey(request.getBase(), request.getResourceName()))) {
                return;
            }
        }

        if (mPending.contains(request)) {
            return;
        }

        mPending.add(request);

        if (mTree == null || !mTree.isPopulated(projectFolder)) {
            if (mTree == null) {
                populateTree(null);
            } else {
                populateTree(projectFolder);
                // Population can mark the project as failed at once, so the check runs again after
                // populating it.
                handleFailedProject(request, projectFolder);
            }
        } else {
            trace("starting request" + request.getResourceName());
            request.start();
        }
    }

    private void handleFailedProject(AbstractLoadResourceRequest request, FolderName projectFolder)
            throws ResourceNotFoundException {
        if (mTree != null) {
            if (mTree.isFailedProject(projectFolder)) {
                trace("skipping request" + request.getResourceName());
                throw new ResourceNotFoundException(request.getBase(), request.getResourceName(), request.getValidAt());
            }
        }
    }

    /**
     * Only the tree is discarded; the name, content and metadata caches are kept. Population of
     * the new tree starts right away.
     */
    public void refreshTree() {
        mTree = null;
        populateHashes();
    }

    /**
     * Factory for the tree, overridable by subclasses.
     */
    protected ResourceTree getNewResourceTree() {
        return new ResourceTree();
    }

    /**
     * Starts population of a project at most once per tree, creating the tree first if needed.
     */
    private void populateTree(FolderName aproject) {
        if (mTree == null || !mTree.isPopulateStartedOrDone(aproject)) {
            if (mTree == null) {
                createTree();
            }
            mTree.populate(aproject);
        }
    }

    /**
     * Creates the tree and wires its events to the queue. A finished project restarts the pending
     * requests, and an exception while loading a name fails the queued requests of that name's
     * project.
     */
    private void createTree() {
        mTree = getNewResourceTree();
        mTree.addResourceTreeListener(new ResourceTreeListener() {

            @Override
            public void resourceStoreHashesLoaded(ResourceTree source) {
            }

            @Override
            public void onException(ResourceTree source, DocumentName name, Throwable exception) {
                FolderName projectFolder = null;
                try {
                    // If the project folder cannot be derived from the name, including when the
                    // name is null, every queued request fails with the exception.
                    projectFolder = name.getFolderName() != null ? name.getFolderName().getProjectFolder() : null;
                } catch (Exception e) {
                    // Iterates over a copy because handleError removes entries and can restart
                    // others; the contains check skips requests an earlier handleError already
                    // finished.
                    new ArrayList<>(mPending).forEach(pending -> {
                        if (mPending.contains(pending)) {
                            pending.handleError(exception);
                        }
                    });
                    return;
                }
                for (AbstractLoadResourceRequest pending : new ArrayList<>(mPending)) {
                    // A request's project comes from its resolved name, or from its base while it
                    // is unresolved. A request with neither matches only when the failing name has
                    // no project either.
                    FolderName resolvedProject = pending.getResolvedName() == null ? null :
                            pending.getResolvedName().getFolderName();
                    resolvedProject = resolvedProject == null ? null : resolvedProject.getProjectFolder();
                    if (resolvedProject == null && pending.getBase() != null) {
                        resolvedProject = pending.getBase().getProjectFolder();
                    }
                    if (Objects.equals(projectFolder, resolvedProject) && mPending.contains(pending)) {
                        pending.handleError(exception);
                    }
                }
            }

            @Override
            public void done(ResourceTree source, FolderName project) {
                trace("done ", project);
                startPendingRequestsLoading();
            }
        });
    }

    /**
     * Walks the live queue by index. Requests whose project is populated get start, which does
     * nothing for requests already started; projects not yet being populated get populated. A
     * not-found from start has already been reported by handleError, so it is ignored here.
     */
    private void startPendingRequestsLoading() {
        if (hasPendingLoads()) {
            for (int i = 0; i < mPending.size(); i++) {
                AbstractLoadResourceRequest req = mPending.get(i);
                FolderName projectFolder = extractProjectFolder(req);
                try {
                    if (mTree.isPopulated(projectFolder)) {
                        req.start();
                    } else if (!mTree.isPopulateStartedOrDone(projectFolder)) {
                        trace("startPendingRequestsLoading");
                        mTree.populate(projectFolder);
                    }
                } catch (ResourceNotFoundException e) {
                }
            }
        }
    }

    public boolean hasPendingLoads() {
        return !mPending.isEmpty();
    }

    public void addPendingLoadListener(de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener listener) {
        mListeners.add(listener);
    }

    public void removePendingLoadListener(de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners receive the loaded Resource only for content requests, and null for every other
     * kind. Once the queue is empty, afterAllLoadsFinished follows.
     */
    private void fireAfterLoadSucceeded(final AbstractLoadResourceRequest request) {
        trace("load succeeded :" + request.getResourceName());
        mListeners.forEach(new ListenerList.ListenerAction<de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener>() {

            @Override
            public void run(de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener listener) {
                listener
                        .afterLoadSucceeded(request.getBase(), request.getResourceName(), request.getValidAt(),
                                request instanceof LoadResourceRequest ? ((LoadResourceRequest) request)
                                        .getResource() :
                                        null);
            }
        });

        if (!hasPendingLoads()) {
            fireAfterAllLoadsFinished();
        }
    }

    /**
     * An optional request that was not found is recorded in mNonexistentOptionalResources instead
     * of being reported, so later optional requests for it are skipped. Every other failure
     * reaches listeners with the request's stored, possibly wrapped error, not the raw exception.
     */
    public void fireAfterLoadFailed(final AbstractLoadResourceRequest request, final Throwable exception) {
        mListeners.forEach(new ListenerList.ListenerAction<de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener>() {

            @Override
            public void run(de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener listener) {
                if (request.isOptional() && exception instanceof ResourceNotFoundException) {
                    mNonexistentOptionalResources
                            .add(new CacheKey(request.getBase(), request.getResourceName()));
                } else {
                    listener
                            .afterLoadFailed(request.getBase(), request.getResourceName(), request.getValidAt(),
                                    request.getError());
                }
            }
        });
        if (!hasPendingLoads()) {
            fireAfterAllLoadsFinished();
        }
    }

    /**
     * A preload may have scheduled a metadata load. The field is cleared first so the load runs
     * once. If that load is pending, the notification is deferred and fires again when the new
     * request finishes. A synchronous result or failure lets the notification go ahead now.
     */
    public void fireAfterAllLoadsFinished() {
        if (mMetadataPreloadPending != null) {
            FolderName base = mMetadataPreloadPending;
            mMetadataPreloadPending = null;
            try {
                loadDocumentMetadataDef(base);
            } catch (ResourceLoadPendingException e) {
                return;
            } catch (ResourceLoaderException e) {
                // ignored
            }
        }
        trace("all loads finished");
        mListeners.forEach(new ListenerList.ListenerAction<de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener>() {

            @Override
            public void run(de.dorrevia.mtext.tonic.resource.loader.ResourceLoader.PendingLoadListener listener) {
                listener.afterAllLoadsFinished();
            }
        });
    }

    /**
     * Applies the same test as hasPendingLoads.
     */
    public boolean hasPendingResourceLoads() {
        return !mPending.isEmpty();
    }

    /**
     * Passes the message to the static trace hook.
     */
    public void traceLog(String message) {
        trace(message);
    }
}
