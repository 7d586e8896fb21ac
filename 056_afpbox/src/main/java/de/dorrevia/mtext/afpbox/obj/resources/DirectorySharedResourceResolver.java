/*
 * Builds a shared resource resolver from the files directly inside one directory. The constructor
 * checks and lists the directory, then readResources wraps each plain file in a stream resource
 * that opens the file through a factory. The inherited addResources then computes checksums for
 * the whole list in one call.
 */
package de.dorrevia.mtext.afpbox.obj.resources;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.dom.AFPStreamResourceExpensive;
import de.dorrevia.mtext.afpbox.internal.io.FilenameUtil;
import de.dorrevia.mtext.afpbox.io.in.FileInputStreamFactory;
import de.dorrevia.mtext.afpbox.io.in.InputStreamFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DirectorySharedResourceResolver extends AbstractSharedResourceResolver {
	private final File mDir;
	
	public DirectorySharedResourceResolver(File dir) throws IOException {
		if (!dir.isDirectory()) {
			throw new FileNotFoundException(String.format("Directory not found: %s", dir));
		}
		
		mDir = dir;
		
		// listFiles gives no fixed order. Every file that is not hidden is passed on.
		File[] files = mDir.listFiles();
		// listFiles returns null when the path cannot be listed, for example on an I/O error, so
		// that case becomes an IOException.
		if (files == null) {
			throw new IOException(String.format("Directory cannot be read: %s", dir));
		}
		
		readResources(files);
	}
	
	private void readResources(File[] files) throws IOException {
		List<Expensive<AFPObjectNode>> resourceExpensives = new ArrayList<>();
		
		for (File file: files) {
			// Subdirectories are skipped as well, so only top-level files become resources and
			// nested folders are not searched.
			if (FilenameUtil.isFileHidden(file.getName()) || file.isDirectory()) {
				continue;
			}
			
			String resourceName = FilenameUtil.removeExtension(file.getName());
			
			InputStreamFactory inputStreamFactory = new FileInputStreamFactory(file);
			AFPStreamResourceExpensive expensive 
				= new AFPStreamResourceExpensive(file.getPath(), resourceName, inputStreamFactory);
			
			resourceExpensives.add(expensive);
		}
		
		// addResources may be called only once per resolver, which holds because the constructor
		// is its only caller.
		addResources(resourceExpensives);		
	}

	@Override
	public String toString() {
		return "DirectorySharedResourceResolver [" + mDir + "]";
	}
}
