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

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ResourceInfoLoader is responsible for reading resource information (model variables, description)
 * from various file types
 */
public class ResourceInfoLoader {

  /** The prefix for localized title meta data */
  private static final String LOCALIZED_TITLE_PREFIX = "title-";

  /** The prefix for localized description meta data */
  private static final String LOCALIZED_DESCRIPTION_PREFIX = "description-";

  /**
   * Parses the given stream as a file of resource type <code>resourceType</code> and stores
   * the variable and template description data in <code>result</code>
   *
   * @param data The data to parse
   * @param resourceType The resource type describing the data sent by <code>data</code>
   * @param result The instance to store parsed data
   * @param completeParsing Flag indicating, if parsing the complete resource is requested (e.g. to read the variable
   *          names) or if it is sufficient to read only the basic information (type, description, title).
   *
   * @throws IOException when reading from the InputStream failed.
   */
  public static void readResourceInfo(InputStream data, ResourceType resourceType, UpdateInfo result, boolean completeParsing)
      throws UnsupportedEncodingException, IOException {
    // The cast applies to every resource type, so result must always be a DocumentUpdateInfo.
    DocumentUpdateInfo model = (DocumentUpdateInfo)result;

    // Resource types not listed below leave result untouched.
    switch (resourceType) {
      case DOCUMENT :
      case MODEL : {
        SyntaxHandler handler = new SyntaxHandler();
        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
        // The stream is read but not closed here; closing stays with the caller.
        BufferedReader content = new BufferedReader(new UTF8InputStreamReader(data, "UTF-8"));
        String line;

        while ((line = content.readLine()) != null) {
          // Only lines starting with a dot are commands; text lines are skipped.
          if (!line.startsWith(".")) continue;

          MTextCommand cmd = MTextCommand.getCommand(line);

          if (MTextCommand.UNKNOWN.equals(cmd)) continue;
          // Runtime errors from one malformed command are swallowed so the rest of the file is
          // still scanned.
          try {
            parser.parseCommand(cmd, line);
          } catch(RuntimeException ignore) {/* ignore, maybe syntax error */}

          // Without completeParsing the scan stops once both .DSC and .MODEL have been seen, so
          // variable information from later lines is not collected.
          if (!completeParsing && handler.isBasicInfoProcessed()) {
            break;  // break processing of remaining commands, the basic info is gathered
          }
        }

        // Only models report variables; documents get just description and title.
        if (resourceType == ResourceType.MODEL) {
          Iterator<ModelVarUpdateInfo> it = handler.getVariableInfo();

          // The maximum from .MAX, or 20 when the file declares none.
          model.setVarCount(handler.getMaxVariable());

          while (it.hasNext()) model.addVarInfo((it.next()));
        }

        // Either value is null when the matching command never appeared in the scanned part.
        model.setDescription(handler.getDescription());
        model.setResourceTitle(handler.getTitle());
        break;
      }
      case DOCUMENT_DATA_BINDING :  // require document description and title to be read
        readDataBindingDescription(model, data);
        break;
      case TONIC_TEMPLATE :         // require part (= template structure) description and title to be read
      case TONIC_MODEL :
        readPartDescription(model, data);
        break;
    }
  }

  /**
   * Read and assign the description and the title of a given DocumentDataBinding.
   *
   * @param model The receiver for document model values
   * @param data The data to read the meta data from
   *
   * @throws IOException when reading failed
   */
  private static void readDataBindingDescription(DocumentUpdateInfo model, InputStream data) throws IOException {
    DataBindingDefinition binding;

    // Parser errors are wrapped so callers only have to handle IOException.
    try { // read in the full binding definition
      binding = loadDataBinding(data);
    } catch (ParserConfigurationException pce) {
      throw new IOException(pce);
    } catch (SAXException se) {
      throw new IOException(se);
    }

    model.setDescription(binding.getDescription());
    model.setResourceTitle(binding.getTitle());
  }

