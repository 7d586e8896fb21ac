/*
 * Wraps ImageIO reads and writes so that each one runs inside a DeterministicImageIOInvocation.
 * The invocation's constructor rescans and re-sorts the reader and writer providers when their
 * classes have changed, then holds the shared read lock. Closing the invocation releases that
 * lock. deregisterPlugins takes the exclusive write lock instead and removes the providers that
 * came from this class's loader.
 */
package org.apache.xmlgraphics.util.workaround;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/** All method in here will make sure that the ImageIO service registry is sorted in a deterministic way prior to invoking the underlying ImageIO method. */
public class DeterministicImageIOWrapper {

    /**
     * Has only static methods, so no instances are created.
     */
    private DeterministicImageIOWrapper() {}

    public static BufferedImage read(File input) throws IOException {
        // Try-with-resources closes the invocation even when ImageIO throws. The read lock
        // therefore covers just this one call, and each of the other six wrappers follows the same
        // pattern.
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
            return ImageIO.read(input);
        }
    }

    public static BufferedImage read(InputStream input) throws IOException {
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
            return ImageIO.read(input);
        }
    }

    public static BufferedImage read(URL input) throws IOException {
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
            return ImageIO.read(input);
        }
    }

    public static BufferedImage read(ImageInputStream stream) throws IOException {
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
            return ImageIO.read(stream);
        }
    }

    public static boolean write(RenderedImage im, String formatName, ImageOutputStream output) throws IOException {
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
            return ImageIO.write(im, formatName, output);
        }
    }

    public static boolean write(RenderedImage im, String formatName, File output) throws IOException {
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
            return ImageIO.write(im, formatName, output);
        }
    }

    public static boolean write(RenderedImage im, String formatName, OutputStream output) throws IOException {
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
            return ImageIO.write(im, formatName, output);
        }
    }

    /** Removes all ImageIO service providers of all categories that were loaded by the class loader of this class. */
    public static void deregisterPlugins() {
        try (DeterministicImageIOInvocation invocation = new DeterministicImageIOInvocation()) {
        	// The constructor left the read lock held. switchToLock releases it before waiting for
        	// the write lock, so other threads can run in the gap between the two.
        	invocation.lockForWrite();
            // Providers are collected first and removed after the loops, so the registry is not
            // changed while its iterators are open. The set also removes a provider that appears
            // in several categories only once.
            Set<Object> toRemove = new HashSet<>();
            IIORegistry registry = IIORegistry.getDefaultInstance();
            for (Iterator<Class<?>> categories = registry.getCategories(); categories.hasNext();) {
                Class<?> category = categories.next();
                // False asks for the providers without the pairwise ordering set by sorting,
                // because order does not matter here.
                for (Iterator<?> serviceProviders = registry.getServiceProviders(category, false); serviceProviders.hasNext();) {
                    Object provider = serviceProviders.next();
                    // Only loader identity counts. A provider with the same class name from
                    // another loader stays registered.
                    if (provider.getClass().getClassLoader() == DeterministicImageIOWrapper.class.getClassLoader()) {
                        toRemove.add(provider);
                    }
                }
            }
            for (Object provider : toRemove) {
                // Removing a reader or writer provider makes the registry's classes differ from
                // the last recorded sets. The next invocation therefore takes the update-and-sort
                // path again.
                registry.deregisterServiceProvider(provider);
            }
        }
    }
}
