/*
 * Builds a shared resource resolver from the plain files of one directory. The constructor checks
 * that the directory exists and can be listed, then readResources wraps each visible file in a
 * lazily opened resource and hands the whole list to the base class in one addResources call.
 * Subdirectories are not searched.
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

/**
 * A object resolver for a directory where existing objects can be found.
 */
public final class DirectorySharedResourceResolver extends AbstractSharedResourceResolver 
{
	private final File mDir;
	
	/**
	 * Constructor for objects on a directory
	 */
	public DirectorySharedResourceResolver( File dir) throws IOException
	{
		// Checked first, so a missing path or a plain file fails with FileNotFoundException before
		// anything is listed.
		if ( !dir.isDirectory())
		{
			throw new FileNotFoundException( String.format( "Directory not found: %s", dir));
		}
		mDir = dir;
	
		// listFiles returns null on an I/O error even for an existing directory, so that case gets
		// its own IOException.
		File[] files = mDir.listFiles();
		if ( files == null)
		{
			throw new IOException( String.format( "Directory cannot be read: %s", dir));
		}
		readResources( files);
	}
	
	private void readResources( File[] files) throws IOException
	{		
		List <Expensive<AFPObjectNode>> resourceExpensives = new ArrayList<Expensive<AFPObjectNode>>();
		
		for ( File file : files)
		{
			// Subdirectories are skipped, not recursed into, and so are names FilenameUtil reports
			// as hidden.
			if ( FilenameUtil.isFileHidden( file.getName()) || file.isDirectory())
			{
				continue;
			}
			
			// The lookup name is the file name passed through removeExtension, while the full path
			// is kept as the resource's location.
			String resourceName = FilenameUtil.removeExtension( file.getName());
			InputStreamFactory inputStreamFactory = new FileInputStreamFactory( file);
			
			AFPStreamResourceExpensive expensive = new AFPStreamResourceExpensive( file.getPath(), 
				resourceName, inputStreamFactory);
			resourceExpensives.add( expensive);
		}
		addResources( resourceExpensives);
	}
	
	@Override
	public String toString()
	{
		return "DirectorySharedResourceResolver [" + mDir + "]";
	}
}
