package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Indexes references in MText sources line by line. "#" lines name a model, and "." lines are
 * commands passed to the syntax parser, whose callbacks report references.
 */
public abstract class AbstractModelDependenciesHandler extends AbstractLineSourceHandler implements SourceParserHandler {
	private MTextDocumentSyntaxParser mSyntaxParser;
	/**
	 * Position of the line being handled. It is set in handleLine before parsing because the
	 * syntax callbacks receive no position of their own.
	 */
	private String mCurrentLine;
	private int mCurrentLineNumber;
	private int mCurrentLineOffset;
	private int mCurrentLineLength;
	private boolean mModelPreview;
	/**
	 * Fragments from the last fragment command. This list object is attached to every reference
	 * added afterwards, and it starts empty.
	 */
	private ArrayList<String> mFragments;
	
	/**
	 * Create instance of model dependencies parser.
	 */
	public AbstractModelDependenciesHandler() {
		mFragments = new ArrayList<String>();		
		mSyntaxParser = new MTextDocumentSyntaxParser(createSyntaxHandler());
	}
	
	/**
	 * Create handler collecting resource references from MText commands.
	 * @return syntax handler instance
	 */
	private MTextDocumentSyntaxHandler createSyntaxHandler() {
		return new AbstractMTextDocumentSyntaxHandler() {
			
			@Override
			public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
				// Variables are left unresolved, so references are indexed as written.
				return line;
			}

			@Override
			public NotImplementedException notImplemented(MTextCommand command, String method) {
				return null;
			}
			
			@Override	
			public void handleTopModel(String modelName)
					throws MTextFormatException {
				// Model commands report the offset and length of the whole current line, not of
				// the name within it.
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.MODEL, modelName, mCurrentLine);				
			}
			
