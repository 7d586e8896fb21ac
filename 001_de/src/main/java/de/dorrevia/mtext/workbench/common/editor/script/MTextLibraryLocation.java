/*
 * Keeps a working copy of the bundled script library files under the plugin's state location and
 * reports where they are. A static table maps each library file name to its resource folder and
 * owning bundle. The constructor walks the names from getLibraryFileNames, copies each missing
 * file out of the bundle, and replaces an existing copy when the bundled file is newer.
 * getInstance creates one shared instance, so the copying runs on the first request only, and the
 * path getters resolve names against the same runtime directory.
 */
package de.dorrevia.mtext.workbench.common.editor.script;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;

public class MTextLibraryLocation implements LibraryLocation {

public static final String RESOURCE_JS_DOC_RESOURCE_FOLDER = "/jsDoc/";

public static final char[] LIBRARY_RUNTIME_DIRECTORY = 
		{'l', 'i', 'b', 'r', 'a', 'r', 'i', 'e', 's'};

/**
 * Array of supported library names. This array is used to 
 * create all necessary physical library files. 
 */
public static final char[][] LIBRARY_FILE_NAMES = {
		{'a', 'c', 't', 'i', 'o', 'n', 'L', 'i', 'n', 'k', 'D', 'o', 'c', '.', 'j', 's'},
		{'d', 'a', 't', 'a', 'D', 'o', 'c', '.', 'j', 's'},
		{'D', 'O', 'M', 'D', 'o', 'c', '.', 'j', 's'},
		{'f', 'o', 'r', 'm', 'I', 'O', 'D', 'o', 'c', '.', 'j', 's'},
		{'m', 't', 'e', 'x', 't', '.', 'j', 's'},
		{'p', 'a', 'r', 't', 'D', 'o', 'c', '.', 'j', 's'},
		{'p', 'a', 'r', 't', 'I', 'n', 's', 't', 'a', 'n', 'c', 'e', 'D', 'o', 'c', '.', 'j', 's'}
		};

/**
 * Where a library file is found inside a bundle: a folder, a file name and the ID of the bundle.
 */
static class LibraryInfo {
	String mResourcePath;
	String mResourceName;
	String mPluginId;
	
	LibraryInfo(String resourcePath, String resourceName, String pluginId) 
	{
		mResourcePath = resourcePath;
		mResourceName = resourceName;
		mPluginId = pluginId;
	}
	
