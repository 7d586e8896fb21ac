package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 *
 * Utilities for handling the script resource names. The pattern for a script name builds up the following way: 
 * <p><code>currentFolder</code>-/<code>ObjectID.js</code></p>
 * 
 */
public class ScriptPathUtil {

	/**
	 * Has the same length as "\\library", so one substring length strips either prefix in
	 * getResourcePathFromScriptId.
	 */
	private static final String LIB_WITH_SLASH = "/library";
	private static final String DELIM = "-/";
	public static final String DEFAULT_JAVASCRIPT_EXTENSION = ".js";
	public static final String TEMPORARY_SCRIPT_FILENAME_PREFIX = ".#";
	public static final String SCRIPTS_FOLDER_NAME = TEMPORARY_SCRIPT_FILENAME_PREFIX + "scripts";

	/**
	 * Generate resource path for a script. The names are generated in the style e. g. <p>.../path/..../folder-/ID.js</p>
	 * meaning that the first segment is the path of the document segmented with '/', followed by the
	 * delimiter "-/" and the id of the object with the extension .js.
	 * 
	 * @param docName    the resource name of the script file 
	 * @param id         the name of the Object.
	 * @return the generated script name.
	 */
	public static String generateScriptName(DocumentName docName, String id) {
		// Without a document name there is no delimiter, so getTonicIdFromScriptId later returns
		// the whole decoded "/id.js".
		if (docName == null)
			return encodeScriptPath("/" + id + DEFAULT_JAVASCRIPT_EXTENSION);		
	
		StringBuilder result = generateDocNamePath(docName);
		result.append(DELIM);
		result.append(id);
		result.append(DEFAULT_JAVASCRIPT_EXTENSION);
		return encodeScriptPath(result.toString());
	}
	
	public static String generateDocNamePathURI(DocumentName docName) {	
		return generateDocNamePath(docName).toString();
	}
	
	private static StringBuilder generateDocNamePath(DocumentName docName) {
		FolderName folderName = docName.getFolderName();
		StringBuilder result = new StringBuilder();
		
		// Example: a project subfolder string \P\a\b drops \P, becomes /a/b, and gets one more
		// leading slash, giving //a/b/ plus the document name.
		if (folderName != null && !folderName.equals(FolderName.EMPTY)) {
		
			int start = 0;
			String path = folderName.toMTextString(false);
			// The search starts at index 1 to skip a leading backslash; without a second
			// backslash, start stays negative and the whole path is kept.
			if (folderName.isProjectSubfolder())
				start = path.indexOf('\\', 1);
			
		    String resultPath;
		    if (start > 0) 
		    	resultPath = path.substring(start);  // drop the leading project segment
			else
				resultPath = path;
			
		    // The regex matches a single backslash.
		    resultPath = resultPath.replaceAll("[\\\\]", "/");
		    
		    if (start > 0) {
		    	result.append('/');
		    }
		    result.append(resultPath);
		    result.append('/');	
		}
		
		result.append(docName.getName());	
		return result;
	}

	
	/**
	 * Extract the id from the script name. This is the last Part of an script Path / script name. 
	 * The information is stored in the following manner.
	 *<a> ...\path\...\Reihung[CB]-/1700.js </a> is the full syntax of script ids.
	 *<a> 1700.js </a> is returned unchanged.
	 *<a> .../path/...-/1700.js </a> is a script from a file.
	 * 
	 * @param scriptId   for lookup the id information
	 * @return the id of an Object/Attribute etc. as a string.
	 */
	public static String getTonicIdFromScriptId(String scriptId) {
		if (scriptId == null) {
			return null;
		}
		
		// Delimiter search runs on the decoded form, so '$' escapes must already be reversed.
		scriptId = decodeScriptPath(scriptId);

		int indexOf = getValidHyphenPosition(scriptId, DELIM);
		if (indexOf != -1) {
			// Cuts the last three characters without checking for ".js": "a-/1700.js" gives
			// "1700". The text after the delimiter must be at least three characters long.
			return scriptId.substring(indexOf + DELIM.length(), scriptId.length() - DEFAULT_JAVASCRIPT_EXTENSION.length());
		} else {
			return scriptId;
		}
	}