			@Override
			public void handleBotModel(final String modelName) throws MTextFormatException {
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.MODEL, modelName, mCurrentLine);				
			}
			
		
			@Override
			public void handleBsm(
					String modelName, 
					boolean bottom, 
					boolean noMetadataUpdate,
					String streamParam, 
					String onOffParam)
					throws MTextFormatException {
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.MODEL, modelName, mCurrentLine);				
			}
			
			@Override
			public void handleNew(String modelName, boolean clear,
					boolean noMetadataupdate, CommandNewInsertPositionOption insertOption)
			        throws MTextFormatException {
			    addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.MODEL, modelName, mCurrentLine);				
			}

			
			@Override
			public void handleAli(final String originalModel, final String replacementModel) throws MTextFormatException {
				// Only the replacement model is indexed. The original model name is not recorded.
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.MODEL, replacementModel, mCurrentLine);				
			}
			
			@Override
			public void handleUses(String modelResourceName, String modelPath, VariableName provider, UsesInstance kind, List<WithAlias> withAliases) {
				addUses(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, modelResourceName, modelPath, provider, kind, mCurrentLine);
			}
			
			@Override
			public void handleGrfFile(String fileName, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.IMAGE, fileName, mCurrentLine);				
			}

			@Override
			public void handleImage(String uri, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.IMAGE, uri, mCurrentLine);				
			}
			
			
			@Override
			public void handleImgBackground(final String filename,
					final ImagePosition imagePosition)
					throws MTextFormatException {
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.IMAGE, filename, mCurrentLine);				
			}

            @Override
            public void handleImgImage(
                    DialogUnitValue lin,
                    DialogUnitValue col,
                    DialogUnitValue width,
                    DialogUnitValue height,
                    String fileName,
                    ImagePosition position,
                    String fieldType)
                    throws MTextFormatException {
                addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.IMAGE, fileName, mCurrentLine);             
            }
            
			@Override
			public void handleInsertionPointStart(String definition, String originalLine) {
		    	addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.INSERTION_POINT_RULES, definition, mCurrentLine);
			}

			@Override
			public void handleWatermark(
					final String model, 
					final int top,
					final int left, 
					final WatermarkLayerType layer)
					throws MTextFormatException {
				addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.MODEL, model, mCurrentLine);				
			}
			
			@Override
			public void handleSection(final PropertyValues props) {
				handleSectionProperties(props);				
			}
			
			@Override
			public void handleFragment(ArrayList<String> fragments) throws MTextFormatException {
				// Replaces the list rather than adding to it, so the new list applies to all
				// following references.
				mFragments = fragments;
			}
			
			// Watermark, header and footer models become MODEL references. Null or empty names are
			// skipped.
			private void handleSectionProperties(final PropertyValues props) {
				Watermark watermark = (Watermark)props.getValue(DocumentSectionProperty.WATERMARK);
				if(watermark != null) {				
					addModelReference(watermark.getModelName());				
				}
				PageHeader header = (PageHeader)props.getValue(DocumentSectionProperty.HEADER);
				if(header != null) {				
					addModelReference(header.getModelName());				
				}
				PageFooter footer = (PageFooter)props.getValue(DocumentSectionProperty.FOOTER);
				if(footer != null) {				
					addModelReference(footer.getModelName());				
				}
			}
			
			public void handleLayout(final String layoutName, final String parentLayout, final PropertyValues layoutProperties) {
				handleSectionProperties(layoutProperties);				
			}
			
			@Override 
			public void handleInc(String documentName, Boolean resolve) throws MTextFormatException {
				if((documentName != null) && (documentName.length() > 0)) {
					// The resource type follows the file name of the included document.
					addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.fromFilename(documentName), documentName, mCurrentLine);				
				}
			}
			
			@Override
			public void handleDscText(boolean begin) {
				// Both the start and the end of DSC text set the flag. handleLine then ignores
				// every further line until prepare resets it.
				mModelPreview = true;
			}
			
			@Override
			public void handleFormField(FormFieldControlType type, Map<FormFieldProperty, Object> properties) {
				handleFormFieldProperties(properties);
			}
			
			@Override
			public void handleForm(Map<FormFieldProperty, Object> properties) {
				handleFormFieldProperties(properties);
			}
			
			/**
			 * Handle all ON... events of form field as model references.
			 * 
			 * @param properties form field properties
			 */
			private void handleFormFieldProperties(Map<FormFieldProperty, Object> properties) {
				if(properties == null)
					return;
				for(FormFieldProperty prop : properties.keySet()) {
					// Only properties whose names start with "ON" and whose values are strings are
					// indexed, as GENERIC references.
					if(prop.toString().startsWith("ON")) {
				       final Object value = properties.get(prop); 
				       if(value instanceof String) {
				    	   addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.GENERIC, (String)value, mCurrentLine);		
				       }
					}
				}
			}
	   };
	}
	
	@Override
	public void handleLine(final String line, final int lineNumber, final int lineOffset, final int lineLength) {
		// skip the rest of the model once a model preview has started
		if(mModelPreview) {
			return;
		}
		mCurrentLineNumber = lineNumber;
		mCurrentLineOffset = lineOffset;
		mCurrentLineLength = lineLength;
		mCurrentLine = line;
		// Leading whitespace is allowed before "#" or ".".
		String l = line.trim();
		if(l.startsWith("#")) {
			// A model line names the text up to the first ';', including the '#'. "  #Main;x"
			// gives "#Main", with the trimmed line as the original.
			int index = l.indexOf(";");
			index = (index != -1) ? index : l.length();
			String modelName = l.substring(0, index);
			addModelReference(lineNumber, lineOffset, lineLength, ResourceType.MODEL, modelName, l);
		} else if(l.startsWith(".")) {
			final MTextCommand cmd = MTextCommand.getCommand(l);
			// only commands that may reference other resources are parsed
			switch(cmd.getIdent()) {
				case 4:
				case 8:
				case 10:
				case 39:
				case 44:
				case 45:
				case 61:
				case 106:
				case 134:
				case 137:
				case 139:
				case 142:
				case 144:
				case 149:
				case 153:
				case 154:
				case 158:
					try {
						mSyntaxParser.parseCommand(cmd, l);
					}catch(MTextFormatException ex) {
						// ignore, can't derive model references from invalid command syntax
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Start processing of file.
	 */
	@Override
	public void prepare(final IFile source) throws CoreException {
		// The preview flag and the fragment list are reset per file.
		mModelPreview = false;
		mFragments = new ArrayList<String>();
	}
	
	/**
	 * Return true if source file is a MText source.
	 */
	@Override
	public boolean canHandle(final IFile source, final MTextCompiler.ChangeType changeType) {
		return (DataDictionary.getDefault().isMTextSource(source));
	}

    /**
     * Add reference to other model or resource to the model's dependency index.
     * @param lineNumber line number of resource reference
     * @param lineOffset starting position of reference in current line   
     * @param lineLength length of line with reference
     * @param resourceType typ of resource
     * @param modelName name of resource
     * @param originalLine original line    
     * @param fragments 
     */
    public abstract void addModelReference(final int lineNumber,
			final int lineOffset, final int lineLength, 
			final ResourceType resourceType, final String modelName, 
			final String originalLine, ArrayList<String> fragments);
    
	/**
     * Add mtx:Use resource to model's dependency index.
     * @param lineNumber line number of resource reference
     * @param lineOffset starting position of reference in current line
     * @param lineLength length of line with reference
     * @param modelResourceName name of resource
     * @param modelPath    path of using model (if any), or null
	 * @param provider 
	 * @param kind
     * @param originalLine original line    
     */
    protected abstract void addUses(final int lineNumber,
			final int lineOffset, final int lineLength, 
			String modelResourceName, final String modelPath,
			final VariableName provider, final UsesInstance kind, 
			final String originalLine);    

    /**
     * Check whether resource typ references default models.
     * @param type resource type
     * @return true if resources includes resolved default model references
     */
    protected boolean referencesDefaultModels(final WorkbenchResourceType type) {
		// Documents, document containers and templates. All other types return false.
		return WorkbenchResourceType.DOCUMENT.equals(type) || WorkbenchResourceType.DOCUMENT_CONTAINER.equals(type) || WorkbenchResourceType.TEMPLATE.equals(type);
	}
	
    /**
     * Convenience method for adding model reference to dependency index.
     * @param modelName
     */
    private void addModelReference(final String modelName) {
		// Uses the current line position, so it only applies while a syntax callback is running.
		if((modelName != null) && (modelName.length() > 0)) {
			addModelReference(mCurrentLineNumber, mCurrentLineOffset, mCurrentLineLength, ResourceType.MODEL, modelName, mCurrentLine);
		}
    }

	/**
	 * Add generic resource reference to model's dependency index.
	 * @param lineNumber line number 
	 * @param lineOffset line offset
	 * @param lineLength line length
	 * @param originalLine line
	 */
	public void addModelReference(final int lineNumber, final int lineOffset, final int lineLength, 
			final ResourceType resourceType, final String relativeRef, final String originalLine) {
		addModelReference(lineNumber, lineOffset, lineLength, resourceType, relativeRef, originalLine, mFragments);
	}
	
	/**
	 * Convert fragments ArrayList to String array.
	 * 
	 * @return array representation of fragments list, or null if the list is null
	 */
	protected String[] fragmentListToArray(List<String> fragments) {
		// An empty list gives an empty array.
		return fragments == null ? null : fragments.toArray(new String[fragments.size()]);
	}
}
