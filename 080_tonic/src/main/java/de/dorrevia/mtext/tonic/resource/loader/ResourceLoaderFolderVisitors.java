/*
 * Folder visitors that carry a resource loader and validity date while folders are walked. One
 * resolves a document name against each visited folder until the loader returns a name; the other
 * checks whether a given folder is among the visited ones. Each visit returns true while nothing
 * has been found yet and false once a match is made, and the result is read afterwards through
 * getResult.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.docstore.provider.FolderVisitor;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResolvingUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

@SuppressWarnings("SameParameterValue")
public final class ResourceLoaderFolderVisitors {

    private ResourceLoaderFolderVisitors() {
    }

    private static abstract class AbstractFolderVisitor implements FolderVisitor {

        protected final ResourceLoader mResourceLoader;
        protected final Date mValidAt;

        protected AbstractFolderVisitor(ResourceLoader resourceLoader, Date validAt) {
            mResourceLoader = resourceLoader;
            mValidAt = validAt;
        }
    }

    public static final class ResolveResourceNameVisitor extends AbstractFolderVisitor {

        private final DocumentName mName;
        private DocumentName mResult;

        public ResolveResourceNameVisitor(ResourceLoader resourceLoader, DocumentName name, Date validAt) {
            super(resourceLoader, validAt);
            mName = name;
        }

        /**
         * Resolves the name against the folder, then asks the loader with a null base; loader
         * errors are wrapped in ProviderException to fit the visitor signature. mResult is
         * overwritten on each visit, so after a walk that finds nothing it is null.
         */
        public boolean visit(FolderName folder) throws ProviderException {
            DocumentName resolvedName = ResolvingUtil.resolveName(folder, mName);
            try {
                mResult = mResourceLoader.resolveResourceName(null, resolvedName, mValidAt);
            } catch (ResourceLoaderException e) {
                throw new ProviderException(e);
            }
            return mResult == null;
        }

        public DocumentName getResult() {
            return mResult;
        }
    }

    public static final class ProjectInReferenced extends AbstractFolderVisitor {

        private final FolderName mName;
        private boolean mResult;

        public ProjectInReferenced(ResourceLoader resourceLoader, FolderName name, Date validAt) {
            super(resourceLoader, validAt);
            mName = name;
        }

        /**
         * Compares with equals; mResult reflects only the last folder visited, which is the
         * matching one when a match returned false.
         */
        public boolean visit(FolderName folder) throws ProviderException {
            mResult = folder.equals(mName);
            return !mResult;
        }

        public boolean getResult() {
            return mResult;
        }
    }
}