	/**
	 * Extract the first segment up to the hyphen from the script name. This is the Path to the library or the resource path without the leading slash.
	 * 
	 * @param scriptId   for retrieving the path.
	 * @return the path to the Object as a string.
	 */
	public static String getResourcePathFromScriptId(String scriptId) {
		return getResourcePathFromScriptId(scriptId, false);
	}

	/**
	 * Extract the first segment up to the hyphen from the script name. This is the Path to the library or the resource path without the leading single slash.
	 * 
	 * @param scriptId   for retrieving the path.
	 * @param needDoubleDelimiter indicates whether the leading slash of a non-library path is kept
	 * @return the path to the Object as a string.
	 */
	public static String getResourcePathFromScriptId(String scriptId, boolean needDoubleDelimiter) {
		
		// Unlike getTonicIdFromScriptId, a null scriptId is not accepted here.
		scriptId = decodeScriptPath(scriptId);

		int indexOf = getValidHyphenPosition(scriptId, DELIM);
		if (indexOf > -1) {
			scriptId = scriptId.substring(0, indexOf);
		}
		
		// A library path keeps its slash after the prefix ("/library/x" gives "/x"), whatever
		// needDoubleDelimiter says.
		if (scriptId.startsWith("\\library") || scriptId.startsWith(LIB_WITH_SLASH)) {
			scriptId = scriptId.substring("\\library".length());
		} else if (!needDoubleDelimiter && (scriptId.startsWith("\\") || scriptId.startsWith("/"))) {
			// Only one leading slash is removed, so the doubled slash from generateDocNamePath
			// leaves exactly one.
			scriptId = scriptId.substring(1);
		}
		return scriptId;

	}

	/**
	 * Finds the delimiter sequence in a script path.
	 * @param scriptPath the script path to check in.
	 * @param delim  delimiter sequence of characters to find.
	 * @return the position of the delimiter sequence in the script path.
	 */
	public static int getValidHyphenPosition(String scriptPath, String delim) {
		// The first occurrence wins, so a "-/" inside a folder or document name splits the path
		// there.
		return scriptPath.indexOf(delim);
	}

	/**
	 * Script paths use '$' instead of '%' for escapes. So this needs to be reversed before URL decoding.
	 * @param scriptPath path with '$' instead of '%'
	 * @return the URI decoded scriptPath.
	 */
	public static String decodeScriptPath(String scriptPath){
		String path = scriptPath.replace('$', '%');
		try {
			return URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {		
			// Returns the given path as is if decode fails
			return scriptPath;
		}
	}

	/**
	 * Escapes the path to a file for use as a script name, resulting in $ instead of %.
	 * @param sourcePath the path to escape
	 * @return scriptPath with escaped %
	 */
	public static String encodeScriptPath(String sourcePath){
		final String charSequenceToEscape = "$";
		final String newCharSequence = "%24";
		
		String path = URIEscaper.escape(sourcePath);
		// This must come before the '%' replacement: "a$b" becomes "a%24b", then "a$24b", which
		// decodes back to "a$b".
		path = path.replace(charSequenceToEscape, newCharSequence); // Replace '$' with '%24' 
		String result = path.replace('%', '$'); // Replace all '%' with '$'
		return result;
	}

	/**
	 * Extract the data model node path from the script id.
	 * 
	 * @param scriptId to retrieve the data model node path from
	 * @return the id part with '.' replaced by '/' and a leading '/', or the decoded script id if it has no delimiter.
	 */
	public static String getDataModelNodePathFromScriptId(String scriptId) {
		if (scriptId == null) {
			return null;
		}
		scriptId = decodeScriptPath(scriptId);

		int indexOf = getValidHyphenPosition(scriptId, DELIM);
		if (indexOf != -1) {
			String result = scriptId.substring(indexOf + DELIM.length(), scriptId.length() - DEFAULT_JAVASCRIPT_EXTENSION.length());
			// Example: "doc-/a.b.js" gives "/a/b".
			result = result.replace('.', '/');
			return '/' + result;
		} else {
			return scriptId;
		}
	}
}