  /**
   * Read and assign the description and the title of a given Tonic part (= template, model).
   *
   * @param model The receiver for document model values
   * @param data The data to read the meta data from
   *
   * @throws IOException when reading failed
   */
  private static void readPartDescription(final DocumentUpdateInfo model, InputStream data)
      throws IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();

    factory.setNamespaceAware(true);

    try { // check for XML code injection
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (SAXException | ParserConfigurationException se) {/* ignore if not possible */}

    try {
      SAXParser parser = DOMUtils.newSAXParser();
      DefaultHandler handler = new DefaultHandler() {

        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

          // Only the first element whose local name ends with "Part" is read; parsing stops right
          // after it.
          if (localName.endsWith("Part")) {
            /* we assume the Part element to be the main metadata element, there is only one */

            // basic info ==> default language without postfix associated

            model.setDescription(attributes.getValue("description"));
            // Unprefixed attributes hold the default language, and a missing attribute gives null.
            model.setResourceTitle(attributes.getValue("title"));

            int cnt = attributes.getLength();
            HashSet<String> addedTitles = null;
            boolean foundDescription = false;

            // First pass: each "title-xx" attribute registers language xx with its title and the
            // matching "description-xx", or null if that is absent. Example: title-en and
            // description-en give ("en", title, description).
            for (int i = 0; i < cnt; i++) {
              String att = attributes.getQName(i);

              if (att.startsWith(LOCALIZED_TITLE_PREFIX)) { // localized title => add to model
                String lng = att.substring(LOCALIZED_TITLE_PREFIX.length());
                String title = attributes.getValue(att);
                String dsc = attributes.getValue(LOCALIZED_DESCRIPTION_PREFIX + lng);

                model.addLocalizedTitles(lng, title, dsc);
                if (addedTitles == null) {
                  addedTitles = new HashSet<>();
                }
                addedTitles.add(lng);
              } else {
                // The unprefixed "description" does not match here, since the prefix includes the
                // hyphen.
                foundDescription |= att.startsWith(LOCALIZED_DESCRIPTION_PREFIX);
              }
            }

            // Second pass, only when a localized description exists: languages with a description
            // but no title are added with a null title. For example, description-fr alone gives
            // ("fr", null, description).
            if (foundDescription) {   // also process description attributes without title
              for (int i = 0; i < cnt; i++) {
                String att = attributes.getQName(i);

                if (att.startsWith(LOCALIZED_DESCRIPTION_PREFIX)) { // localized description without title => add to model
                  String lng = att.substring(LOCALIZED_DESCRIPTION_PREFIX.length());
                  if ((addedTitles == null) || (!addedTitles.contains(lng))) {
                    String dsc = attributes.getValue(LOCALIZED_DESCRIPTION_PREFIX + lng);

                    model.addLocalizedTitles(lng, null, dsc);
                  }
                }
              }
            }

            // Throwing is the only way to end the SAX parse early; it is caught below and not
            // treated as an error.
            throw new StopParseException();
          }
        }
      };

      // If no Part element occurs, the whole document is parsed and the model keeps its prior
      // values. The StopParseException catch must stay ahead of the general SAXException catch, as
      // it is a subclass.
      parser.parse(data, handler);
    } catch (StopParseException ignore) { /* thrown when description has been found */
    } catch (SAXException | ParserConfigurationException e) {
      // Genuine parse failures include the model's zip name in the message.
      throw new IOException("Error searching template title and description in " + model.getZipName(), e);
    }
  }

  /**
   * Internal helper class used to abort the parsing process using the SAXParser after the Part element has been found.
   * We have no simpler possibilities to abort the process.
   */
  private static class StopParseException extends SAXException {
    /**
     * Create new parse exception to abort the parse process (not an error)
     */
    StopParseException() {
    }
  }

  /**
   * Loads an DocumentDataBindingDefinition from given stream.
   *
   * @param in The InputStream to read the data from
   *
   * @throws SAXException when reading XML trough SAX failed
   * @return the created object
   */
  private static DataBindingDefinition loadDataBinding(InputStream in)
      throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();

    // Each feature is set independently; one the factory rejects is skipped without failing the
    // load.
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (ParserConfigurationException | SAXException ignore) {/* ignore if not supported */}

    // Turning off external entities and external DTD loading keeps the parser from fetching
    // outside content.
    try { // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXException ignore) {/* ignore if not supported */}

    factory.setNamespaceAware(true);

    // Features must be set before this point, since they apply to parsers created afterwards.
    SAXParser parser = factory.newSAXParser();
    DefaultDocumentDataBindingBuilder builder = new DefaultDocumentDataBindingBuilder();
    DocumentDataBindingHandler handler = new DocumentDataBindingHandler(builder);

    parser.parse(in, handler);

    // The handler fills the builder during parsing, so the result is complete only after parse
    // returns.
    return builder.getResult();
  }

  /**
   * Helper class to parse the variable definitions and the description of
   * an mtext file formatted sourcecode to update the server side copy of the resources
   */
  private static class SyntaxHandler extends AbstractMTextDocumentSyntaxHandler {

    /** The set of commands that have to be processed to retrieve the basis information of the resource */
    private final HashSet<MTextCommand> mBasicCommands = new HashSet<MTextCommand>();

    /** The title as assigned in a model definition */
    private String mTitle;

    /** The file description (.dsc) */
    private String mDescription;

    /** The maximum variable in a document */
    private VariableName mMaxVariable;

    /** The variable information as read from the model or document sourcecode */
    private final HashMap<Integer, ModelVarUpdateInfo> mVariableInfo = new HashMap<Integer, ModelVarUpdateInfo>();

    /**
     * Create a new instance for parsing a MTextDocument resource.
     */
    public SyntaxHandler() {
      // Basic info is complete once each of these commands has been handled once, which
      // isBasicInfoProcessed detects as an empty set.
      mBasicCommands.add(MTextCommand.DSC);
      mBasicCommands.add(MTextCommand.MODEL);
    }

    /**
     * Retrieve the variable update information object for a specific model variable.
     *
     * @param variable The variable name to retrieve the update information for
     * @return The object to store variable information (creates new instance if not available)
     */
    private ModelVarUpdateInfo getVariableInfo(int variable) {
      // Entries are created lazily on first access, keyed by the variable number.
      Integer key = variable;
      ModelVarUpdateInfo result = mVariableInfo.get(key);

      if (result == null) { /* create the object on first access */
        result = new ModelVarUpdateInfo();
        result.setName(variable);
        mVariableInfo.put(key, result);
      }

      return result;
    }

    @Override
    public String resolveVariables(MTextCommand command, String code) throws MTextFormatException {
      return code; // we need no variable resolving, keep variable names as they are
    }

    @Override
    public NotImplementedException notImplemented(MTextCommand command, String method) {
      return null; // unhandled commands are silently ignored
    }

    @Override
    public void handleDescription(String description) throws MTextFormatException {
      // Only the first description counts; later .DSC commands leave it unchanged.
      if (mBasicCommands.contains(MTextCommand.DSC)) {
        mDescription = description;
        mBasicCommands.remove(MTextCommand.DSC);
      }
    }

    @Override
    public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title, boolean isTemplate) {
      if (mBasicCommands.contains(MTextCommand.MODEL)) {
        // Likewise only the first .MODEL title is kept.
        mTitle = title;
        mBasicCommands.remove(MTextCommand.MODEL);
      }
    }

    @Override
    public void handleMax(VariableName max) throws MTextFormatException {
      mMaxVariable = max; // set max unconditionally, the last maximum wins
    }

    @Override
    public void handleChk(VariableName variable, ModelErrorType checkType) throws MTextFormatException {
        // Only numbered variables are recorded. Checks not listed leave the entry unchanged, a
        // later type-setting check overwrites an earlier one, and idents 4 and 13 both map to
        // Date. Mandatory is set independently of the type.
        if (variable.isNumericName()) { // local variable definition

          ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());

          switch (checkType.getIdent()) {
            case 3 :
              info.setMandatory(Boolean.TRUE);
              break;
            case 4 :
              info.setType(VariableType.Date.name());
              break;
            case 5 :
              info.setType(VariableType.EDate.name());
              break;
            case 6 :
              info.setType(VariableType.Integer.name());
              break;
            case 7 :
              info.setType(VariableType.Float.name());
              break;
            case 9 :
              info.setType(VariableType.PrinterName.name());
              break;
            case 10 :
              info.setType(VariableType.Time.name());
              break;
            case 13 :
              info.setType(VariableType.Date.name());
              break;
          }
        }
      }

      @Override
      public void handleChkDateFormat(VariableName variable, String format) throws MTextFormatException {
        if (variable.isNumericName()) { // local variable definition
          ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());

          // A date format always forces the Date type, overriding any earlier type.
          info.setType(VariableType.Date.name());
        }
      }

      @Override
      public void handleChkValues(VariableName variable, String[] values) throws MTextFormatException {
        if (variable.isNumericName()) { // local variable definition
          ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());

          // Each value goes to addAllowed in the given order; an empty array only sets the type.
          info.setType(VariableType.Enumeration.name());

          for (int j = 0; j < values.length; j++) {
            info.addAllowed(values[j]);
          }
        }
      }


    @Override
    public void handleChkLength(VariableName variable, int maxLen) {
      if (variable.isNumericName()) { // local variable definition
        ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());

        info.setMaxLength(maxLen);
      }
    }

    @Override
    public void handleDscVarDsc(VariableName variable, String value) throws MTextFormatException {
        if (variable.isNumericName()) { // local variable definition
          ModelVarUpdateInfo info = getVariableInfo(variable.getNumericName());

          info.setComment(value);
        }
    }

    @Override
    public void handleAstractSet(MTextCommand command, VariableName targetVariable, String expression)
        throws MTextFormatException {
      // Only a .SET whose expression starts with "*" links a numbered local variable to the
      // target's global name.
      if (MTextCommand.SET.equals(command) && expression.startsWith("*") /* abstract variable */) {
        VariableName localVariable = VariableName.newVariableName(expression, null);

        if (localVariable.isNumericName()) { // local variable definition
          ModelVarUpdateInfo info = getVariableInfo(localVariable.getNumericName());

          info.setGlobalVarName(targetVariable.toMTextString());
        }
      }
    }

    /**
     * Retrieve the list of model variable definitions parsed by this command handler.
     *
     * @return List of model variable definitions.
     */
    public Iterator<ModelVarUpdateInfo> getVariableInfo() {
      ArrayList<ModelVarUpdateInfo> result = new ArrayList<ModelVarUpdateInfo>();
      int max = getMaxVariable();

      for (ModelVarUpdateInfo info : mVariableInfo.values()) {
        // Variables above the declared maximum are dropped, e.g. variable 25 when no .MAX was
        // given (limit 20).
        if (info.getName() <= max) {  // only keep variables within the declared maximum
          result.add(info);
        }
      }

      // Sorted ascending by variable number, since HashMap iteration order is unspecified.
      Collections.sort(result, new Comparator<ModelVarUpdateInfo>() {
        public int compare(ModelVarUpdateInfo o1, ModelVarUpdateInfo o2) {
          return o1.getName() - o2.getName();
        }
      });

      return result.iterator();
    }

    /**
     * Retrieve the maximum model variable as declared in the file or its default value (20).
     * @return The maximum model variable possible
     */
    public int getMaxVariable() {
      // 20 applies when no .MAX command was handled.
      return mMaxVariable == null ? 20 : mMaxVariable.getNumericName();
    }

    /**
     * Retrieve the description of the file
     * @return The description if defined in the file, null otherwise
     */
    public String getDescription() {
      return mDescription;
    }

    /**
     * Retrieve the title of the model/template assigned in .MODEL
     * @return The template title if defined in the file, null otherwise
     */
    public String getTitle() {
      return mTitle;
    }

    /**
     * Check if all basic information has been read from the file.
     * @return true if all basic information has been read from the file, false otherwise
     */
    public boolean isBasicInfoProcessed() {
      return mBasicCommands.isEmpty();
    }
  }
}
