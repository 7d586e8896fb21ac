/*
 * Serves resources from a list of file-system root paths and falls back to the class-path lookup
 * of ResourceLocatorResourceProvider. FileResourceStore does the work: loading, existence checks,
 * listings and name resolution first look for files below each root, in the order given, and
 * otherwise defer to the superclass store. The mSearchClassPath flag decides whether that fallback
 * is used for existence checks and raw streams. The provider keeps a reference to its store so it
 * can forward root paths, the load delay and the class-path flag. findDuplicateProjects compares
 * the project folders of the roots.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every constructor ends in one that keeps the given store, so mResourceStore is never null.
 */
public class FileClassResourceProvider extends ResourceLocatorResourceProvider {

    /**
     * mRootPath stays null until setRootPath is called; while null, every file lookup finds
     * nothing and the class-path logic of the superclass is used.
     */
    public static class FileResourceStore extends ResourceLocatorResourceProvider.ResourceStore {

        boolean mSearchClassPath = true;
        private String[] mRootPath;
        private long mLoadDelay;

        public boolean isSearchClassPath() {
            return mSearchClassPath;
        }

        public void setSearchClassPath(boolean searchClassPath) {
            mSearchClassPath = searchClassPath;
        }

        public FileResourceStore(String encoding) {
            super(encoding);
        }

        public void setRootPath(String... rootPath) {
            // Caches are dropped only when the new roots differ element by element, so setting the
            // same paths again keeps cached resources.
            if (!Arrays.deepEquals(mRootPath, rootPath)) {
                mRootPath = rootPath;
                dropCaches();
            }
        }

        public long getLoadDelay() {
            return mLoadDelay;
        }

        public void setLoadDelay(long loadDelay) {
            mLoadDelay = loadDelay;
        }

        @Override
        public IResource loadResource(FolderName base, DocumentName name,
                ResourceType resourceType, String password, Date validAt, String versionHash) throws ProviderException {
            checkLoadDelay();
            name = fixNameExtension(name, resourceType);

            // A file below a root wins over a class-path entry of the same name; a
            // FileNotFoundException while opening it falls back to the superclass.
            if (mRootPath != null) {
                checkIsAbsolute(name);
                String path = getResourcePath(resourceType, name.getFolderName(), name.getName());
                try {
                    File file = getResourceFile(resourceType, path);
                    if (file != null) {
                        return createResourceFromFile(name, resourceType, file);
                    }
                } catch (FileNotFoundException e) {
                    // fall back to the class path
                }
            }

            return super.loadResource(base, name, resourceType, password, validAt, versionHash);
        }

        /**
         * The stream is closed in the finally block after the content has been built, whether
         * building it worked or failed.
         */
        private IResource createResourceFromFile(DocumentName name, ResourceType resourceType, File file)
                throws FileNotFoundException, ProviderException {
            InputStream in = new FileInputStream(file);
            try {
                Content content;
                try {
                    if (resourceType.isCompressed()) {
                        content = new Content(in, Compression.ZIP);
                    } else {
                        content = new Content(in);
                    }
                } catch (IOException e) {
                    throw new ProviderException(e);
                }
                IResource resource = createResource(name, resourceType, content);
                return resource;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new ProviderException(e);
                }
            }
        }

        @Override
        protected boolean resourceExists(ResourceType resourceType, String result) {
            // Without class-path search, only files below the roots count, and with no roots
            // nothing exists; with it, files are checked first and the superclass decides
            // otherwise.
            if (!mSearchClassPath) {
                if (findFile(result) != null) {
                    return true;
                }
            } else {
                if (mRootPath != null) {
                    if (findFile(result) != null) {
                        return true;
                    }
                }
                return super.resourceExists(resourceType, result);
            }
            return false;
        }

        @SuppressFBWarnings("SECPTI")
        @Override
        public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException,
                ResourceNotFoundException {
            List<FolderName> result = new ArrayList<FolderName>();
            // The lib folder merges the subfolders of every root, while any other folder is listed
            // from the first root where findFolder finds it.
            if (FolderName.LIB_FOLDER_NAME.equals(folder) && mRootPath != null) {
                // for /lib use "rootPath/lib" of each root, or "rootPath" itself if it has no "lib" subfolder
                for (String root : mRootPath) {
                    File file = new File(root, "lib");
                    if (!file.isDirectory()) {
                        file = new File(root);
                    }
                    listSubfolders(folder, file, recursive, result);
                }
            } else {
                File file = findFolder(folder);
                if (file != null) {
                    listSubfolders(folder, file, recursive, result);
                } else {
                    return new FolderName[0];
                }
            }
            return result.toArray(new FolderName[result.size()]);
        }

