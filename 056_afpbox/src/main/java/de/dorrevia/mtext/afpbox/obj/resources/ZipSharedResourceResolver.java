/*
 * Builds a shared resource resolver from the entries of a zip archive. Each entry whose name is
 * not hidden becomes a stream resource read through a zip input stream factory, and the inherited
 * addResources checksums them all in one call.
 */
package de.dorrevia.mtext.afpbox.obj.resources;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.dom.AFPStreamResourceExpensive;
import de.dorrevia.mtext.afpbox.internal.io.FilenameUtil;
import de.dorrevia.mtext.afpbox.io.in.InputStreamFactory;
import de.dorrevia.mtext.afpbox.io.in.ZipInputStreamFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipSharedResourceResolver extends AbstractSharedResourceResolver {
	/**
	 * The name is kept because the ZipFile is closed before the constructor returns, and toString
	 * reports only this name.
	 */
	private final String mZipFilename;

	public ZipSharedResourceResolver(ZipFile zipFile) throws IOException {
		mZipFilename = zipFile.getName();
		
		// The resolver takes ownership of the passed ZipFile and closes it here, even when reading
		// fails, so callers must not use it afterwards.
		try (ZipFile zipFileToClose = zipFile) {
			readResources(zipFileToClose);
		}
	}

	private void readResources(ZipFile zipFile) throws IOException {
		List<Expensive<AFPObjectNode>> resourceExpensives = new ArrayList<>();

		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();

			// Only hidden names are filtered here; unlike the directory resolver, directory
			// entries are not skipped.
			if (FilenameUtil.isFileHidden(entry.getName())) {
				continue;
			}

			String resourceName = FilenameUtil.removeExtension(entry.getName());

			InputStreamFactory inputStreamFactory = new ZipInputStreamFactory(zipFile, entry);
			// The description joins archive name and entry name with '!', so an entry fonts/X.afp
			// in res.zip is described as res.zip!fonts/X.afp.
			AFPStreamResourceExpensive expensive = new AFPStreamResourceExpensive(zipFile.getName()
					+ "!" + entry.getName(), resourceName, inputStreamFactory);
			
			resourceExpensives.add(expensive);
		}

		addResources(resourceExpensives);
	}

	@Override
	public String toString() {
		return "ZipSharedResourceResolver [" + mZipFilename + "]";
	}
}
