package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.XmlWriter;
import de.dorrevia.mtext.util.Base64;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the converters for older file formats and hands out the first one whose name check accepts
 * a file.
 */
public class CompatibilityConverters
{
	List<IConverter> converterList = new ArrayList<IConverter>(1);

	public CompatibilityConverters()
	{
		converterList.add(new ModelSearchTreeFileConverter());
		converterList.add(new TxtModelFileConverter());
	}

	/**
	 * Converters are tried in list order, so a name matching both goes to the model search tree
	 * converter. A null result means no conversion applies.
	 */
	public IConverter getConverter(String fileName)
	{
		for (IConverter converter : converterList)
			if (converter.matchesFile(fileName))
				return converter;

		return null;
	}

	/**
	 * Interface for file converters converting old files 
	 * to files supported by the current version.
	 */
	public interface IConverter
	{
		/** 
		 * Convert file name.
		 * @param fileName file name
		 * @return converted file name
		 */
		String convertFileName(String fileName);

		/** 
		 * Converts file contents.
		 * @param input the input stream to convert
		 * @return input stream for converted contents
		 * @throws IOException if reading the input fails
		 */
		InputStream convertFileContents(InputStream input) throws IOException;
		
		/**
		 * Check if file name matches converter.
		 * @param fileName file name to be checked
		 * @return boolean flag
		 */
		boolean matchesFile(String fileName);
	}

	/** 
	 * Converts model search tree files, decoding the Base64 encoded attributes.
	 */
	private class ModelSearchTreeFileConverter implements IConverter
	{
		private static final String MODEL_SEARCH_TREE_MAIN_FILE_SUFFIX = "TREE";
		private static final String MODEL_SEARCH_TREE_FILE_PREFIX = "#MBRW$";
		private static final String MODEL_SEARCH_TREE_DSC_COMMAND = ".DSC";
		private static final String MODEL_SEARCH_TREE_FILE_FOLDER = ".modelsearchtree/";
		private static final String MODEL_SEARCH_TREE_FILE_EXTENSION = ".mst";
		private static final String MODEL_SEARCH_TREE_MAIN_FILE_NAME = "modelsearchtree";

		private static final String XML_FOLDER_TAG = "<folder";
		private static final String XML_MODEL_TAG = "<model";
		private static final String XML_ID_ATTRIBUTE = " id=";
		private static final String XML_NAME_ATTRIBUTE = " name=";
		private static final String XML_SORTORDER_ATTRIBUTE = " sortorder=";

		private final XmlWriter mXmlWriter = new XmlWriter(null);
		
		@Override
		public InputStream convertFileContents(InputStream input) throws IOException
		{
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				String line;
				// readLine drops line terminators and lines are appended with no separator, so the
				// converted content is a single line.
				String stringFileContents = "";
				while ((line = br.readLine()) != null)
				{
					// Lines starting with .DSC after trimming are dropped from the output.
					if (line.trim().startsWith(MODEL_SEARCH_TREE_DSC_COMMAND))
						continue;

					// Folder lines get id, name and sortorder decoded, and model lines only name;
					// every other line is copied unchanged.
					if (line.contains(XML_FOLDER_TAG))
					{
						// Decode "id" attribute
						line = decodeAttribute(line, XML_ID_ATTRIBUTE);
						
						// Decode "name" attribute
						line = decodeAttribute(line, XML_NAME_ATTRIBUTE);

						// Decode "sortorder" attribute
						line = decodeAttribute(line, XML_SORTORDER_ATTRIBUTE);
					}
					else if (line.contains(XML_MODEL_TAG))
					{
						// Decode "name" attribute
						line = decodeAttribute(line, XML_NAME_ATTRIBUTE);
					}
					stringFileContents += line;
				}
				return new ByteArrayInputStream(stringFileContents.getBytes("UTF-8"));
			}
			catch (IOException e)
			{				
				CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
				// After a read error, the error is logged and rethrown, since the stream that was
				// passed in has already been partly consumed.
				throw e;
			}
		}

		/**
		 * Decode the given attribute of the given line.
		 * @param line The line to decode
		 * @param attribute The attribute to decode
		 * @return decoded lined
		 */
		private String decodeAttribute(String line, final String attribute)
		{
			// The line is returned unchanged when the attribute is missing, its value is empty, or
			// decoding yields null or no bytes.
			int index = getAttributeBeginIndex(line, attribute);
			if (index >= 0)
			{
				// The value runs up to the next double quote; without a closing quote the
				// substring call throws.
				final String attributeString = line.substring(index, line.indexOf("\"", index));
				if (attributeString.length() > 0)
				{
					final byte[] decoded = Base64.decode(attributeString);
					if (decoded != null)
					{
						if (decoded.length > 0)
						{
							try
							{
								String decodedString = new String(decoded, "UTF-8");
								decodedString = mXmlWriter.filterString(decodedString);
								// Both strings are quoted so that characters such as $ or \ are
								// taken literally. Only the first occurrence in the line is
								// replaced.
								line = line.replaceFirst(Pattern.quote(attributeString), Matcher.quoteReplacement(decodedString));
							}
							catch (UnsupportedEncodingException e)
							{
							}
						}
					}
				}
			}
			return line;
		}

