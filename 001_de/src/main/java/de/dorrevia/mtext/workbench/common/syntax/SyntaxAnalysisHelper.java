package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelLoader;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.DataProviderProposal;
import de.dorrevia.mtext.workbench.common.editor.ScriptDataProviderProposal;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Gathers editor proposals (variables, data providers, styles, layouts, notes, labels, fragments)
 * by walking MText syntax trees, following .MCALL models where the caller passes a map of visited
 * models. Each instance registers its own workspace listener when constructed.
 */
public class SyntaxAnalysisHelper {

	private final IResourceProvider mResourceProvider;
	private MTextSyntaxTreeFactory mSyntaxFactory;
	private final CommonResourceChangeListener mResourceChangeListener;
	private ArrayList<VariableProposal> mSystemFields;
	private ArrayList<VariableProposal> mChangeableSystemFields;
	private IFile mTestMetadataSource;

	public SyntaxAnalysisHelper(IResourceProvider resourceProvider) {
		this.mResourceProvider = resourceProvider;
		this.mResourceChangeListener = createResourceChangeListener();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceChangeListener);
	}

	private CommonResourceChangeListener createResourceChangeListener() {
		return new CommonResourceChangeListener() {
			@Override
			protected void resourceChanged(DocumentName resourceName) {
				// The factory is created lazily; until it exists there is no model cache, so
				// resource changes are ignored.
				if (mSyntaxFactory != null) {
					mSyntaxFactory.dropFromModelCache(resourceName);
				}

			}
		};
	}

	/**
	 * Definiert die Systemfelder, die der MText-Compiler zur Ver\u00FCgung
	 * stellt.
	 */
	public List<VariableProposal> getSystemFields() {
		// Built on the first call and cached. Every caller gets the same mutable list, so changes
		// made by one caller are seen by later callers.
		if (mSystemFields == null) {
			mSystemFields = new ArrayList<VariableProposal>();
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-DOCUMENT", ""),
					Messages.getString("SyntaxAnalysisHelper.DOCUMENT_NAME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-FOLDER", ""),
					Messages.getString("SyntaxAnalysisHelper.FOLDER_NAME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-USERNAME", ""),
					Messages.getString("SyntaxAnalysisHelper.USER_NAME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-LOGINNAME", ""),
					Messages.getString("SyntaxAnalysisHelper.LOGIN_NAME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-SDATE", ""),
					Messages.getString("SyntaxAnalysisHelper.SYSTEM_DATE")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-TIME", ""),
					Messages.getString("SyntaxAnalysisHelper.SYSTEM_TIME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-TIMEX", ""),
					Messages.getString("SyntaxAnalysisHelper.SYSTEM_TIME_EXACT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-PRINTER", ""),
					Messages.getString("SyntaxAnalysisHelper.PRINTER_NAME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-MODE", ""),
					Messages.getString("SyntaxAnalysisHelper.MODE_NAME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-PFKEY", ""),
					Messages.getString("SyntaxAnalysisHelper.PFKEY_NAME")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-BULLETVALUE", ""),
					Messages.getString("SyntaxAnalysisHelper.BULLETVALUE")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-PAGENUM", ""),
					Messages.getString("SyntaxAnalysisHelper.PAGENUM")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-PAGECOUNT", ""),
					Messages.getString("SyntaxAnalysisHelper.PAGECOUNT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-FORMAT-COUNT", ""),
					Messages.getString("SyntaxAnalysisHelper.FORMATERCOUNT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-MODELNAME", ""),
					Messages.getString("SyntaxAnalysisHelper.MODEL_NAME_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.Editor.Models.Deleted",
					""), Messages.getString("SyntaxAnalysisHelper.MODELS_DELETED_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.Editor.Models.Inserted",
					""), Messages.getString("SyntaxAnalysisHelper.MODELS_INSERTED_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.Editor.Models.Resolved",
					""), Messages.getString("SyntaxAnalysisHelper.MODELS_RESOLVED_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.Editor.Freetext.Modified",
					""), Messages.getString("SyntaxAnalysisHelper.FREETEXT_MODIFIED_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.Editor.Freetext.Modified",
					""), Messages.getString("SyntaxAnalysisHelper.FREETEXT_MODIFIED_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.Assignee", ""),
					Messages.getString("SyntaxAnalysisHelper.ASSIGNEE_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.GroupAssignee", ""),
					Messages.getString("SyntaxAnalysisHelper.GROUP_ASSIGNEE_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.State", ""),
					Messages.getString("SyntaxAnalysisHelper.STATE_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-SELECTED-PRINTER", ""), Messages
					.getString("SyntaxAnalysisHelper.SELECTED_LOCAL_PRINTER_VARIABLE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-" + Constants.DOCUMENT_LANGUAGE_PROPERTY, ""), Messages
					.getString("SyntaxAnalysisHelper.DOCUMENT_LANGUAGE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("*MT-BASE", ""),
					Messages.getString("SyntaxAnalysisHelper.BASE")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-" + Constants.VALIDATION_STATE_PROPERTY, ""), Messages
					.getString("SyntaxAnalysisHelper.VALIDATION_STATE_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata." + MetadataNode.METADATA_EDITOR_NAME
					+ "." + MetadataNode.METADATA_EDITOR_VIOLATION_BLACKLIST_NAME, ""),
					Messages.getString("SyntaxAnalysisHelper.EDITOR_BLACKLIST_VIOLATION_NAME_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata." + MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME
					, ""),
					Messages.getString("SyntaxAnalysisHelper.INITIAL_DATA_BINDING_NAME_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata." + MetadataNode.METADATA_EDITOR_NAME + "." + MetadataNode.METADATA_DEFAULT_DOCUMENT_DESCRIPTION,
					""), Messages.getString("SyntaxAnalysisHelper.DEFAULT_DOCUMENT_DESCRIPTION_HINT")));
			mSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata." + MetadataNode.METADATA_EDITOR_NAME + "." + MetadataNode.METADATA_DEFAULT_DOCUMENT_NAME, ""),
					Messages.getString("SyntaxAnalysisHelper.DEFAULT_DOCUMENT_NAME_HINT")));
		}
		return mSystemFields;
	}

	/**
	 * Definiert die Systemfelder, die der MText-Compiler ver\u00E4ndern kann.
	 */
	public List<VariableProposal> getChangeableSystemFields() {
		// Built on the first call and cached like getSystemFields(); callers share the same
		// mutable list.
		if (mChangeableSystemFields == null) {
			mChangeableSystemFields = new ArrayList<VariableProposal>();
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata.Editor.Models.Deleted", ""),
					Messages.getString("SyntaxAnalysisHelper.MODELS_DELETED_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata.Editor.Models.Inserted", ""),
					Messages.getString("SyntaxAnalysisHelper.MODELS_INSERTED_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata.Editor.Models.Resolved", ""),
					Messages.getString("SyntaxAnalysisHelper.MODELS_RESOLVED_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata.Editor.Freetext.Modified", ""),
					Messages.getString("SyntaxAnalysisHelper.FREETEXT_MODIFIED_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata.Editor.Freetext.Modified", ""),
					Messages.getString("SyntaxAnalysisHelper.FREETEXT_MODIFIED_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.Assignee", ""),
					Messages.getString("SyntaxAnalysisHelper.ASSIGNEE_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-Metadata.GroupAssignee", ""),
					Messages.getString("SyntaxAnalysisHelper.GROUP_ASSIGNEE_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName("MT-Metadata.State", ""),
					Messages.getString("SyntaxAnalysisHelper.STATE_VARIABLE_HINT")));
			mChangeableSystemFields.add(new VariableProposal(VariableName.newVariableName(
					"MT-" + Constants.DOCUMENT_LANGUAGE_PROPERTY, ""), Messages
					.getString("SyntaxAnalysisHelper.DOCUMENT_LANGUAGE_HINT")));
		}
		return mChangeableSystemFields;
	}

	/**
	 * Liefert alle Felder, die das uebergebene Dokument benutzen darf
	 * 
	 * @param root
	 *            Syntaxbaum des Modells, aus dem gelesen werden soll
	 * @param stopAtModelCall
	 *            Datei, in deren MCALL die Suche abgebrochen werden soll
	 * @param result
	 *            Ergebnis der Suche
	 */
	public void getGlobalVariables(IProject project, ISyntaxElement root, DocumentName stopAtModelCall,
			Set<VariableProposal> result, boolean numeric, Predicate<String> filter) {
		// A null tree skips only the syntax search; metadata variables are still added.
		if (root != null) {
			// Records every model entered through .MCALL, so each model is traversed at most once
			// per call.
			HashMap<DocumentName, Object> innerModels = new HashMap<DocumentName, Object>();
			SyntaxVisitor visitor = new GlobalVariableSearchSyntaxVisitor(result, filter, numeric);

			// Syntax der Datei bestimmen
			traverseSyntaxTree(project, innerModels, root, stopAtModelCall, visitor, false);
		}

		// Variablen aus Metadata in Ergebnis übernehmen
		DocumentName dataModel = new DocumentName(FolderName.fromProjectName(project.getName(), true),
				MetadataBuilder.METADATAFILENAME);
		// If loading the project's metadata model fails, result keeps only the variables found in
		// the syntax tree.
		try {
			DataModelLoader loader = new DataModelLoader(UI.getInstance().getResourceProvider());
			DataModel model = loader.loadDataModel(null, dataModel.getFullName());
			traverseDataModel(model, result);
		} catch (ProviderException e) {
		} catch (IOException e) {
		}

	}

	/**
	 * Depth-first walk of the data model. Only non-system nodes of the data-binding resource type
	 * become proposals. Example: key "Customer.Name" gives "*MT-Customer.Name". Tree variables
	 * with the "*MT-" prefix are excluded elsewhere, so these come only from metadata.
	 */
	private void traverseDataModel(DataModelNode root, Set<VariableProposal> result) {
		if (root instanceof MetadataNode) {
			MetadataNode meta = (MetadataNode) root;
			if (meta.getMetadataInsertToDocResourceType() == MetadataNode.METADATA_RESOURCETYPE_DATABINDING
					&& !meta.isSystemNode()) {
				String fullName = meta.getMetadataKey();
				result.add(new VariableProposal(VariableName.newVariableName("*MT-" + fullName, null), meta
						.getDescription()));
			}
		}
		// Null ends the recursion; the instanceof check above is already false for null.
		if (root != null) {
			for (int i = 0; i < root.getChildLength(); i++) {
				traverseDataModel(root.getChild(i), result);
			}
		}

	}

	/**
	 * Liefert alle existierenden Datenprovider, die das uebergebene Dokument
	 * benutzen kann
	 * 
	 * @param root
	 *            Syntaxbaum des Modells
	 * @param lineNumber
	 *            Zeile, in deren Text die Suche gestartet werden soll
	 * @param result
	 *            Ergebnis der Suche
	 * @param includeUser
	 *            Auch die Provider fuer Benutzer und Rollen aufnehmen
	 */
	public void getDataProviders(IProject project, ISyntaxElement root, int lineNumber,
			Set<DataProviderProposal> result, boolean includeUser) {

		// Passing null for innerModels means .MCALL targets are not followed; only the given tree
		// is searched.
		if (root != null) {
			SyntaxVisitor visitor = new DataProviderSearchSyntaxVisitor(project, lineNumber, result,
					mTestMetadataSource);

			// Syntax der Datei bestimmen
			traverseSyntaxTree(project, null, root, null, visitor, false);
		}

		if (includeUser) {
			result.add(new DataProviderProposal(VariableName.newDataProviderName("CurrentUser"), Messages
				.getString("SyntaxAnalysisHelper.CURRENTUSER_PROPOSAL_HINT"), "currentUser", null));
			result.add(new DataProviderProposal(VariableName.newDataProviderName("Users"), Messages
				.getString("SyntaxAnalysisHelper.USERS_PROPOSAL_HINT"), "Users", null));
			result.add(new DataProviderProposal(VariableName.newDataProviderName("Roles"), Messages
				.getString("SyntaxAnalysisHelper.ROLES_PROPOSAL_HINT"), "Roles", null));
		}

		// The Metadata provider is always offered, even when there is no tree.
		result.add(new DataProviderProposal(VariableName.newDataProviderName("Metadata"), Messages
				.getString("SyntaxAnalysisHelper.MetadataHint"), "Metadata", null));
	}

	/**
	 * Liefert die Fragmente, die im uebergebenen Syntaxbaum angegeben sind
	 * 
	 * @param root
	 *            Syntaxbaum des Modells
	 * @param result
	 *            Ergebnis der Suche
	 */
	public void getFragments(IProject project, ISyntaxElement root, Set<String> result) {
		// Called models are not followed here.
		if (root != null) {
			SyntaxVisitor visitor = new FragmentSyntaxVisitor(result);

			// Syntax der Datei bestimmen
			traverseSyntaxTree(project, null, root, null, visitor, false);
		}
	}

	/**
	 * Liefert alle existierenden Script-Datenprovider, die das uebergebene
	 * Dokument benutzen kann
	 * 
	 * @param root
	 *            Syntaxbaum des Modells
	 * @param lineNumber
	 *            Zeile, in deren Text die Suche gestartet werden soll
	 * @param result
	 *            Ergebnis der Suche
	 */
	public void getScriptDataProviders(IProject project, ISyntaxElement root, int lineNumber,
			Set<ScriptDataProviderProposal> result) {
		// Called models are not followed here.
		if (root != null) {
			SyntaxVisitor visitor = new ScriptDataProviderSearchSyntaxVisitor(lineNumber, result);

			// Syntax der Datei bestimmen
			traverseSyntaxTree(project, null, root, null, visitor, false);
		}
	}

	/**
	 * Liefert die Namen aller Styles, die im Syntaxbaum und den darin
	 * aufgerufenen Modellen definiert sind
	 */
	public void getStyleNames(IProject project, ISyntaxElement root, DocumentName stopAtModelCall, Set<String> result) {
		// A fresh map per call, so called models are followed once per search.
		if (root != null) {
			HashMap<DocumentName, Object> innerModels = new HashMap<DocumentName, Object>();
			SyntaxVisitor visitor = new StyleNameSearchSyntaxVisitor(result);

			traverseSyntaxTree(project, innerModels, root, stopAtModelCall, visitor, false);
		}
	}

	/**
	 * Liefert die Namen aller Notizen, die vor der angegebenen Zeile definiert
	 * sind
	 */
	public void getNoteNames(IProject project, ISyntaxElement root, DocumentName stopAtModelCall, int currentLineNumber,
			Set<String> result) {
		if (root != null) {
			HashMap<DocumentName, Object> innerModels = new HashMap<DocumentName, Object>();
			SyntaxVisitor visitor = new NoteDefinitionSearchSyntaxVisitor(result, currentLineNumber);

			traverseSyntaxTree(project, innerModels, root, stopAtModelCall, visitor, false);
		}
	}

	/**
	 * Liefert die Beschreibungen aller Styles und Layouts
	 * 
	 * @return die dabei besuchten Modelle, oder null ohne Syntaxbaum
	 */
	public HashMap<DocumentName, Object> getStyles(IProject project, ISyntaxElement root, DocumentName stopAtModelCall,
			Set<SyntaxElementDesc> result) {
		if (root != null) {
			HashMap<DocumentName, Object> innerModels = new HashMap<DocumentName, Object>();
			SyntaxVisitor visitor = new StyleDescSearchSyntaxVisitor(result);

			// searchOpened is true here, unlike the variable and note searches. The map of models
			// visited during the search is returned.
			traverseSyntaxTree(project, innerModels, root, stopAtModelCall, visitor, true);
			return innerModels;
		}
		return null;
	}

	/**
	 * Liefert die Namen aller Layouts
	 */
	public void getLayoutsNames(IProject project, ISyntaxElement root, DocumentName stopAtModelCall, Set<String> result) {
		if (root != null) {
			HashMap<DocumentName, Object> innerModels = new HashMap<DocumentName, Object>();
			SyntaxVisitor visitor = new LayoutNameSearchSyntaxVisitor(result);

			traverseSyntaxTree(project, innerModels, root, stopAtModelCall, visitor, true);
		}
	}

	/**
	 * Liefert alle Sprungmarken des Syntaxbaums
	 */
	public void getGotoLabels(IProject project, ISyntaxElement root, Object object, Set<String> result) {
		if (root != null) {
			SyntaxVisitor visitor = new GotoLabelSearchSyntaxVisitor(result);

			traverseSyntaxTree(project, null, root, null, visitor, false);
		}
	}

	/**
	 * Hilfsklasse um einen Syntaxbaum ohne Fehler und Warnungen zu parsen
	 */
	private static class SyntaxHandler extends AbstractMTextDocumentSyntaxHandler {

		private boolean mFoundDescription;

		@Override
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
			// Variables are left unresolved, so the line is parsed exactly as written.
			return line;
		}

		public boolean isFoundDescription() {
			return mFoundDescription;
		}

		@Override
		public void handleDescription(String description) throws MTextFormatException {
			// Text starting with "TEXT HINT" does not count as a description, so such a .DSC line
			// still gets a parameter-based help key.
			if (!description.startsWith("TEXT HINT")) {
				mFoundDescription = true;
			}
		}

		/**
		 * Returns no exception object for commands the handler does not implement.
		 */
		@Override
		public NotImplementedException notImplemented(MTextCommand command, String method) {
			// ignore this!
			return null;
		}

	}

	/**
	 * Baut aus einem Kommando zeile einen Schl\u00FCssel f\u00FCr die
	 * Hilfe-Referenz.
	 * 
	 * @param line
	 *            MText-Zeile
	 * @param extended
	 *            Erweiterte Hilfe-Keys anwenden
	 * 
	 * @return Hilfe-Referenz
	 */
	public static String getCommandHelpKey(String line, boolean extended) {
		// Builds a help key from a command line. The default key is the command's own value, which
		// is also returned when extended is off or the line is not .DSC.
		MTextCommand cmd = MTextCommand.getCommand(line);
		String key = cmd.getValue();

		// The text after the first five characters is decoded as the graphics subcommand. BITMAP
		// keeps the plain key; any other subcommand appends "_" and its name.
		if (MTextCommand.GRF.equals(cmd) && line.length() > 5) {
			MGrafCommand grfCmd = MGrafCommand.decodeCommand(line.substring(5));
			if (!MGrafCommand.BITMAP.equals(grfCmd)) {
				key += "_" + grfCmd.getName();
			}

		} else if (extended) {
			if (MTextCommand.DSC.equals(cmd)) {

				// Parsen um zu sehen ob wir eine Beschreibung haben. In diesem
				// Fall wollen wir nicht in der Hilfe nachsehen
				SyntaxHandler h = new SyntaxHandler();
				int pos;
				int pos2;
				boolean command = false;
				MTextDocumentSyntaxParser p = new MTextDocumentSyntaxParser(h,
						MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
				try {
					p.parseCommand(cmd, line);
					// Parameter-based keys are built only when the line is not a real description
					// or fails to parse. Otherwise the plain command key is returned.
					command = !h.isFoundDescription();

				} catch (MTextFormatException e) {

					command = true;
				}

				if (command) {
					pos = line.indexOf(' ');

					// No blank means no parameters, so the plain command key is used.
					if (pos < 0) {
						return cmd.getValue();
					}

					// Leerzeichen ueberspringen
					pos = skipBlanks(line, pos);

					// Erster Parameter
					pos2 = line.indexOf(' ', pos);
					// One parameter: ".DSC FOO" gives ".DSC_FOO". If only blanks follow the
					// command, the result is ".DSC_".
					if (pos2 < 0) {
						return ".DSC_" + line.substring(pos);
					}

					String firstParam = line.substring(pos, pos2);
					String prefix = null;
					if ("GUI".equals(firstParam)) {
						prefix = ".DSC_GUI";

					} else if ("TEXT".equals(firstParam)) {
						prefix = ".DSC_TEXT";
					}

					if (prefix != null) {
						// Jetzt das zweite Leerzeichen suchen
						pos = skipBlanks(line, pos2);

						// Zweiten Parameter bestimmen
						pos2 = line.indexOf(' ', pos);
						String param;
						if (pos2 < 0) {
							param = line.substring(pos).trim();
						} else {
							param = line.substring(pos, pos2);
						}

						// Example: ".DSC GUI FIELD x" gives ".DSC_GUI_FIELD". ".DSC TEXT" followed
						// only by blanks gives ".DSC_TEXT".
						return param.length() == 0 ? prefix : prefix + "_" + param;
					}

					// Any first parameter other than GUI or TEXT forms a one-level key.
					return ".DSC_" + firstParam;
				}
			}
		}

		return key;
	}

	/**
	 * Returns the first non-blank index at or after pos, or line.length() when only blanks remain.
	 * Only spaces are skipped, not tabs.
	 */
	private static int skipBlanks(String line, int pos) {
		while (pos < line.length() && line.charAt(pos) == ' ') {
			pos++;
		}
		return pos;
	}

	private static abstract class SyntaxVisitor {
		abstract void visit(ISyntaxElement element);
	}

	/**
	 * Sucht alle ATOMSYNTAX Elemente, die eine Label definieren
	 */
	private static class GotoLabelSearchSyntaxVisitor extends SyntaxVisitor {
		private final Set<String> mResult;

		GotoLabelSearchSyntaxVisitor(Set<String> result) {
			this.mResult = result;
		}

		@Override
		void visit(ISyntaxElement element) {
			if (element instanceof AtomLabSyntax) {
				mResult.add(((AtomLabSyntax) element).getLabel());
			}
		}
	}

	/**
	 * Sucht alle STYLE Elemente, um deren Namen zu bestimmen
	 */
	private static class StyleNameSearchSyntaxVisitor extends SyntaxVisitor {

		private final Set<String> mResult;

		StyleNameSearchSyntaxVisitor(Set<String> result) {
			this.mResult = result;
		}

		@Override
		void visit(ISyntaxElement element) {
			if (element instanceof AtomStyleSyntax) {
				mResult.add(((AtomStyleSyntax) element).getName());
			}
		}
	}

	/**
	 * Sucht alle NSTART Elemente, um deren Namen und die Position des
	 * Auftretens zu bestimmen
	 */
	private static class NoteDefinitionSearchSyntaxVisitor extends SyntaxVisitor {

		private final Set<String> mResult;
		private final int mCurrentLineNumber;

		NoteDefinitionSearchSyntaxVisitor(Set<String> result, int currentLineNumber) {
			mResult = result;
			this.mCurrentLineNumber = currentLineNumber;
		}

		@Override
		void visit(ISyntaxElement element) {
			if (element instanceof AtomNoteStartSyntax) {
				// Ausgehend von der Nummer der Zeile wird geprueft, ob die Notiz vor oder nach dem aktuellen Punkt
				// definiert wird. Es werden nur vorhergehende Notizen akzeptiert. Achtung zeilenweise Betrachtung.
				int line = -1;
				// The line is the position of the element's first snippet line in the source. A
				// note on the current line itself is not offered. With a current line of -1, every
				// note is accepted without looking up its line.
				if (mCurrentLineNumber > -1 && element.getSnippet().size() > 0) {
					line = element.getSourceCode().indexOf(element.getSnippet().get(0));
				}

				if (mCurrentLineNumber == -1 || line < mCurrentLineNumber) {
					mResult.add(((AtomNoteStartSyntax) element).getId());
				}
			}
		}
	}

	/**
	 * Sucht alle STYLE/LAYOUT Elemente, um deren Namen zu bestimmen
	 */
	private static class StyleDescSearchSyntaxVisitor extends SyntaxVisitor {

		private final Set<SyntaxElementDesc> mResult;

		/**
		 * Es sind nur wenige Eintraege / ein Cache lohnt nicht
		 */
		private ArrayList<String> mRootsAdded = new ArrayList<String>(2);

		StyleDescSearchSyntaxVisitor(Set<SyntaxElementDesc> result) {
			this.mResult = result;
		}

		@Override
		public void visit(ISyntaxElement element) {
			if (element instanceof AtomStyleSyntax || element instanceof AtomLayoutSyntax) {
				boolean isStyle = (element instanceof AtomStyleSyntax);

				AtomMTextSyntax e = (AtomMTextSyntax) element;
				boolean isDefaultStyle = false;

				if (isStyle) {
					String name = ((AtomStyleSyntax) e).getName();
					isDefaultStyle = name.equalsIgnoreCase("default");
					if (isDefaultStyle) {
						if (!mRootsAdded.contains(name.toUpperCase())) {
							mRootsAdded.add(name.toUpperCase());
						}
					} else {
						// A style without a parent is treated as a child of "default".
						String parentStyle = ((AtomStyleSyntax) e).getStyle();
						if (parentStyle == null) {
							parentStyle = "default";
						}
						// Fuer den Default-Style und none-Style immer einen Eintrag anlegen
						if ("default".equalsIgnoreCase(parentStyle)
								|| "none".equalsIgnoreCase(parentStyle)) {

							// The synthetic DEFAULT or NONE root is added once per visitor, under
							// its upper-cased name, so the parent lookup below can find it.
							parentStyle = parentStyle.toUpperCase();
							if (!mRootsAdded.contains(parentStyle)) {
								mRootsAdded.add(parentStyle);
								mResult.add(new StyleDesc(parentStyle));
							}
						}
					}

					// AutomaticStyles nicht aufnehmen
					if (name.startsWith("AutomaticStyle")) {
						// This returns only after a synthetic root entry may have been created, so
						// an automatic style can still cause DEFAULT or NONE to be listed.
						return;
					}
				}

				// The document name is null when the element's root is not an MTextDocumentSyntax.
				ISyntaxElement root = element.getRoot();
				DocumentName docName = null;

				if (root instanceof MTextDocumentSyntax) {
					docName = ((MTextDocumentSyntax) root).getDocumentName();
				}

				SyntaxElementDesc elem;
				if (isStyle) {
					elem = new StyleDesc(docName, null, (AtomStyleSyntax) e);
				} else {
					elem = new LayoutDesc(docName, null, (AtomLayoutSyntax) e);
				}

				// The default style is processed again even when an equal entry is already
				// present.
				if (!mResult.contains(elem) || isDefaultStyle) {
					String parentName;

					if (isStyle) {
						parentName = ((AtomStyleSyntax) e).getStyle();
						if (parentName == null) {
							parentName = "default";
						}

					} else {
						parentName = ((AtomLayoutSyntax) e).getParentLayout();
					}

					String currentName;

					if (isStyle) {
						currentName = ((AtomStyleSyntax) e).getName();
					} else {
						currentName = ((AtomLayoutSyntax) e).getName();
					}

					// A parent is linked only when its name is non-empty and differs from the
					// element's own name, ignoring case, which prevents an element from becoming
					// its own parent.
					if (!StringUtilities.isEmpty(parentName)
							&& !parentName.equalsIgnoreCase(currentName)) {
						Class parentClass = isStyle ? StyleDesc.class : LayoutDesc.class;

						// The parent is looked up only among entries already in the result, so it
						// must have been visited earlier or be a synthetic DEFAULT/NONE root. The
						// first entry of the right kind whose name matches, ignoring case, wins.
						for (SyntaxElementDesc syntaxElem : mResult) {
							if (parentClass.isAssignableFrom(syntaxElem.getClass())) {
								if (syntaxElem.getName().equalsIgnoreCase(parentName)) {
									elem.setParent(syntaxElem);
									break;
								}
							}

						}

						// An unknown parent gets a placeholder of the same kind, so getParent() is
						// non-null whenever a parent name was given. For a layout, the placeholder
						// wraps the element's own syntax.
						if (elem.getParent() == null) {
							elem.setParent((isStyle ? new StyleDesc(docName, null, null)
									: new LayoutDesc(docName, null, (AtomLayoutSyntax) e)));
						}
					}

					mResult.add(elem);
				}

			}
		}
	}

	/**
	 * Sucht alle LAYOUT Elemente, um deren Namen zu bestimmen
	 */
	private static class LayoutNameSearchSyntaxVisitor extends SyntaxVisitor {

		private final Set<String> mResult;

		LayoutNameSearchSyntaxVisitor(Set<String> result) {
			this.mResult = result;
		}

		@Override
		void visit(ISyntaxElement element) {
			if (element instanceof AtomLayoutSyntax) {
				mResult.add(((AtomLayoutSyntax) element).getName());
			}
		}
	}

	/**
	 * Sucht alle Variablen
	 */
	private static class GlobalVariableSearchSyntaxVisitor extends SyntaxVisitor {

		private final boolean mNumeric;
		private final Predicate<String> mFilter;
		private final Set<VariableProposal> mResult;

		GlobalVariableSearchSyntaxVisitor(Set<VariableProposal> result, Predicate<String> filter, boolean numeric) {
			this.mNumeric = numeric;
			this.mFilter = filter;
			this.mResult = result;
		}

		@Override
		void visit(ISyntaxElement element) {
			if (element instanceof AbstractArithmeticSyntax) {
				VariableName variable = ((AbstractArithmeticSyntax) element).getVariableName();
				// Excluded are empty names, data provider names, "*MT-" system names, numeric
				// names unless numeric is set, and names the filter rejects. The filter receives
				// the original name and must be non-null whenever a tree is searched.
				if (!variable.isEmpty()
						&& !variable.isDataProviderName()
						&& !variable.getName().startsWith("*MT-") && (mNumeric || !variable.isNumericName())
						&& mFilter.test(variable.getOriginalName())) {

					mResult.add(new VariableProposal(variable, ""));
				}
			}
		}
	}

	/**
	 * Sucht alle Elemente, die einen Datenprovider erzeugen
	 */
	private static class DataProviderSearchSyntaxVisitor extends SyntaxVisitor {

		private final int mCurrentLineNumber;

		private final Set<DataProviderProposal> mResult;
		private final UsesDataState mCurrentUses = new UsesDataState();
		private final IProject mProject;

		DataProviderSearchSyntaxVisitor(IProject project, int currentLineNumber, Set<DataProviderProposal> result, IFile testMetadataSource) {
			this.mProject = project;
			this.mCurrentLineNumber = currentLineNumber;
			this.mResult = result;
			if (testMetadataSource != null) {
				// The test metadata is registered before any tree element is visited, so later
				// providers can resolve against it.
				final UsesData usesData = this.mCurrentUses.createAndAddMetadataUses(testMetadataSource);
				mResult.add(new DataProviderProposal(usesData.getProvider(), "Test document metadata", usesData.getModelResource(), null));
			}
		}

		@Override
		void visit(ISyntaxElement node) {
			if (node instanceof WithSyntax) {
				AtomWithSyntax withAtom = ((WithSyntax) node).getWithSyntax();
				if (withAtom != null) {
					addResult(MTextCommand.WITH, node, withAtom.getProvider(), withAtom
							.getLoopVariable());
				}

			} else if (node instanceof ForeachSyntax) {
				AtomForeachSyntax withAtom = ((ForeachSyntax) node).getLoopSyntax();
				if (withAtom != null) {
					addResult(MTextCommand.FOREACH, node, withAtom.getProvider(), withAtom
							.getLoopVariable());
				}

			} else if (node instanceof AtomSerialSyntax) {
				AtomSerialSyntax serial = ((AtomSerialSyntax) node);
				addResult(MTextCommand.SERIAL, node, serial.getProvider(), serial
						.getLoopVariable());

			} else if (node instanceof AtomUsesSyntax) {
				AtomUsesSyntax uses = ((AtomUsesSyntax) node);
				String model = uses.getModelResourceName();
				// The model is shown as "resource:path" when a path is set, for example
				// "Invoice:Items".
				if (uses.getModelPath() != null) {
					model += ":" + uses.getModelPath();
				}

				VariableName provider = uses.getProvider();
				// Ausgehend von der Nummer der Zeile wird geprueft, ob der
				// Datenprovider vor
				// oder nach dem aktuellen Punkt definiert wird. Es werden nur
				// vorhergehende
				// Definitionen akzeptiert. Achtung zeilenweise Betrachtung
				int line = -1;
				// USES is accepted on or before the current line (<=), unlike notes, which need to
				// be strictly before it (<). The line is the position of the element's first
				// snippet line in the source, or -1 without a snippet.
				if (uses.getSnippet().size() > 0) {
					line = node.getSourceCode().indexOf(uses.getSnippet().get(0));
				}

				if (mCurrentLineNumber == -1 || line <= mCurrentLineNumber) {
					// Registering here is what lets later WITH, FOREACH and SERIAL elements
					// resolve their model, so the visiting order of the tree matters.
					mCurrentUses.add(new UsesData(uses.getModelResourceName(), uses.getModelPath(), provider, uses.getKind()));

					mResult.add(new DataProviderProposal(provider, MessageFormat.format(
							".USES {0} AS {1}", new Object[]{model, provider}), uses
							.getModelResourceName(), uses.getModelPath()));

					// Falls es Aliase in den USES gibt, auch diese
					// aufnehmen
					WithAliases aliases = uses.getAliases();
					// Each alias is treated like a WITH over the aliased provider and goes through
					// the same scope check in addResult.
					if (aliases != null) {
						for (WithAlias a : aliases) {
							addResult(MTextCommand.WITH, node, a.getProvider(), a
									.getAlias());
						}
					}

				}
			}
		}

		private void addResult(MTextCommand command, ISyntaxElement node,
				VariableName provider, VariableName loopVariable) {
			// Prüfen, ob der Datenprovider im Gültigkeitsbereich des
			// aktuellen Punktes liegt.
			// In einem .Serial gültig
			// In einem .With gültig, falls der Inhalt den aktuellen Punkt
			// definiert
			int[] lines = node.getSourceCode().getLineNumbers(node.getSnippet());
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			for (int i = 0; i < lines.length; i++) {
				if (min > lines[i]) {
					min = lines[i];
				}
				if (max < lines[i]) {
					max = lines[i];
				}
			}

			// Example: a WITH spanning lines 10 to 20 is accepted at current line 15 and rejected
			// at line 25; a SERIAL from line 10 is accepted at both. A single-line element (min ==
			// max) always passes. With a current line of -1, only single-line elements pass. With
			// no snippet lines, min stays MAX_VALUE and max stays MIN_VALUE, so the element is
			// rejected.
			if (((min < mCurrentLineNumber) && (command == MTextCommand.SERIAL || max >= mCurrentLineNumber))
					|| min == max) {
				if (loopVariable == null) {
					// A missing loop variable is proposed as "$current".
					loopVariable = VariableName.newDataProviderName("$current");
				}

				// The provider is resolved against the USES registered so far, in tree order. If
				// it is found, the loop variable is registered with the same model as REQUIRED, so
				// a nested WITH over the loop variable also resolves. If it is not found, the
				// proposal carries no model.
				final UsesData usesData = mCurrentUses.findDataProvider(mProject, provider);
				String modelResource, modelPath;
				if (usesData != null) {
					modelResource = usesData.getModelResource();
					modelPath = usesData.getModelPath();
					mCurrentUses.add(new UsesData(modelResource, modelPath, loopVariable,
							UsesInstance.REQUIRED));

				} else {
					modelResource = null;
					modelPath = null;
				}

				mResult.add(new DataProviderProposal(loopVariable, command.getValue() + " "
						+ provider, modelResource, modelPath));
			}
		}

	}

	/**
	 * Sucht alle .JS Elemente, die einen Script-Datenprovider erzeugen
	 */
	private static class ScriptDataProviderSearchSyntaxVisitor extends SyntaxVisitor {

		private final int mCurrentLineNumber;

		private final Set<ScriptDataProviderProposal> mResult;
		private final ScriptDataState mCurrentScript = new ScriptDataState();

		ScriptDataProviderSearchSyntaxVisitor(int currentLineNumber, Set<ScriptDataProviderProposal> result) {

			this.mCurrentLineNumber = currentLineNumber;
			this.mResult = result;
		}

		@Override
		void visit(ISyntaxElement node) {
			if (node instanceof AtomJSSyntax) {
				AtomJSSyntax js = (AtomJSSyntax) node;

				String script = js.getScriptResourceName();

				VariableName provider = js.getProvider();

				// Ausgehend von der Nummer der Zeile wird geprueft, ob der
				// Datenprovider vor
				// oder nach dem aktuellen Punkt definiert wird. Es werden nur
				// vorhergehende
				// Definitionen akzeptiert. Achtung zeilenweise Betrachtung
				int line = -1;
				if (js.getSnippet().size() > 0) {
					line = node.getSourceCode().indexOf(js.getSnippet().get(0));
				}

				// As with USES, a script provider is accepted on or before the current line.
				if (mCurrentLineNumber == -1 || line <= mCurrentLineNumber) {
					mCurrentScript.add(new ScriptData(script, provider));

					mResult.add(new ScriptDataProviderProposal(provider, MessageFormat.format(
							".JS {0} AS {1}", new Object[]{script, provider}), script));

				}
			}
		}
	}

	private static class FragmentSyntaxVisitor extends SyntaxVisitor {

		private final Set<String> mResult;

		FragmentSyntaxVisitor(Set<String> result) {
			this.mResult = result;
		}

		@Override
		void visit(ISyntaxElement element) {
			if (element instanceof AtomFragmentSyntax) {
				// Each fragment element replaces the whole set, so only the last one visited
				// determines the result.
				mResult.clear();
				String[] fragments = ((AtomFragmentSyntax) element).getFragments();
				for (String f : fragments) {
					mResult.add(f);
				}
			}
		}
	}

	/**
	 * Wendet einen SyntaxVisitor auf einen Syntaxbaum an. Beruecksichtigt
	 * Subobjekte wie z.B. ein .MCALL. Es wird nur.MCALL in .MCALLs beachtet
	 * 
	 * @param innerModels
	 *            Liste mit bereits bearbeiteten Modellen
	 */
	private void traverseSyntaxTree(IProject project, HashMap<DocumentName, Object> innerModels, ISyntaxElement root,
			DocumentName stopAtModelCall, SyntaxVisitor visitor, boolean searchOpened) {

		// Only the children of root are visited, never root itself. Nested content is reached
		// through the recursion below.
		int cnt = root.getChildCount();
		for (int i = 0; i < cnt; i++) {
			ISyntaxElement child = root.getChild(i);

			// Das Element muss erst besucht werden bevor ein etwaiges MCALL
			// bearbeitet
			// wird, damit eine eventuelle Definition vor diesem gefunden
			// wird
			visitor.visit(child);

			if (child instanceof AtomModelCallSyntax) {

				// MCALL ist vorhanden, dieses analysieren
				AtomModelCallSyntax modelCall = (AtomModelCallSyntax) child;
				DocumentName modelName = modelCall.getModelName();

				// The stop check compares only the name part of the document name, not its folder.
				// The break ends only this level's loop, so an enclosing traversal continues with
				// its next child.
				if (stopAtModelCall != null && modelName.getName().equals(stopAtModelCall.getName())) {
					break;
				}

				// A null innerModels means called models are never followed. The model is marked
				// before it is resolved, so a model that calls itself, one called twice, or one
				// that failed to resolve is entered at most once per search.
				if (innerModels != null && !innerModels.containsKey(modelName)) {
					try {
						// Schon behandelt
						innerModels.put(modelName, modelName);

						// Called models are resolved relative to the project's root folder.
						MTextDocumentSyntax document = getSyntaxFactory()
								.resolveSyntax(FolderName.fromProjectName(project.getName(), true), modelName,
										ResourceType.MODEL, mResourceProvider, searchOpened);

						traverseSyntaxTree(project, innerModels, document, stopAtModelCall, visitor, searchOpened);

					} catch (ResourceNotFoundException e) {
						// Inneres Modell wurde nicht gefunden, ok.
						CommonPlugin.logWarning(getClass(), "Error resolving " + modelName);

					} catch (Exception e) {
						// Other failures are logged and the traversal continues with the next
						// child.
						CommonPlugin.logError(getClass(), "Error resolving " + modelName, e);
					}
				}

			} else if (child instanceof ComplexMTextSyntax) {

				// Fragment, Tabelle oder Compound, alle anderen
				// Atomelemente wurden
				// schon vom Visitor gesehen und sind aus Zeitgruenden
				// uninteressant
				traverseSyntaxTree(project, innerModels, child, stopAtModelCall, visitor, searchOpened);
			}
		}
	}

	/**
	 * Liefert die Factory, die zum Lesen von Syntaxbaeumen zustaendig ist.
	 * 
	 * @return Syntax-Factory
	 */
	public MTextSyntaxTreeFactory getSyntaxFactory() {
		if (mSyntaxFactory == null) {
			mSyntaxFactory = new MTextSyntaxTreeFactory();
		}
		return mSyntaxFactory;
	}

	/**
	 * Liest Syntaxbaum eines Dokumentes
	 * 
	 * @param file
	 * @throws InvalidFolderNameException
	 * @throws ResourceNotFoundException
	 * @throws ProviderException
	 * @throws IOException
	 * @throws CoreException
	 */
	public MTextDocumentSyntax readDocumentSyntax(IFile file, boolean searchOpened)
			throws InvalidFolderNameException, ProviderException, IOException, CoreException {
		return getSyntaxFactory().resolveSyntax(file, mResourceProvider, searchOpened);
	}

	/**
	 * Liest den Syntaxbaum eines Dokuments, das noch nicht auf dem Server
	 * existiert, aber vielleicht gleich gespeichert werden soll.
	 */
	public MTextDocumentSyntax readDocumentSyntax(DocumentName name, Reader contents, boolean searchOpened)
			throws IOException {
		return getSyntaxFactory().buildSyntaxTree(null, name, contents, searchOpened);
	}

	/**
	 * Setzt eine Datei mit Metadaten, die zum Testen benutzt werden sollen
	 */
	public void setTestMetadataSource(IFile testMetadataSource) {
		// Takes effect on the next getDataProviders() call. getUsesDataState() does not use it.
		this.mTestMetadataSource = testMetadataSource;
	}

	/**
	 * Liefert einen Block mit den gueltigen vorhandenen .USES Elementen im
	 * betrachteten Bereich
	 */
	public UsesDataState getUsesDataState(IProject project, ISyntaxElement root, int lineNumber) {
		// The proposals are collected only because the visitor needs a result set; they are
		// discarded.
		Set<DataProviderProposal> proposals = new TreeSet<DataProviderProposal>();
		if (root != null) {

			DataProviderSearchSyntaxVisitor visitor = new DataProviderSearchSyntaxVisitor(project,
					lineNumber, proposals, null);

			// Syntax der Datei bestimmen
			traverseSyntaxTree(project, null, root, null, visitor, false);
			// The state holds the USES and loop variables accepted up to the given line.
			return visitor.mCurrentUses;
		}

		// Without a tree, an empty state is returned.
		return new UsesDataState();
	}

	/**
	 * Prueft, ob an der angegebenen Stelle der ausgewaehlte Provider gueltig
	 * ist
	 * 
	 * @param project
	 *            Aktuelles Projekt
	 * @param root
	 *            Syntaxbaum fuer die Provider-Bestimmung
	 * @param lineNumber
	 *            Zeilennummer bis zu der Provider beruecksichtigt werden
	 * @param dataModel
	 *            Zu pruefender Provider
	 * @param showWarning
	 *            Flag, ob evtl. eine Warnung angezeigt werden soll
	 * @return Provider, wenn er an dieser Stelle gueltig ist, sonnst null
	 */
	public UsesData checkUsesForDataModel(IProject project, ISyntaxElement root, int lineNumber,
			VariableName dataModel, boolean showWarning) {
		// Allen .USES Elementen bis zum Zeitpunkt des CurrentPoint
		// durchsuchen
		// Das Visitor Objekt liefert sich natuerlich alle Uses und den Block mit
		// allen
		// Uses bis zum betrachteten Punkt
		UsesDataState uses = getUsesDataState(project, root,
				lineNumber);

		UsesData usesData = uses.findDataModelRoot(project, dataModel);
		// The warning is shown only when the provider cannot be resolved. It needs an active
		// workbench window for its shell.
		if (usesData == null && showWarning) {
			IWorkbench wb = PlatformUI.getWorkbench();
			IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
			CommonPlugin.displayWarningMessage(win.getShell(), Messages
					.getString("SyntaxAnalysisHelper.WARNING_DIALOG_TITLE"), Messages
					.getString("SyntaxAnalysisHelper.MISSING_USES_CMD_DIALOG_TEXT"));
		}

		return usesData;
	}
}
