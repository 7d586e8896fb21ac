/*
 * Unpacks the web resources under "resources/" from a jar that is embedded in this bundle into the
 * bundle's state location. ensureExtracted finds the embedded jar in one of two ways: by walking
 * the file tree when the bundle is a directory, or by scanning the entries of the host jar. Both
 * routes feed extractFromJarStream. A ".extracted" marker, written only after extraction succeeds,
 * makes later calls return the cached directory at once.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.cascades;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ScvWebAssets {

	private ScvWebAssets() {
	}

	/**
	 * Returns the extraction directory and throws IllegalStateException when the class was not
	 * loaded by an OSGi bundle.
	 */
	public static Path ensureExtracted() throws IOException {
		Bundle bundle = FrameworkUtil.getBundle(ScvWebAssets.class);
		if (bundle == null) {
			throw new IllegalStateException("Not running in OSGi: " + ScvWebAssets.class.getName());
		}

		// Each bundle version gets its own cache folder, so a new version extracts again instead
		// of reusing stale files.
		String versionKey = bundle.getVersion().toString();

		Path base = Platform
				.getStateLocation(bundle)
				.toFile()
				.toPath()
				.resolve(Paths.get(".scv-cache", "web", versionKey));

		// The marker is checked before any work, and it is written last. An extraction that failed
		// partway therefore runs again on the next call, and REPLACE_EXISTING overwrites the
		// leftover files.
		Path marker = base.resolve(".extracted");
		if (Files.exists(marker)) {
			return base;
		}

		Files.createDirectories(base);

		// EINSTELLUNGEN
		// 1) Datei-Name der eingebetteten JAR im Host-Bundle
		String embeddedJarPathInBundle = "momsStackCascadesView";
		// 2) Ordner innerhalb der eingebetteten JAR, die entpackt werden sollen
		String rootPrefixInEmbeddedJar = "resources/";
		// This keeps a trailing slash on the prefix, so "resources" cannot match entries such as
		// "resourcesOld/x".
		if (!rootPrefixInEmbeddedJar.endsWith("/")) {
			rootPrefixInEmbeddedJar += "/";
		}

		File bundleFile = FileLocator.getBundleFile(bundle); // Host-Bundle

		if (bundleFile.isDirectory()) {
			// Bundle liegt als Verzeichnis vor; die eingebettete JAR liegt darin (ggf. in einem Unterordner)
			Path embedded = findClosestDirEntry(bundleFile.toPath(), embeddedJarPathInBundle, "jar");
			if (embedded == null) {
				throw new FileNotFoundException("Embedded jar not found on disk: " + embeddedJarPathInBundle + " inside " + bundleFile);
			}
			try (InputStream in = Files.newInputStream(embedded)) {
				extractFromJarStream(in, base, rootPrefixInEmbeddedJar);
			}

		} else {
			// Installation: Host-JAR ist auf Disk; die eingebettete JAR liegt als ENTRY darin
			try (JarFile hostJar = new JarFile(bundleFile)) {
				JarEntry embeddedEntry = findClosestHostEntry(hostJar, embeddedJarPathInBundle, "jar");
				if (embeddedEntry == null) {
					// This second search only builds a hint for the error message; it reports the
					// first entry under "lib/" that ends in ".jar", if there is one.
					JarEntry hintEntry = findClosestHostEntry(hostJar, "lib/", ".jar");
					String hint = hintEntry != null ? hintEntry.getName() : null;
					throw new FileNotFoundException("Embedded jar entry not found: " + embeddedJarPathInBundle + " inside " + bundleFile
							+ (hint != null ? "\nHint: found " + hint : ""));
				}
				try (InputStream embeddedJarStream = hostJar.getInputStream(embeddedEntry)) {
					extractFromJarStream(embeddedJarStream, base, rootPrefixInEmbeddedJar);
				}
			}
		}

		Files.writeString(marker, "ok", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		return base;
	}

	/** Extrahiert alle Entries aus dem JAR-Stream unterhalb {@code rootPrefix} nach {@code outDir} (rebasiert). */
	private static void extractFromJarStream(InputStream jarBytes, Path outDir, String rootPrefix) throws IOException {
		// The flag is set for any non-directory entry under the prefix; if none exist, the method
		// throws, and ensureExtracted never writes the marker.
		boolean foundAny = false;
		try (JarInputStream jis = new JarInputStream(jarBytes)) {
			java.util.jar.JarEntry e;
			while ((e = jis.getNextJarEntry()) != null) {
				if (e.isDirectory())
					continue;
				String name = e.getName(); // z. B. "resources/index.html"
				if (!name.startsWith(rootPrefix))
					continue;

				foundAny = true;
				// Example: "resources/css/app.css" becomes "css/app.css", which is written to
				// outDir/css/app.css after its parent folder is created.
				String rel = name.substring(rootPrefix.length()); // -> "index.html"
				if (rel.isEmpty())
					continue;

				Path out = outDir.resolve(rel);
				Files.createDirectories(out.getParent());
				// Copying from the JarInputStream reads only the bytes of the current entry;
				// getNextJarEntry then moves on to the next one.
				Files.copy(jis, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		if (!foundAny) {
			throw new FileNotFoundException("No entries found under '" + rootPrefix + "' in embedded jar stream");
		}
	}

	/**
	 * Returns the first regular file, in Files.walk order, whose path relative to root (with
	 * slashes normalized to "/") contains the text and ends with the suffix; returns null when
	 * none matches.
	 */
	private static Path findClosestDirEntry(Path root, String contains, String endsWith) throws IOException {
		try (java.util.stream.Stream<Path> s = Files.walk(root)) {
			return s.filter(Files::isRegularFile).filter(p -> {
				String n = root.relativize(p).toString().replace('\\', '/');
				return n.contains(contains) && n.endsWith(endsWith);
			}).findFirst().orElse(null);
		}
	}

	/**
	 * Scans the entries in jar order and returns the first name that contains the text and ends
	 * with the suffix, or null.
	 */
	private static JarEntry findClosestHostEntry(JarFile hostJar, String contains, String endsWith) {
		var en = hostJar.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			String n = e.getName();
			if (n.contains(contains) && n.endsWith(endsWith))
				return e;
		}
		return null;
	}

	/**
	 * Only resolves "index.html" inside the extracted directory; the path is not checked for
	 * existence.
	 */
	@SuppressWarnings("unused")
	public static Path ensureIndexExtracted(Class<?> anchor) throws IOException {
		return ensureExtracted().resolve("index.html");
	}

}
