/*
 * Small FolderVisitor implementations, each holding the arguments of one provider call and
 * applying that call to every folder it is handed. The boolean from visit asks for the next folder
 * when true and ends the walk when false. LoadResource and ResolveResourceName stop at the first
 * folder where the name resolves, LoadResourceList and ListResources keep going through all
 * folders, and ProjectInReferenced stops when the visited folder equals its target. Results live
 * in mutable fields read through getResult after the walk, so one instance carries the state of a
 * single walk.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The private constructor makes this a pure holder for the nested visitor classes; it is never
 * instantiated.
 */
public final class FolderVisitors {
    // **********************************************************************
    // Constructors and factory methods
    // **********************************************************************

    private FolderVisitors() {

    }


    // **********************************************************************
    // Inner classes
    // **********************************************************************

    private abstract static class AbstractVisitor implements FolderVisitor {
        /**
         * These three values are passed unchanged to the provider call made on every visited
         * folder.
         */
        protected final IResourceProvider mResourceProvider;
        protected final ResourceType mResourceType;
        protected final Date mValidAt;

        protected AbstractVisitor(IResourceProvider resourceProvider, ResourceType resourceType, Date validAt) {
            mResourceProvider = resourceProvider;
            mResourceType = resourceType;
            mValidAt = validAt;
        }
    }

    public static final class LoadResource extends AbstractVisitor {
        private final DocumentName mName;
        private final String mPassword;
        /**
         * Overwritten on every visit, so it ends up holding the hit from the folder that stopped
         * the walk, or null if no folder matched.
         */
        private IResource mResult;

        public LoadResource(IResourceProvider resourceProvider, DocumentName name, ResourceType resourceType,
                            Date validAt, String password) {
            super(resourceProvider, resourceType, validAt);
            mName = name;
            mPassword = password;
        }

        public boolean visit(FolderName folder) throws ProviderException {
            // The name is resolved against the visited folder and the base argument is passed as
            // null, so each lookup relies only on that resolved name.
            DocumentName resolvedName = ResolvingUtil.resolveName(folder, mName);
            mResult = mResourceProvider.tryLoadResource(null, resolvedName, mResourceType, mPassword, mValidAt);
            // With folders A and B where only B holds the document, visit(A) returns true and
            // visit(B) returns false, leaving B's resource in mResult.
            if (mResult == null) {
                return true; // not found, continue
            }
            return false; // found
        }

        public IResource getResult() {
            return mResult;
        }
    }

    public static final class ListResources extends AbstractVisitor {
        private final IResourceInfoCollection mCollection;
        private final String mPrefix;
        private final boolean mRecurseSubdirectories;
        private final Locale mLocale;

        public ListResources(IResourceProvider resourceProvider, IResourceInfoCollection collection, String prefix,
                             ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) {
            super(resourceProvider, resourceType, validAt);
            mPrefix = prefix;
            mCollection = collection;
            mRecurseSubdirectories = recurseSubdirectories;
            mLocale = locale;
        }

        public boolean visit(FolderName folder) throws ProviderException {
            // list the folder without its fragments
            folder = folder.getWithoutFragments();
            mResourceProvider.listResources(mCollection, folder, mPrefix, mResourceType, mValidAt, mRecurseSubdirectories, mLocale);
            // Never stops early; every visited folder contributes to the listing.
            return true;
        }
    }

    public static final class LoadResourceList<T extends IResource> extends AbstractVisitor {
        private final DocumentName mName;
        private final String mPassword;
        private final List<T> mResult = new ArrayList<T>();

        public LoadResourceList(IResourceProvider resourceProvider, DocumentName name, ResourceType resourceType,
                                Date validAt, String password) {
            super(resourceProvider, resourceType, validAt);
            mName = name;
            mPassword = password;
        }

        /**
         * The cast is unchecked under erasure, so the caller's choice of T must match what the
         * provider actually loads.
         */
        @SuppressWarnings("unchecked")
        @Override
        public boolean visit(FolderName folder) throws ProviderException {
            DocumentName resolvedName = ResolvingUtil.resolveName(folder, mName);
            IResource resource = mResourceProvider.tryLoadResource(null, resolvedName, mResourceType, mPassword, mValidAt);
            if (resource != null) {
                mResult.add((T) resource);
            }
            // Unlike LoadResource, this keeps visiting, so the list collects one entry per folder
            // that has the name, in visit order.
            return true; // continue loading
        }

        /**
         * Returns the live internal list rather than a copy.
         */
        public List<T> getResult() {
            return mResult;
        }
    }

    public static final class ResolveResourceName extends AbstractVisitor {
        private final DocumentName mName;
        private DocumentName mResult;


        /**
         * Package-private constructor, unlike the public visitors above.
         */
        ResolveResourceName(IResourceProvider resourceProvider, DocumentName name, ResourceType resourceType, Date validAt) {
            super(resourceProvider, resourceType, validAt);
            mName = name;
        }

        public boolean visit(FolderName folder) throws ProviderException {
            DocumentName resolvedName = ResolvingUtil.resolveName(folder, mName);
            // Same first-hit search as LoadResource, but only resolves the name instead of loading
            // the resource.
            mResult = mResourceProvider.resolveResourceName(null, resolvedName, mResourceType, mValidAt);
            if (mResult == null) {
                return true; // not found, continue searching
            }
            return false; // found
        }

        public DocumentName getResult() {
            return mResult;
        }
    }

    public static final class ProjectInReferenced extends AbstractVisitor {
        private final FolderName mName;
        private boolean mResult;

        ProjectInReferenced(IResourceProvider resourceProvider, FolderName name, ResourceType resourceType, Date validAt) {
            super(resourceProvider, resourceType, validAt);
            mName = name;
        }

        public boolean visit(FolderName folder) throws ProviderException {
            // No provider call is made here; this is a plain equality check of the visited folder
            // against the target.
            mResult = folder.equals(mName);
            // On a match the walk stops with mResult true; if no folder matches, mResult stays
            // false.
            return !mResult; // continue only if not found
        }

        public boolean getResult() {
            return mResult;
        }
    }
}
