/*
 * Checks that KWBar picks its native library name from the implementation version of the jar it
 * was loaded from. The test writes a jar with a version in its manifest and copies of the KWBar
 * and BarcodeImageData class files. It then loads KWBar from that jar in a separate class loader
 * and expects the resulting link error to name the library.
 */
package de.dorrevia.barcode;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KWBarTest {

    /**
     * Loading KWBar from a jar of version 3.1.4 asks for the native bridge "kwBarJNI_3_1". The
     * library is not installed here, so the request shows up in the link error.
     */
    @Test
    void loadsNativeLibraryNamedAfterJarVersion(@TempDir Path dir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "3.1.4");
        Path jar = dir.resolve("barcode.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // Only these two classes go into the jar; with the platform loader as parent, anything
            // else KWBar needed from the test classpath would not be found.
            for (Class<?> c : new Class<?>[] {KWBar.class, BarcodeImageData.class}) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                try (var in = c.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo((OutputStream) out);
                }
                out.closeEntry();
            }
        }

        // With the platform loader as parent, KWBar is defined from the jar rather than the test
        // classpath, so its Package reports the jar's manifest version.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class,
                    () -> Class.forName(KWBar.class.getName(), true, loader));
            // The full message is passed as the failure text, so a different library name shows up
            // in the report.
            assertTrue(error.getMessage().contains("kwBarJNI_3_1"), error.getMessage());
        }
    }
}
