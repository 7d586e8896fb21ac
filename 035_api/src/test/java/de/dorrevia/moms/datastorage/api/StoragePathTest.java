/*
 * Exercises StoragePath parsing of "scheme:path" text. An S3 path is split into root, parent and
 * name, and a file system path resolves the same with or without the fs scheme. Invalid input
 * makes buildOrThrow throw InvalidStoragePathUri, while build returns empty for an uppercase
 * scheme and for paths without a name.
 */
package de.dorrevia.moms.datastorage.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.datastorage.api.StoragePath.StorageType;
import de.dorrevia.moms.datastorage.api.exceptions.InvalidStoragePathUri;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoragePathTest {

    @Test
    void cloudUriSplitsIntoRootParentAndName() throws Exception {
        // For "s3:files/logs/a.log" the root is the first segment, "files", the parent keeps its
        // trailing slash, "files/logs/", and the name is the last segment.
        StoragePath path = StoragePath.buildOrThrow("s3:files/logs/a.log");
        assertEquals(StorageType.S3, path.storageType());
        assertEquals("a.log", path.name());
        assertEquals("files", path.rootPath());
        assertEquals(Optional.of("files/logs/"), path.parentPath());
        assertFalse(path.isDirectory());
        assertEquals("s3:files/logs/a.log", path.toString());

        // The parent's full path ends with a slash, and that slash is what marks it as a
        // directory.
        StoragePath parent = path.getParent().orElseThrow();
        assertEquals("s3:files/logs/", parent.getFullPath());
        assertTrue(parent.isDirectory());
        // The root compares equal to a path built from "s3:files" alone.
        assertEquals(StoragePath.build("s3:files").orElseThrow(), path.getRoot().orElseThrow());
    }

    @Test
    void filePathsWithAndWithoutSchemeResolveAlike(@TempDir Path dir) throws Exception {
        String folder = dir.toAbsolutePath().toString();
        // The temporary folder exists and is given without a trailing separator; it is still a
        // directory, and the separator is appended to path() and getFullPath().
        StoragePath plain = StoragePath.buildOrThrow(folder);
        StoragePath withScheme = StoragePath.buildOrThrow("fs:" + folder);
        assertEquals(plain, withScheme);
        assertTrue(plain.isDirectory());
        assertEquals(folder + File.separator, plain.path());
        assertEquals("fs:" + folder + File.separator, plain.getFullPath());

        // The folder "new" does not exist, but the trailing slash makes it a directory, and the
        // name is given without that slash.
        StoragePath missing = StoragePath.buildOrThrow(StorageType.FILE_SYSTEM, folder + "/new/");
        assertTrue(missing.isDirectory());
        assertEquals("new", missing.name());
    }

    @Test
    void invalidUrisAreRejected() {
        // The rejected cases are blank text, the unknown ftp scheme, a space in an azure name and
        // a NUL character in a file path.
        assertThrows(InvalidStoragePathUri.class, () -> StoragePath.buildOrThrow(" "));
        assertThrows(InvalidStoragePathUri.class, () -> StoragePath.buildOrThrow("ftp:host/file"));
        assertThrows(InvalidStoragePathUri.class, () -> StoragePath.buildOrThrow("azure:bad name"));
        assertThrows(InvalidStoragePathUri.class, () -> StoragePath.buildOrThrow("fs:a\0b"));
        // build returns empty for the uppercase scheme "S3", while StorageType.ofType accepts the
        // word "filesystem".
        assertEquals(Optional.empty(), StoragePath.build("S3:files"));
        assertEquals(Optional.of(StorageType.FILE_SYSTEM), StorageType.ofType("filesystem"));
    }

    @Test
    void pathsWithoutANameGiveEmpty() {
        // Neither "s3:/" nor "fs:" leaves a name, so build returns empty instead of a path.
        assertEquals(Optional.empty(), StoragePath.build("s3:/"));
        assertEquals(Optional.empty(), StoragePath.build("fs:"));
    }
}
