/*
 * Reads a resource's title, description and, for models, per-variable metadata into the
 * DocumentUpdateInfo passed as result. Documents and models are read line by line, and their
 * dot-commands go to a syntax parser whose SyntaxHandler keeps the first description and the first
 * model title and collects variable info by variable number. Data bindings are SAX-parsed into a
 * DataBindingDefinition. Part resources are SAX-parsed only up to the first element whose name
 * ends in "Part", and a private exception stops the parse there.
 */
package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.clientserver.updates.DocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.ModelVarUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DefaultDocumentDataBindingBuilder;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingHandler;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.VariableType;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.streamio.UTF8InputStreamReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResourceInfoLoader
{
	private static final String		LOCALIZED_TITLE_PREFIX		= "title-";

	private static final String		LOCALIZED_DESCRIPTION_PREFIX	= "description-";

	/**
	 * Every resource type casts result to DocumentUpdateInfo. When complete is false, document and
	 * model reading stops once the handler has seen both a description and a model command, so
	 * checks on later lines are not collected. A resource type not listed in the switch leaves
	 * result unchanged.
	 */
	public static void readResourceInfo(InputStream data, ResourceType resourceType, UpdateInfo result, boolean complete)
			throws UnsupportedEncodingException, IOException
	{
		DocumentUpdateInfo model = (DocumentUpdateInfo) result;
		switch (resourceType)
		{
		case DOCUMENT:
		case MODEL:
		{
			SyntaxHandler handler = new SyntaxHandler();
			MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
			BufferedReader content = new BufferedReader(new UTF8InputStreamReader(data, "UTF-8"));
			String line;
			while ((line = content.readLine()) != null)
			{
				// Only lines starting with a dot are commands, so text lines and unrecognized
				// commands never reach the parser.
				if (!line.startsWith("."))
				{
					continue;
				}
				MTextCommand cmd = MTextCommand.getCommand(line);
				if (MTextCommand.UNKNOWN.equals(cmd))
				{
					continue;
				}
				// A line whose parsing throws a runtime exception is dropped and reading
				// continues, so one malformed command does not lose the rest of the info.
				try
				{
					parser.parseCommand(cmd, line);
				}
				catch (RuntimeException e)
				{
					// ignore
				}
				if (!complete && handler.isBasicInfoProcessed())
				{
					break;
				}
			}
			if (resourceType == ResourceType.MODEL)
			{
				// The count is the value from the last max command, or 20 if none was read. The
				// iterator is already filtered to variables up to that count and sorted.
				Iterator<ModelVarUpdateInfo> it = handler.getVariableInfo();
				model.setVarCount(handler.getMaxVariable());
				while (it.hasNext())
				{
					model.addVarInfo(it.next());
				}
			}
			model.setDescription(handler.getDescription());
			model.setResourceTitle(handler.getTitle());
			break;
		}
		case DOCUMENT_DATA_BINDING:
			readDataBindingDescription(model, data);
			break;
		case TONIC_MODEL:
		case TONIC_TEMPLATE:
			readPartDescription(model, data);
			break;
		}

	}

	/**
	 * Extends SAXException so the part handler can throw it out of startElement. It is caught
	 * before the general SAXException handler, so an early stop is not reported as an error.
	 */
	@SuppressWarnings("serial")
	private static class StopParseException extends SAXException
	{
		StopParseException()
		{
		}
	}

	/**
	 * Parses the whole stream into a binding definition and copies its description and title.
	 * Parser setup and SAX errors are rethrown wrapped in IOException.
	 */
	private static void readDataBindingDescription(final DocumentUpdateInfo model, InputStream data) throws IOException
	{
		DataBindingDefinition binding;
		try
		{
			binding = loadDataBinding(data);
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}
		catch (SAXException e)
		{
			throw new IOException(e);
		}
		model.setDescription(binding.getDescription());
		model.setResourceTitle(binding.getTitle());
	}

	/**
	 * Copies description, title and localized variants from the first element whose local name
	 * ends in "Part", which need not be the root. If no such element exists, the whole stream is
	 * read and the model is left unchanged. A missing plain attribute sets null, because
	 * Attributes.getValue returns null for it.
	 */
	private static void readPartDescription(final DocumentUpdateInfo model, InputStream data) throws IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try
		{
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		}
		catch (SAXException | ParserConfigurationException e)
		{
			// we cannot enable this, we continue
		}
		try
		{
			SAXParser parser = DOMUtils.newSAXParser();
			DefaultHandler handler = new DefaultHandler()
			{
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					// first tag: if tag corresponds to descendant of MTextPart use first tag to get
					// description of part
					if (localName.endsWith("Part"))
					{
						model.setDescription(attributes.getValue("description"));
						model.setResourceTitle(attributes.getValue("title"));
						// containing localized descriptions and titles
						int cnt = attributes.getLength();
						HashSet<String> addedTitles = null;
						boolean foundDescription = false;
						// search for localized title or description
						for (int i = 0; i < cnt; i++)
						{
							String att = attributes.getQName(i);
							if (att.startsWith(LOCALIZED_TITLE_PREFIX))
							{
								String lng = att.substring(LOCALIZED_TITLE_PREFIX.length());
								String title = attributes.getValue(att);
								String dsc = attributes.getValue(LOCALIZED_DESCRIPTION_PREFIX + lng);
								model.addLocalizedTitles(lng, title, dsc);
								if (addedTitles == null)
								{
									addedTitles = new HashSet<String>();
								}
								addedTitles.add(lng);
							}
							else
							{
								foundDescription |= att.startsWith(LOCALIZED_DESCRIPTION_PREFIX);
							}
						}
						// handle localized descriptions that have no localized title
						if (foundDescription)
						{
							for (int i = 0; i < cnt; i++)
							{
								String att = attributes.getQName(i);
								if (att.startsWith(LOCALIZED_DESCRIPTION_PREFIX))
								{
									String lng = att.substring(LOCALIZED_DESCRIPTION_PREFIX.length());
									if (addedTitles == null || !addedTitles.contains(lng))
									{
										String dsc = attributes.getValue(LOCALIZED_DESCRIPTION_PREFIX + lng);
										model.addLocalizedTitles(lng, null, dsc);
									}
								}
							}
						}
						// Thrown right after the first matching element, so later Part elements
						// are never examined.
						throw new ResourceInfoLoader.StopParseException();
					}
				}
			};
			parser.parse(data, handler);
		}
		catch (StopParseException e)
		{
			// stop signal if we found first tag
		}
		catch (SAXException | ParserConfigurationException e)
		{
			throw new IOException("Error searching template title and description in " + model.getZipName(), e);
		}
	}

	/**
	 * Secure processing is requested where the factory supports it, and parsing proceeds without
	 * it otherwise. The builder is filled by the handler during the parse, so its result is read
	 * only after parse returns.
	 */
	private static DataBindingDefinition loadDataBinding(InputStream in) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try
		{
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		}
		catch (ParserConfigurationException | SAXException e)
		{
		}
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		DefaultDocumentDataBindingBuilder builder = new DefaultDocumentDataBindingBuilder();
		DocumentDataBindingHandler handler = new DocumentDataBindingHandler(builder);
		parser.parse(in, handler);
		return builder.getResult();
	}

	/**
	 * mBasicCommands starts with DSC and MODEL, and each is removed when first handled. This keeps
	 * only the first description and the first model title, and makes isBasicInfoProcessed true
	 * once both were seen. Check commands on numeric variable names build one ModelVarUpdateInfo
	 * per number, and non-numeric names are ignored.
	 */
	static class SyntaxHandler extends AbstractMTextDocumentSyntaxHandler
	{
		private final HashSet<MTextCommand>								mBasicCommands				= new HashSet<MTextCommand>();
		private String													mTitle;
		private String													mDescription;
		private VariableName											mMaxVariable;
		private final HashMap<Integer, ModelVarUpdateInfo>	mVariableInfo				= new HashMap<Integer, ModelVarUpdateInfo>();

		public SyntaxHandler()
		{
			mBasicCommands.add(MTextCommand.DSC);
			mBasicCommands.add(MTextCommand.MODEL);
		}

		/**
		 * Creates and stores an entry named with the number on first use, so repeated checks on
		 * one variable update the same object.
		 */
		private ModelVarUpdateInfo getVariableInfo(int variable)
		{
			Integer key = variable;
			ModelVarUpdateInfo result = mVariableInfo.get(key);
			if (result == null)
			{
				result = new ModelVarUpdateInfo();
				result.setName(variable);
				mVariableInfo.put(key, result);
			}
			return result;
		}

		/**
		 * Lines are parsed as written, with no variable substitution.
		 */
		@Override
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
		{
			return line;
		}

		@Override
		public NotImplementedException notImplemented(MTextCommand command, String method)
		{
			return null;
		}

		@Override
		public void handleDescription(String description) throws MTextFormatException
		{
			if (mBasicCommands.contains(MTextCommand.DSC))
			{
				mDescription = description;
				mBasicCommands.remove(MTextCommand.DSC);
			}
		}

		@Override
		public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title, boolean staticModel)
		{
			if (mBasicCommands.contains(MTextCommand.MODEL))
			{
				mTitle = title;
				mBasicCommands.remove(MTextCommand.MODEL);
			}
		}

		@Override
		public void handleMax(VariableName max) throws MTextFormatException
		{
			mMaxVariable = max;
		}

		/**
		 * Idents map as follows: 3 marks the variable mandatory; 4 and 13 set Date, 5 EDate, 6
		 * Integer, 7 Float, 9 PrinterName and 10 Time. Any other ident still creates the entry but
		 * sets nothing. Type setters overwrite, so the last typing check wins, including checks
		 * from the date-format and value-list handlers.
		 */
		@Override
		public void handleChk(VariableName variable, ModelErrorType checkType) throws MTextFormatException
		{
			if (variable.isNumericName())
			{
				ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());
				// check type idents that define the variable type or mandatory flag
				switch (checkType.getIdent())
				{
				case 3:
					info.setMandatory(Boolean.TRUE);
					break;
				case 4:
					info.setType(VariableType.Date.name());
					break;
				case 5:
					info.setType(VariableType.EDate.name());
					break;
				case 6:
					info.setType(VariableType.Integer.name());
					break;
				case 7:
					info.setType(VariableType.Float.name());
					break;
				case 9:
					info.setType(VariableType.PrinterName.name());
					break;
				case 10:
					info.setType(VariableType.Time.name());
					break;
				case 13:
					info.setType(VariableType.Date.name());
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void handleChkDateFormat(VariableName variable, String format) throws MTextFormatException
		{
			if (variable.isNumericName())
			{
				ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());
				info.setType(VariableType.Date.name());
			}
		}

		@Override
		public void handleChkValues(VariableName variable, String[] values) throws MTextFormatException
		{
			if (variable.isNumericName())
			{
				ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());
				// A value list makes the variable an Enumeration and passes each value, in order,
				// to addAllowed.
				info.setType(VariableType.Enumeration.name());
				for (int j = 0; j < values.length; j++)
				{
					info.addAllowed(values[j]);
				}
			}
		}

		@Override
		public void handleChkLength(VariableName variable, int maxLen)
		{
			if (variable.isNumericName())
			{
				ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());
				info.setMaxLength(maxLen);
			}
		}

		@Override
		public void handleDscVarDsc(VariableName variable, String value) throws MTextFormatException
		{
			if (variable.isNumericName())
			{
				ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());
				info.setComment(value);
			}
		}

		@Override
		public void handleAstractSet(MTextCommand command, VariableName targetVariable, String expression) throws MTextFormatException
		{
			// Only SET commands whose expression starts with "*" count. The expression is read as
			// a variable name, and if it is numeric, that variable records the target's MText form
			// as its global name.
			if (MTextCommand.SET.equals(command) && expression.startsWith("*"))
			{
				VariableName localVariable = VariableName.newVariableName(expression, null);
				if (localVariable.isNumericName())
				{
					ModelVarUpdateInfo info = getVariableInfo(localVariable.getNumericName());
					info.setGlobalVarName(targetVariable.toMTextString());
				}
			}
		}

		/**
		 * Builds a new list on each call and drops entries numbered above getMaxVariable. For
		 * example, with no max command a check on variable 25 is collected but not returned. The
		 * remaining entries are sorted by ascending number.
		 */
		public Iterator<ModelVarUpdateInfo> getVariableInfo()
		{
			ArrayList<ModelVarUpdateInfo> result = new ArrayList<ModelVarUpdateInfo>();
			int max = getMaxVariable();
			for (ModelVarUpdateInfo info : mVariableInfo.values())
			{
				if (info.getName() <= max)
				{
					result.add(info);
				}
			}
			Collections.sort(result, new Comparator<ModelVarUpdateInfo>()
			{
				@Override
				public int compare(ModelVarUpdateInfo o1, ModelVarUpdateInfo o2)
				{
					return o1.getName() - o2.getName();
				}
			});
			return result.iterator();
		}

		/**
		 * Falls back to 20 when no max command was handled.
		 */
		public int getMaxVariable()
		{
			return mMaxVariable == null ? 20 : mMaxVariable.getNumericName();
		}

		public String getDescription()
		{
			return mDescription;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public boolean isBasicInfoProcessed()
		{
			return mBasicCommands.isEmpty();
		}
	}

}
