/*
 * Tests the cache layers. MTextCaches hands out one cache per name until close removes the cache
 * and its root directory. MTextCacheHeap evicts the least recently used entry at its size limit.
 * MTextCacheIndexedDisk keeps values in files, evicts by entry count, forgets entries whose files
 * cannot be read, and deletes its directory on close. Disk caches are built from a root directory,
 * a maximum entry count and a further long argument.
 */
package de.dorrevia.mtext.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MTextCachesTest
{
    @TempDir
    Path tempDir;

    /**
     * This walks every regular file under dir and skips the .lock file, so what remains are the
     * entry files that the assertions count.
     */
    private static List<Path> entryFiles(File dir) throws IOException
    {
        try (Stream<Path> files = Files.walk(dir.toPath()))
        {
            return files.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().equals(".lock"))
                    .collect(Collectors.toList());
        }
    }

    @Test
    void namedCacheKeepsOfferedValuesUntilClosed() throws IOException
    {
        MTextCacheConfig config = new MTextCacheConfig();
        config.mRootDir = tempDir.resolve("caches").toFile();
        MTextCache<String, String> cache = MTextCaches.getCache("MTextCachesTest", config);
        // While the caches are open, asking for the same name gives the same instance.
        assertSame(cache, MTextCaches.getCache("MTextCachesTest", config));

        cache.offer("key", "value");
        assertTrue(cache.containsKey("key"));
        assertEquals("value", cache.get("key"));
        assertNull(cache.get("other"));

        // Closing must also delete the root directory, and a later getCache builds a new instance.
        // The second close releases that instance too, so no cache stays open after the test.
        MTextCaches.close();
        assertFalse(config.mRootDir.exists());
        assertNotSame(cache, MTextCaches.getCache("MTextCachesTest", config));
        MTextCaches.close();
    }

    @Test
    void heapEvictsLeastRecentlyUsedEntry()
    {
        MTextCacheHeap<String, String> heap = new MTextCacheHeap<>(2);
        heap.offer("a", "A");
        heap.offer("b", "B");
        // Reading a makes b the least recently used of the two entries, so offering c at capacity
        // 2 evicts b and keeps a.
        heap.get("a");
        heap.offer("c", "C");
        assertTrue(heap.containsKey("a"));
        assertFalse(heap.containsKey("b"));
        assertTrue(heap.containsKey("c"));
    }

    @Test
    void diskLayerStoresEvictsAndDropsCorruptEntries() throws IOException
    {
        File root = tempDir.resolve("disk").toFile();
        MTextCacheIndexedDisk<String, ArrayList<String>> disk = new MTextCacheIndexedDisk<>(root, 2, 1024L * 1024);
        ArrayList<String> value = new ArrayList<>(List.of("x", "y"));
        disk.offer("first", value);
        ArrayList<String> loaded = disk.get("first");
        assertEquals(value, loaded);
        // The loaded list is equal to the offered one but is not the same object, so get returns a
        // copy rather than the offered list.
        assertNotSame(value, loaded);

        // Two entries at most: the least recently used one goes, file included.
        disk.offer("second", value);
        disk.offer("third", value);
        assertFalse(disk.containsKey("first"));
        // When third arrives, first is the least recently used entry, so it goes and two entries
        // with two files remain.
        assertEquals(2, entryFiles(root).size());

        // A file that cannot be read is deleted and its entry forgotten.
        disk.close();
        disk = new MTextCacheIndexedDisk<>(root, 2, 1024L * 1024);
        disk.offer("broken", value);
        // The earlier close deleted the root, so this is the only entry file. Overwriting it with
        // three bytes makes it unreadable.
        Path file = entryFiles(root).get(0);
        Files.write(file, new byte[] {1, 2, 3});
        assertNull(disk.get("broken"));
        assertFalse(disk.containsKey("broken"));
        assertFalse(Files.exists(file));
        disk.close();
        // Closing deletes the root directory itself, not only the entry files.
        assertFalse(root.exists());
    }

    @Test
    void diskCachesSharingARootUseSeparateInstanceDirectories() throws IOException
    {
        File root = tempDir.resolve("shared").toFile();
        MTextCacheIndexedDisk<String, String> first = new MTextCacheIndexedDisk<>(root, 16, 1024L * 1024);
        MTextCacheIndexedDisk<String, String> second = new MTextCacheIndexedDisk<>(root, 16, 1024L * 1024);
        first.offer("key", "one");
        second.offer("key", "two");
        assertEquals("one", first.get("key"));
        assertEquals("two", second.get("key"));
        List<Path> files = entryFiles(root);
        assertEquals(2, files.size());
        // The name element at the root's depth is the first directory below root. Because it
        // differs for the two files, each instance writes under its own directory.
        assertNotEquals(files.get(0).getName(root.toPath().getNameCount()),
                files.get(1).getName(root.toPath().getNameCount()));
        first.close();
        second.close();
    }
}
