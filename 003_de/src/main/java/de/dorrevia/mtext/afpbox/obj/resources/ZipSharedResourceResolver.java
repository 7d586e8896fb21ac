/*
 * Builds a shared resource resolver from the entries of a ZIP archive. The constructor records the
 * archive name, reads every entry in readResources, and closes the archive through
 * try-with-resources once reading returns or throws. Each non-hidden entry becomes a lazily opened
 * resource named after its entry name, and the complete list goes to the base class through a
 * single addResources call.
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

/**
 * A object resolver for a ZIP archive where existing objects can be found.
 */

public final class ZipSharedResourceResolver extends AbstractSharedResourceResolver 
{
	private final String mZipFilename;
	
	public ZipSharedResourceResolver( ZipFile zipFile) throws IOException
	{
		// Taken before the try block so toString can still report the archive after it has been
		// closed.
		mZipFilename = zipFile.getName();
		try (ZipFile zipFileToClose = zipFile)
		{
			readResources( zipFileToClose);
		}
	}
	
	private void readResources( ZipFile zipFile) throws IOException
	{		
		List <Expensive<AFPObjectNode>> resourceExpensives = new ArrayList<Expensive<AFPObjectNode>>();
		
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) 
		{
			ZipEntry entry = e.nextElement();
			// Only the hidden-name check filters entries, so directory entries in the archive are
			// not skipped here.
			if ( FilenameUtil.isFileHidden( entry.getName()))
			{
				continue;
			}
			
			String resourceName = FilenameUtil.removeExtension( entry.getName());
			InputStreamFactory inputStreamFactory = new ZipInputStreamFactory( zipFile, entry);
			
			// The location joins archive and entry with "!", so entry "fonts/X1.afp" in "res.zip"
			// becomes "res.zip!fonts/X1.afp".
			AFPStreamResourceExpensive expensive = new AFPStreamResourceExpensive( zipFile.getName() + "!" + entry.getName(), 
				resourceName, inputStreamFactory);
			resourceExpensives.add( expensive);
		}
		addResources( resourceExpensives);
	}
	
	@Override
	public String toString()
	{
		return "ZipSharedResourceResolver [" + mZipFilename + "]";
	}
}
