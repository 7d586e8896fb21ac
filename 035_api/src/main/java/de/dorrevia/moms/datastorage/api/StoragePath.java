package de.dorrevia.moms.datastorage.api;

import de.dorrevia.moms.datastorage.api.exceptions.DataStorageAccessException;
import de.dorrevia.moms.datastorage.api.exceptions.InvalidStoragePathUri;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for providing the storage type, path and the separator used for the different information in the path depending on the storage type.
 * <br>
 * An object of this class will be unmodifiable.
 *
 * @param storageType The storage type the path belongs to.
 * @param path The whole path of the object that this class references to.
 * @param separator The separator used to separate the different data inside the path like directories, parent, name, etc.
 * @param name The name of the object that this class references to.
 * @param rootPath The root path that this object is located in. For a FTP resource this would be "/". For an S3 object this would be the root directory (if no bucket at root level is used).
 * @param parentPath The path of the parent object.
 * @param isDirectory Indicated if the resource points to a directory or file.
 */
public record StoragePath(StoragePath.StorageType storageType, String path, String separator, String name, String rootPath, Optional<String> parentPath, boolean isDirectory) {

    // Regex to define the allowed format for cloud storage paths
    public static final String CLOUD_STORAGE_PATH_REGEX = "[a-zA-Z0-9.\\-_/]+";

    // Scheme separator for cloud storage paths
    public static final String SCHEME_SEPARATOR = ":";

    // Separator to separate the path and name parts for cloud storage paths
    public static final String CLOUD_SEPARATOR = "/";

    /**
     * Build a new StoragePath object from the given uri. If the format of the given uri is invalid an empty value will be returned.
     *
     * @param uri The uri to get the storage path from.
     * @return The new StoragePath object if the uri is valid otherwise an empty value.
     */
    public static Optional<StoragePath> build(@Nonnull String uri) {
        // Any InvalidStoragePathUri becomes an empty Optional, so the reason is lost. A null uri
        // is blank to StringUtils and also ends up empty here.
        try {
            return Optional.of(buildOrThrow(uri));
        } catch (InvalidStoragePathUri e) {
            return Optional.empty();
        }
    }