		/**
		 * Gets the first index to be used for extracting the content of the given attribute in an xml string. 
		 * @param line xml string
		 * @param attribute attribute name
		 * @return index or -1 if no attribute found
		 */
		private int getAttributeBeginIndex(String line, final String attribute)
		{
			int index = line.indexOf(attribute);
			// Skips the attribute text plus the opening quote, e.g. for ' id="' the index lands on
			// the first value character.
			if (index >= 0)
				index += attribute.length() + 1;
			return index;
		}

		@Override
		public String convertFileName(String fileName)
		{
			// A name ending in TREE becomes "modelsearchtree.mst". Other names have every "#MBRW$"
			// swapped for ".modelsearchtree/" and gain ".mst", e.g. "#MBRW$A" becomes
			// ".modelsearchtree/A.mst".
			if (fileName.endsWith(MODEL_SEARCH_TREE_MAIN_FILE_SUFFIX))
				fileName = MODEL_SEARCH_TREE_MAIN_FILE_NAME;
			else
				fileName = fileName.replace(MODEL_SEARCH_TREE_FILE_PREFIX, MODEL_SEARCH_TREE_FILE_FOLDER);
			fileName += MODEL_SEARCH_TREE_FILE_EXTENSION;
			return fileName;
		}

		@Override
		public boolean matchesFile(String fileName)
		{
			if (fileName.startsWith(MODEL_SEARCH_TREE_FILE_PREFIX, 0))
				return true;

			return false;
		}
	}

	/** 
	 * Converts model TXT commands to model command(s).
	 */
	private class TxtModelFileConverter implements IConverter
	{
		/**
		 * Converts model TXT commands to model command(s).
		 * */
		@Override
		public InputStream convertFileContents(InputStream input) throws IOException
		{
			try
			{
				TxtCommandHandler	txtHandler = new TxtCommandHandler();
				
				BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				String line;
				StringBuilder stringFileContents = new StringBuilder();
				boolean txtModel = false;
				MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(txtHandler);
				// Output lines end with the system line separator, whatever the input used.
				final String crlf = Constants.getSystemLineSeparator(); 
				
				while ((line = br.readLine()) != null)
				{
					MTextCommand command = MTextCommand.getCommand(line);
					// A 107 line switches TXT mode on for the rest of the file; it is parsed but
					// not copied to the output. A 54 line is both parsed and copied.
					switch (command.getIdent())
					{
					case 107:  // TXT command start detected
						txtModel = true;
						parser.parseCommand(MTextCommand.TXT, line);
						break;
					case 54:
						parser.parseCommand(command, line);
						stringFileContents.append(line);
						stringFileContents.append(crlf);
						break;
					case 30:  // emits the lines converted so far inside a TXT model
						// In TXT mode the converted lines collected by the handler are written
						// before the 30 line itself; outside it the line is only copied.
						if (txtModel)
						{
							parser.parseCommand(command, line);
							List<String> convertedLines = txtHandler.getConvertedLines();
							for(String convertedLine : convertedLines)
							{
								stringFileContents.append(convertedLine);
								stringFileContents.append(crlf);
							}
						}
						stringFileContents.append(line);
						stringFileContents.append(crlf);
						break;
					default:
						stringFileContents.append(line);
						stringFileContents.append(crlf);
					}
				}
				return new ByteArrayInputStream(stringFileContents.toString().getBytes("UTF-8"));
			}
			catch (IOException e)
			{				
				CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
				throw e;
			}
		}

		/**
		 * Converts file name for model TXT commands. 
		 * */
		@Override
		public String convertFileName(String fileName)
		{
			// Names stay unchanged; only the contents are converted.
			return fileName;
		}

		/**
		 * Checks if model TXT modifications are required.
		 * */
		@Override
		public boolean matchesFile(String fileName)
		{
			// Matches any name that DocumentNameValidator.isModelName accepts.
			boolean isModelName = DocumentNameValidator.isModelName(fileName);
			if (isModelName)
				return true;
			return false;
		}
	}
}
