/*
 * Provides folder visitors that carry a resource loader and a validity date and expose a result
 * after traversal. ResolveResourceNameVisitor tries to resolve a document name against each
 * visited folder. ProjectInReferenced checks whether a given folder is among the visited ones.
 * Both return false from visit once they have an answer.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.docstore.provider.FolderVisitor;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResolvingUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

public final class ResourceLoaderFolderVisitors {
    private ResourceLoaderFolderVisitors() {
    }

    private static abstract class AbstractFolderVisitor implements FolderVisitor {
        protected final ResourceLoader mResourceLoader;
        protected final Date           mValidAt;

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

        @Override
        public boolean visit(FolderName folder) throws ProviderException {
            // The name is resolved relative to the visited folder before the loader looks it up
            // for the validity date. Loader failures are wrapped because visit can only throw
            // ProviderException.
            final DocumentName resolvedName = ResolvingUtil.resolveName(folder, mName);
            try {
                mResult = mResourceLoader.resolveResourceName(null, resolvedName, mValidAt);
            } catch (ResourceLoaderException e) {
                throw new ProviderException(e);
            }

            // mResult is overwritten on every visit, so it holds the outcome for the last visited
            // folder.
            if (mResult == null) {
                return true;
            }
            return false;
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

        @Override
        public boolean visit(FolderName folder) throws ProviderException {
            // As in the resolver, the result reflects only the most recent folder and is true only
            // if that folder equals the target.
            mResult = folder.equals(mName);
            return !mResult;
        }

        public boolean getResult() {
            return  mResult;
        }
    }
}