    /**
     * Build a new StoragePath object from the given storage type and path. If the format of the given path is invalid an empty value will be returned.
     *
     * @param storageType The type of the storage, like "file system", "cloud storage", etc.
     * @param path The uri to get the storage path from.
     * @return The new StoragePath object if the uri is valid otherwise an empty value.
     */
    public static Optional<StoragePath> build(@Nonnull StorageType storageType, @Nonnull String path) {
        // This catches the wider DataStorageAccessException because that is what the two-argument
        // buildOrThrow declares.
        try {
            return Optional.of(buildOrThrow(storageType, path));
        } catch (DataStorageAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * Build a new StoragePath object from the given uri. It will be checked if the format of the given uri is valid if not an exception will be thrown.
     *
     * @param uri The uri to get the storage path from.
     * @return The new StoragePath object.
     * @throws InvalidStoragePathUri If the given uri has an invalid format or it contains invalid characters or the scheme or type of the storage is unknown or not supported.
     */
    public static StoragePath buildOrThrow(@Nonnull String uri) throws InvalidStoragePathUri {
        if (StringUtils.isBlank(uri)) {
            throw new InvalidStoragePathUri("Provided URI is empty");
        }

        // The first colon splits the scheme from the path, e.g. "s3:files/a.log" gives scheme "s3"
        // and path "files/a.log". Input without any colon is taken as a local file path.
        int schemeSeparatorIndex = uri.indexOf(SCHEME_SEPARATOR);
        if (schemeSeparatorIndex == -1) {
            return getFilepath(uri);
        } else {
            String scheme = uri.substring(0, schemeSeparatorIndex);
            Optional<StorageType> storageType = StorageType.ofScheme(scheme);
            if (storageType.isPresent()) {
                String path = uri.substring(schemeSeparatorIndex + 1);
                return storageType.get() == StorageType.FILE_SYSTEM
                        ? getFilepath(path)
                        : getStoragePath(storageType.get(), path);
            } else {
                // The known schemes are tried first. Only after that is a one-letter prefix such
                // as "C" in "C:\data" kept whole as a drive path. Scheme matching is
                // case-sensitive, so "S3:x" is rejected here.
                if (scheme.length() == 1) {
                    // It is obviously a path with a reference to a local volume
                    return getFilepath(uri);
                } else {
                    throw new InvalidStoragePathUri("The format of the URI '" + uri + "' is invalid or unsupported");
                }
            }
        }
    }

    /**
     * Build a new StoragePath object from the given uri. It will be checked if the format of the given uri is valid if not an exception will be thrown.
     *
     * @param storageType The type of the storage, like "file system", "cloud storage", etc.
     * @param path The uri to get the storage path from.
     * @return The new StoragePath object.
     * @throws DataStorageAccessException If the given uri has an invalid format or it contains invalid characters or the scheme or type of the storage is unknown or not supported.
     */
    public static StoragePath buildOrThrow(@Nonnull StorageType storageType, @Nonnull String path) throws DataStorageAccessException {
        // The type is given explicitly, so path must not carry a scheme prefix. No colon parsing
        // happens, and a colon in a cloud path fails the format check.
        return storageType == StorageType.FILE_SYSTEM
                ? getFilepath(path)
                : getStoragePath(storageType, path);
    }

    private static StoragePath getStoragePath(StorageType storageType, String path) throws InvalidStoragePathUri {
        assertValidCloudStoragePath(storageType, path);

        // Example: "files/logs/a.log" gives name "a.log", root "files", parent "files/logs/" and a
        // file. "files/logs/" gives name "logs" and parent "files/", because split drops the
        // trailing empty part.
        List<String> pathParts = List.of(
                path.split(CLOUD_SEPARATOR));
        if (pathParts.isEmpty()) {
            throw new InvalidStoragePathUri("Cloud storage path '" + storageType.getScheme() + SCHEME_SEPARATOR + path + "' has no name");
        }
        int lastIndex = pathParts.size() - 1;
        String name = pathParts.get(lastIndex);
        String rootPath = pathParts.get(0);
        Optional<String> parentPath = pathParts.size() > 1 ? Optional.of(
                String.join(CLOUD_SEPARATOR, pathParts.subList(0, lastIndex)) + CLOUD_SEPARATOR) : Optional.empty();
        // A single segment such as "files" counts as a directory even without a trailing
        // separator. Its root and name are equal and it has no parent.
        boolean isDirectory = pathParts.size() == 1 || path.endsWith(CLOUD_SEPARATOR);

        return new StoragePath(storageType, path, CLOUD_SEPARATOR, name, rootPath, parentPath, isDirectory);
    }

    /**
     * Assert a valid path for a cloud storage.
     *
     * @param storageType The type of the cloud storage.
     * @param path The path to validate.
     * @throws InvalidStoragePathUri If path does not meet the requirements.
     */
    private static void assertValidCloudStoragePath(StorageType storageType, String path) throws InvalidStoragePathUri {
        // Only letters, digits, '.', '-', '_' and '/' are allowed across the whole path. Spaces,
        // colons and backslashes are rejected.
        if (StringUtils.isBlank(path)) {
            throw new InvalidStoragePathUri("Cloud storage path is blank");
        }

        // Assert allowed format
        if (!path.matches(CLOUD_STORAGE_PATH_REGEX)) {
            throw new InvalidStoragePathUri("Cloud storage path '" + storageType.getScheme() + SCHEME_SEPARATOR + path + "' contains invalid characters or has an invalid format");
        }
    }

    /**
     * The syntax is checked before any File is built. On a Unix-like system "/tmp/config/" gives
     * path "/tmp/config/", name "config", root "/" and parent "/tmp/". A relative input is
     * resolved against the working directory.
     */
    private static StoragePath getFilepath(String filepath) throws InvalidStoragePathUri {
        assertValidFilepath(filepath);
        // This must run on the raw input, because File drops trailing separators and the path
        // would then look like a file.
        boolean isDirectory = checkIfDirectory(filepath);

        File file = new File(filepath);
        String normalizedFilepath = normalizeFilepath(file.getAbsolutePath(), isDirectory);
        String filename = file.getName();

        Path path = Path.of(normalizedFilepath);
        // normalizedFilepath is absolute, so it has a root. The root is always stored with a
        // trailing separator.
        String rootPath = normalizeFilepath(path.getRoot().toAbsolutePath().toString(), true);
        // The parent is empty only when the path is the root itself.
        Optional<String> parentPath = Optional.ofNullable(path.getParent())
                .map(p -> normalizeFilepath(p.toAbsolutePath().toString(), true));

        return new StoragePath(StorageType.FILE_SYSTEM, normalizedFilepath, File.separator, filename, rootPath, parentPath, isDirectory);
    }

    /**
     * An existing entry is judged by the file system. A missing one is judged by a trailing '/' or
     * '\', and both are accepted on every platform. The result can therefore change with disk
     * state.
     */
    private static boolean checkIfDirectory(String filepath) {
        File file = new File(filepath);
        char lastChar = filepath.charAt(filepath.length() - 1);

        return file.exists() ? file.isDirectory() : lastChar == '/' || lastChar == '\\';
    }

    /**
     * The separator is appended only once, e.g. "/tmp" becomes "/tmp/" while "/tmp/" stays
     * unchanged.
     */
    private static String normalizeFilepath(String filepath, boolean isDirectory) {
        return isDirectory && !filepath.endsWith(File.separator) ? filepath + File.separator : filepath;
    }

    @Override
    public String toString() {
        // The scheme-prefixed form can be parsed again by build(String).
        return getFullPath();
    }

    /**
     * Assert a valid filepath.
     *
     * @param uri The filepath to validate.
     * @throws InvalidStoragePathUri If uri is not a valid filepath.
     */
    private static void assertValidFilepath(String uri) throws InvalidStoragePathUri {
        // NullPointerException is caught so that a null path also ends as InvalidStoragePathUri.
        if (StringUtils.isEmpty(uri)) {
            throw new InvalidStoragePathUri("File path is empty");
        }
        try {
            // Paths.get() throws an exception if the uri has an invalid format
            Paths.get(uri);
        } catch (InvalidPathException | NullPointerException ex) {
            throw new InvalidStoragePathUri(ex);
        }
    }

    /**
     * Get the full path of the object with the scheme.
     *
     * @return The full path with scheme like "fs:/tmp/config/admin-console/admin-console.yml" or "s3:files/logfiles/2023_04_28.log".
     */
    public String getFullPath() {
        return storageType().getScheme() + SCHEME_SEPARATOR + path;
    }

    /**
     * Get the root object of this object. For a FTP resource this would be "/". For an S3 resource this would be the root directory (if no bucket at root level is used).
     *
     * @return The root path of that object.
     */
    public Optional<StoragePath> getRoot() {
        // The root is rebuilt by parsing a string, so it can come back empty if rootPath does not
        // parse. For files the directory state is read from disk again.
        return build(storageType.getScheme() + SCHEME_SEPARATOR + rootPath);
    }

    /**
     * Get the parent directory of this object.
     *
     * @return The parent directory of this object or an empty object if this object has no parent.
     */
    public Optional<StoragePath> getParent() {
        // Stored parent paths end with the separator, so the rebuilt parent is always a directory.
        return parentPath.flatMap(path -> build(storageType.getScheme() + SCHEME_SEPARATOR + path));
    }

    /**
     * type is the descriptive name used by ofType, and scheme is the URI prefix used by ofScheme.
     * They differ only for FILE_SYSTEM ("filesystem" and "fs").
     */
    public enum StorageType {
        FILE_SYSTEM("filesystem", "fs"),
        S3("s3"),
        GCLOUD_STORAGE("gcloud"),
        AZURE_STORAGE("azure");

        private final String type;
        private final String scheme;

        StorageType(String type, String scheme) {
            this.type = type;
            this.scheme = scheme;
        }

        StorageType(String type) {
            this(type, type);
        }

        public String getType() {
            return type;
        }

        public String getScheme() {
            return scheme;
        }

        /**
         * The match is exact and case-sensitive. A blank or unknown scheme gives empty.
         */
        public static Optional<StorageType> ofScheme(@Nonnull String scheme) {
            return StringUtils.isBlank(scheme)
                          ? Optional.empty()
                          : Arrays.stream(values())
                                .filter(storageType -> storageType.scheme.equals(scheme))
                                .findFirst();
        }

        public static Optional<StorageType> ofType(@Nonnull String type) {
            return StringUtils.isBlank(type)
                          ? Optional.empty()
                          : Arrays.stream(values())
                                .filter(storageType -> storageType.type.equals(type))
                                .findFirst();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof StoragePath that) {
            // Only type and path decide equality. For files, isDirectory depends on the disk at
            // build time, so two equal objects can differ in that flag.
            return storageType == that.storageType && Objects.equals(path, that.path);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so the two stay consistent.
        return Objects.hash(storageType, path);
    }
}