        /**
         * Appends the directories below root to result, depth first when recursive, each named as
         * a child of folder; folders whose names start with "." are skipped, together with their
         * contents.
         */
        private void listSubfolders(FolderName folder, File root, boolean recursive, List<FolderName> result) {
            if (!root.isDirectory() || root.getName().startsWith(".")) {
                // we do not list folders starting with "."
                return;
            }
            File[] files = root.listFiles();
            for (File file : files) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    FolderName current = new FolderName(folder, file.getName());
                    result.add(current);
                    if (recursive) {
                        listSubfolders(current, file, true, result);
                    }
                }
            }
        }

        @SuppressFBWarnings("SECPTI")
        protected File findFile(String path) {
            if (mRootPath != null) {
                for (String root : mRootPath) {
                    File file = new File(root + path);
                    if (file.exists()) {
                        return file;
                    }
                }
            }
            return null;
        }

        @Override
        protected InputStream getResourceAsStream(String path) {
            // With class-path search on, streams come only from the superclass and files below the
            // roots are not consulted here.
            if (mSearchClassPath) {
                return super.getResourceAsStream(path);
            }
            File file = findFile(path);
            if (file == null) {
                return null;
            }
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public void listResources(IResourceInfoCollection collection, FolderName base, String prefix,
                ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
                throws ProviderException {
            checkLoadDelay();

            // A null base means the lib folder.
            if (base == null) {
                base = FolderName.LIB_FOLDER_NAME;
            }

            // prefer files below the root paths, otherwise fall back to the class path
            File root = findFolder(base);
            if (root != null && root.isDirectory()) {
                listResources(collection, base, resourceType, prefix, recurseSubdirectories, root);
            } else {
                super.listResources(collection, base, prefix, resourceType, validAt, recurseSubdirectories, locale);
            }
        }

        /**
         * Tries the path form given by mPreferWithLib first and then the other one. When only the
         * other form exists, the flag is flipped so later lookups try that form first. The method
         * thus changes shared state even when called from getLocation.
         */
        private File findFolder(FolderName base) {
            boolean withLib = mPreferWithLib;
            String path = makeResourcePath(base, "", withLib);
            File result = findFile(path);
            if (result == null) {
                path = makeResourcePath(base, "", !withLib);
                result = findFile(path);
                if (result != null) {
                    mPreferWithLib = !withLib;
                }
            }
            return result;
        }

        /**
         * Adds an entry for each file whose type matches and whose name starts with prefix; a null
         * prefix accepts all names. Unlike listSubfolders, directories whose names start with "."
         * are entered here when recursing.
         */
        private void listResources(IResourceInfoCollection collection, FolderName folder, ResourceType resourceType,
                String prefix, boolean recurseSubdirectories, File root) {
            File[] files = root.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    ResourceType res = ResourceType.fromFilename(file.getName());
                    if (matchResourceType(resourceType, res) && (prefix == null || file.getName().startsWith(prefix))) {
                        DocumentName resourceName = new DocumentName(folder, file.getName());
                        // Entries from the file system get zero ids and empty strings for the
                        // fields that only the superclass store fills in.
                        collection.add(new ResourceInfo(0, folder.getProjectFolder(), resourceName, "", "", res, 0, null, ""));
                    }
                } else if (file.isDirectory() && recurseSubdirectories) {
                    FolderName childFolder = new FolderName(folder, file.getName());
                    listResources(collection, childFolder, resourceType, prefix, recurseSubdirectories, file);
                }
            }
        }

        private void checkLoadDelay() {
            // Sleeps mLoadDelay times for 1 ms each, so a delay of 50 waits roughly 50 ms; an
            // interrupt ends the wait early and is swallowed.
            if (mLoadDelay > 0) {
                try {
                    for (int i = 0; i < mLoadDelay; i++) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Tries the exact path first, then the path with each default extension of the type
         * appended, and returns the first file that exists, or null.
         */
        private File getResourceFile(ResourceType resourceType, String path) {
            File file = findFile(path);
            if (file == null) {
                for (String extension : resourceType.getDefaultExtensions()) {
                    file = findFile(path + extension);
                    if (file != null) {
                        return file;
                    }
                }
            }
            return file;
        }

        @Override
        public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt) throws ProviderException {
            name = fixNameExtension(name, resourceType);

            // A name that exists as a file below a root is returned unchanged; otherwise the
            // superclass resolves it.
            if (mRootPath != null) {
                checkIsAbsolute(name);
                String path = getResourcePath(resourceType, name.getFolderName(), name.getName());
                File file = getResourceFile(resourceType, path);
                if (file != null) {
                    return name;
                }
            }
            return super.resolveResourceName(base, name, resourceType, validAt);
        }
    }

    private FileResourceStore mResourceStore;

    public FileClassResourceProvider() {
        this("UTF-8");
    }

    public FileClassResourceProvider(String encoding) {
        this(new FileResourceStore(encoding));
    }

    public FileClassResourceProvider(String encoding, ResourceCaches resourceCaches) {
        this(new FileResourceStore(encoding), resourceCaches);
    }

    public FileClassResourceProvider(FileResourceStore fileResourceStore) {
        super(fileResourceStore);
        mResourceStore = fileResourceStore;
    }

    public FileClassResourceProvider(FileResourceStore fileResourceStore, ResourceCaches resourceCaches) {
        super(fileResourceStore, resourceCaches);
        mResourceStore = fileResourceStore;
    }

    /**
     * The store drops its caches only when the roots changed, but the provider's own caches are
     * dropped on every call.
     */
    public void setRootPath(String ... rootPath) {
        mResourceStore.setRootPath(rootPath);
        dropCaches();
    }

    public void setLoadDelay(long loadDelay) {
        mResourceStore.setLoadDelay(loadDelay);
    }

    @Override
    public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
            ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
            throws ProviderException {
        // Only forwards to the superclass, which delegates to the store.
        super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories,
                locale);
    }

    public boolean isSearchClassPath() {
        return mResourceStore.isSearchClassPath();
    }

    public void setSearchClassPath(boolean searchClassPath) {
        mResourceStore.setSearchClassPath(searchClassPath);
    }

    public static class Factory implements IResourceProviderFactory {

        @Override
        public IResourceProvider newResourceProvider() {
            return new FileClassResourceProvider();
        }

    }

    /**
     * Returns null when no root holds the folder; the lookup may switch the store's lib-path
     * preference.
     */
    public File getLocation(FolderName folder) {
        return mResourceStore.findFolder(folder);
    }

    @SuppressFBWarnings("SECPTI")
    public Map<FolderName, List<String>> findDuplicateProjects() {
        Map<FolderName, List<String>> duplicates = new HashMap<FolderName, List<String>>();
        Map<FolderName, String> allProjects = new HashMap<FolderName, String>();
        String[] rootPath = mResourceStore.mRootPath;
        for (int i = 0; rootPath != null && i < rootPath.length; i++) {
            String root = rootPath[i];
            List<FolderName> projects = new ArrayList<FolderName>();
            File file = new File(root, "lib");
            // As in listSubfolders, a root with no lib subfolder is treated as the lib folder
            // itself.
            if (!file.isDirectory()) {
                file = new File(root);
            }
            mResourceStore.listSubfolders(FolderName.LIB_FOLDER_NAME, file, false, projects);
            // The first root cannot hold duplicates, so only later roots are compared against the
            // projects already seen.
            if (i > 0) {
                for (FolderName project : projects) {
                    if (allProjects.containsKey(project)) {
                        List<String> duplicate = duplicates.get(project);
                        // When a list is created, the root that first held the project goes in
                        // before the current root.
                        if (duplicate == null) {
                            duplicate = new ArrayList<String>();
                            duplicates.put(project, duplicate);
                            duplicate.add(allProjects.get(project));
                        }
                        duplicate.add(root);
                    }
                }
            }
            for (FolderName project : projects) {
                // Only the first root that holds a project is remembered, so later lists start
                // with that root.
                if (!allProjects.containsKey(project)) {
                    allProjects.put(project, root);
                }
            }
        }
        return duplicates;
    }

}