	String getResourcePath() {
		// Folder and name are joined with no separator, so the folder must end with one; the
		// table's folder does, giving /jsDoc/ followed by the name.
		return mResourcePath + mResourceName;
	}
}

/**
 * Keyed by file name and filled once in the static block below, before any instance is built.
 */
private static Map<String, LibraryInfo> LIBRARIES = new HashMap<String, LibraryInfo>();
	
static {
	for (int i = 0; i < LIBRARY_FILE_NAMES.length; i++) {
		String name = String.valueOf(LIBRARY_FILE_NAMES[i]);
		// Every name is looked up in the same resource folder of this plugin's bundle.
		LIBRARIES.put(name, new LibraryInfo(RESOURCE_JS_DOC_RESOURCE_FOLDER, name, "de.dorrevia.mtext.workbench.common"));
	}
}
	
static LibraryLocation fInstance;

MTextLibraryLocation()
{
	// Runtime directory under the state location of this plugin's bundle; each library file is
	// copied there.
	IPath libraryRuntimePath = Platform.getStateLocation(Platform.getBundle(getPluginId()))
			.append(new String(LIBRARY_RUNTIME_DIRECTORY));
				
	// Ensure that the working library runtime directory exists in the file system
	try {
        if(!libraryRuntimePath.toFile().exists()) {
            // Only the last directory level is created; a SecurityException is logged and the copy
            // loop still runs.
            libraryRuntimePath.toFile().mkdir();
        }
    }
	catch(SecurityException e) {
        Platform.getLog(Platform.getBundle(getPluginId())).log(new Status(Status.ERROR, getPluginId(), "Problem creating folder " + libraryRuntimePath, e));
    }

	char [][] libFiles = getLibraryFileNames();
	for(int i = 0; i < libFiles.length; i++) {
		String fileName = new String(libFiles[i]);
		// Each name returned by getLibraryFileNames must be a key of LIBRARIES, or info is null
		// here.
		LibraryInfo info = LIBRARIES.get(fileName);
		String resourcePath = info.getResourcePath();
		
		IPath workingLibLocation = libraryRuntimePath.addTrailingSeparator().append(fileName);
		
		// copy the library files to the working library directory if they don't exist 
		//or are newer versions
		File library= workingLibLocation.toFile();
		
		if(!library.exists()) {
	        InputStream is = null;
			try
			{
				// A resource absent from the bundle is skipped, leaving no working copy for that
				// name.
				if(Platform.getBundle(info.mPluginId).getResource(resourcePath)==null)
					continue;
				is = Platform.getBundle(info.mPluginId).getResource(resourcePath).openStream();
			}
			catch(IOException e)
			{
				Platform.getLog(Platform.getBundle(getPluginId())).log(new Status(Status.ERROR, getPluginId(), "Error reading resource " + resourcePath, e));
			}
			// is stays null when opening the resource failed, so after logging the copy is
			// skipped.
			if(is!=null) {
				try
				{
					copyFile(is, library);
				}
				catch(IOException e)
				{
					Platform.getLog(Platform.getBundle(getPluginId())).log(new Status(Status.ERROR, getPluginId(), "Error writing to " + workingLibLocation, e));
				}
			}
		}
		else {
            // An existing copy is refreshed only when the bundled file's timestamp is strictly
            // later; equal or older timestamps keep it.
            long lastModold = library.lastModified();
            
            URL path = null;
            URL entry = null;
			try
			{
				if(Platform.getBundle(info.mPluginId).getResource(resourcePath)==null)
					continue;
				entry= Platform.getBundle(info.mPluginId).getResource(resourcePath);
				// toFileURL yields a file URL so the bundled file's modification time can be read
				// from disk.
				path= FileLocator.toFileURL(entry);
			}
			catch(IOException e)
			{
				Platform.getLog(Platform.getBundle(getPluginId())).log(new Status(Status.ERROR, getPluginId(), "Error getting file path from " + entry, e));
			} 
            if (path != null)
            {
                File inPlugin = new File(path.getFile());
                long lastModNew = inPlugin.lastModified();
                
                // If the copy is stamped 100 and the bundled file 200, the copy is replaced; with
                // the bundled file at 100 it is kept.
                if(lastModNew > lastModold) {
                    InputStream is = null;
        			try
        			{
        				is = Platform.getBundle(info.mPluginId).getResource(resourcePath).openStream();
        			}
        			catch(IOException e)
        			{
        				Platform.getLog(Platform.getBundle(getPluginId())).log(new Status(Status.ERROR, getPluginId(), "Could not read " + resourcePath, e));
        			}
        			if(is!=null) {
        				// The old copy is deleted only after the new stream opened, so a failed
        				// open leaves it in place.
        				library.delete();
        				try
        				{
        					copyFile(is, library);
        				}
        				catch (IOException e)
        				{
        					Platform.getLog(Platform.getBundle(getPluginId())).log(new Status(Status.ERROR, getPluginId(), "Error writing to " + library, e));
        				}
                    }
                }
            }
		}
	}
}

/**
 * Copies src to dst in 4096-byte chunks until read returns -1, then closes both streams, src
 * included, ignoring close errors; an IOException from opening dst, reading or writing reaches the
 * caller.
 */
protected static void copyFile(InputStream src, File dst) throws IOException 
{
	InputStream in = null;
	OutputStream out = null;

	try {
		in = new BufferedInputStream(src);
		out = new BufferedOutputStream(new FileOutputStream(dst));

		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
	finally {
		if (in != null) {
			try {
				in.close();
			} catch(IOException e) {
				/* ignore */ }
		}
		if (out != null) {            	
			try {
				out.close();
			} catch (IOException e) {
				/* ignore */ }
		}
	}
}

protected String getPluginId() 
{
	return "de.dorrevia.mtext.workbench.common";
}

public char[][] getLibraryFileNames()
{
	return LIBRARY_FILE_NAMES;
}

public static LibraryLocation getInstance()
{
	// Lazy creation: the first call runs the constructor and its file copying, and each later call
	// returns that same object.
	if(fInstance==null) {
		fInstance= new MTextLibraryLocation();
	}
	return fInstance;
}

public IPath getLibraryPathInPlugin()
{
	// Relative path holding only the runtime directory name.
	return new Path( new String(LIBRARY_RUNTIME_DIRECTORY));
}

public String getLibraryPath(String name)
{
	// Resolved against CommonPlugin's state location plus the runtime directory, so a name maps to
	// its working copy.
	return CommonPlugin.getInstance().getStateLocation().append(new String(LIBRARY_RUNTIME_DIRECTORY)).addTrailingSeparator().append(name).toString();
}

public String getLibraryPath(char[] name)
{
	return getLibraryPath(new String(name));
}

public IPath getWorkingLibPath()
{
	// Resolves the runtime directory itself through getLibraryPath.
	return new Path(getLibraryPath("")); //$NON-NLS-1$
}
}
