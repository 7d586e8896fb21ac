/*
 * Names a source file by path, turning backslashes into forward slashes, and takes the type from
 * the extension; setWorkDirecotry can later place the path under a work directory.
 */
package de.dorrevia.mtext.compare.api;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/** comparison source consisting of a file with given name */
@XmlRootElement
public class FileComparisonSource implements ComparisonSource
{	
   @XmlElement(name="fileName")
   private String mFileName;

   public FileComparisonSource()
   {   
   }

   public FileComparisonSource(String sourceFilePath)
   {
       if (sourceFilePath.indexOf("\\")!=-1)
       {
           sourceFilePath = sourceFilePath.replace("\\", "/");
       }
   	   this.mFileName = sourceFilePath;
   }

   @Override
	public String getType()
	{
		// A path of "a/b.TIFF" gives "tif"; a path with no dot gives the whole path lowercased,
		// since the substring then starts at index 0.
		int indOfDot = this.mFileName.lastIndexOf(".");
		String fileExtension = this.mFileName.substring(indOfDot+1);
		String lowerCase = fileExtension.toLowerCase();
        if (lowerCase.equalsIgnoreCase("tiff")) {
			lowerCase = "tif";
		}	
		return lowerCase;
	}

   @Override
   public String getName() {
       return this.mFileName;
       
   }

   /**
    * prefixes the file name with the work directory; names containing ":" or a ".." path segment are first reduced to the bare file name
    */
   public void setWorkDirecotry(String workDirectory) {
       if (this.mFileName.indexOf("\\")!=-1)
       {
           this.mFileName = this.mFileName.replace("\\", "/");
       }
       // Such names are cut to the part after the last slash before the prefix is added, e.g.
       // "../x/doc.pdf" under "/work" becomes "/work/doc.pdf"; other relative names keep their
       // subdirectories.
       if (this.mFileName.indexOf(":")!=-1||hasParentSegment(this.mFileName)){
           this.mFileName=this.mFileName.substring(this.mFileName.lastIndexOf("/")+1);
           
       }
       this.mFileName=workDirectory+"/"+this.mFileName;
       
   }

   private static boolean hasParentSegment(String path) {
       // Only a whole segment equal to ".." counts, so a name like "a..b.pdf" is kept as it is.
       for (String segment : path.split("/")) {
           if (segment.equals("..")) {
               return true;
           }
       }
       return false;
   }
   
}
