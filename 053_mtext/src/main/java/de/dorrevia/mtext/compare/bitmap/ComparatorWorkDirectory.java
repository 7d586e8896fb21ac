package de.dorrevia.mtext.compare.bitmap;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;

/**
 * This is a process-wide cache of temporary files in one work directory, with every public method
 * synchronized on the class. initialize must succeed before newWorkFile or getFile is used, since
 * both rely on the static fields it sets.
 */
public class ComparatorWorkDirectory
{
    // work directory for the cached files
    private static File mWorkDirectory = null;
    private static LinkedList<String> cachedFiles;
    private final static int MAX_CACHED_FILES = 250;
    private static final Log LOG = LogFactory.getLog(ComparatorWorkDirectory.class);
    
    /**
     * Initializes the work directory. If it cannot be used an exception is thrown and the method can be called again later.
     */
    public static synchronized void initialize(Properties props) throws CompareException
    {
    	// Only the first successful call takes effect. If getWorkDirectory fails, the directory
    	// stays null and a later call retries.
    	if (mWorkDirectory != null)
    		return;
        
        try{
            mWorkDirectory = CompCtxUtils.getWorkDirectory("mbCompCache");
        }catch(IOException e){
            throw new CompareException(e);
        }
        
        // delete all old files
        deleteAllFiles();
        
        // create new list
        cachedFiles = new LinkedList<String>();
    }

    private static void deleteAllFiles()
    {
        File[] list = mWorkDirectory.listFiles();
        for (File f : list)
        {
            // Only plain files are deleted; subdirectories are left in place.
            if (f.isFile())
            {
            	if (f.delete()){
            		LOG.debug("Temporary file " + f.getName() + " deleted.");
            	} else {
                    LOG.error("Unable to delete temporary file " + f.getName());
            	}
            }
        }
    }

    /** creates a new file in the work directory */
    @SuppressFBWarnings("SECPTI")
    public static synchronized File newWorkFile(String prefix, String sufix) throws IOException
    {
    	// create the file
        File newFile = File.createTempFile(prefix, sufix, mWorkDirectory);
        
        // push file name to the list of cached files
        cachedFiles.push(newFile.getName());
        
        // The newest names are pushed at the head and the oldest sit at the tail, so the 251st
        // file removes the oldest. If that delete fails, the name stays listed, the list exceeds
        // 250, and the next call tries the same file again.
        if (cachedFiles.size()>MAX_CACHED_FILES){
        	// delete oldest file from work directory
        	String deletable = cachedFiles.peekLast();
        	File toDelete = new File(mWorkDirectory, deletable); 
	        if (!toDelete.delete()){
                LOG.error("Unable to delete cache file " + deletable);
	        }else{
	        	cachedFiles.pollLast();
	        	LOG.debug("Cache file " + deletable + " deleted.");
	        }
        }
        
        return newFile;
    }
    
    @SuppressFBWarnings("SECPTI")
    public static synchronized File getFile(String name) throws FileNotFoundException{
        // The name is resolved inside the work directory. A missing file throws instead of
        // returning a File that does not exist.
        File result = new File(mWorkDirectory, name);
        if (!result.exists()){
            
            throw new FileNotFoundException("File not exists "+result);
        }
        return result;
    }

}
