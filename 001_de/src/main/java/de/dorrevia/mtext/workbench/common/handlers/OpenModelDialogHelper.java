/*
 * Lets the user edit a model reference line through the model dialog. The first lines of an editor
 * document become an in-memory temporary model, and a small generated document references that
 * model and holds the line. openModelDialog builds this document, and then, on the AWT thread,
 * showModelDialog loads it through a factory whose resource provider serves the temporary model,
 * runs the explain reader with a Swing dialog factory and writes the result back as raw text. The
 * lines after the temporary model reference are then returned. createTempDocumentContent sets the
 * shared mTempModel field that the provider and showModelDialog read, so it must run first;
 * showErrors turns the collected errors into problem markers.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.DocumentResource;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.ExplainResult;
import de.dorrevia.mtext.editor.model.MTextDocumentExplainReader;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.ModelDialogSetupFactory;
import de.dorrevia.mtext.editor.ui.AbstractWindow;
import de.dorrevia.mtext.editor.ui.SwingModelDialogSetupFactory;
import de.dorrevia.mtext.editor.ui.SwingPreviewWindow;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DocumentFactory;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.IReferencedDocumentChangeListener;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.eclipse.albireo.core.AwtEnvironment;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;

public class OpenModelDialogHelper {
	/**
	 * Created by the first call to getModelDialogSetupFactory and then reused for every later
	 * dialog of this helper, together with the window and UI it was built with.
	 */
	private ModelDialogSetupFactory mModelDialogFactory;

	/**
	 * Replaced on each openModelDialog call by createTempDocumentContent;
	 * TempModelResourceProvider and showModelDialog depend on it being set before they run.
	 */
	private IDocumentResource mTempModel;

	/**
	 * Zeigt den Modell-Dialog über Albireo im AWT Thread an und wartet per
	 * invokeAndBlockSwt auf dessen Ende.
	 * 
	 * @param document
	 *            Document.
	 * @param base
	 *            Base-Verzeichnis.
	 * @param lineText
	 *            Text, um den herum der Modal beschrieben werden soll.
	 * @param offset
	 *            Anzahl der Zeilen aus "document", die das temporäre Modell
	 *            bilden.
	 * @param errors
	 *            Liste von Errors, welche mit ExceptionMessage gefüllt werden,
	 *            wenn diese abgeworfen wurden.
	 */
	public String openModelDialog(final IDocument document, final String base,
			final String lineText, final int offset, final List errors) {
		try {
			// Also sets mTempModel, which the runnable below needs when it scans the output for
			// the temporary model reference.
			final StringBuffer documentContent = createTempDocumentContent(
					document, offset, lineText, base);
			final StringBuffer newModelLines = new StringBuffer();
			// The model name is the line up to its first semicolon, so "#Orders;x" gives
			// "#Orders"; a line without a semicolon is used whole.
			final int idx = lineText.indexOf(';');
			final String modelName = (idx > -1 ? lineText.substring(0, idx)
					: lineText);

			// model lines should only be overwritten if new model has content
			// (i.e. one changed line allows deletion of all other lines :)
			// therefor use temporary space
			AwtEnvironment.getInstance(Display.getCurrent()).invokeAndBlockSwt(
					new Runnable() {
						@Override
						public void run() {
							Reader newContent = showModelDialog(
									new StringReader(
											documentContent.toString()), errors);
							// A null reader means the explain step gave no result or failed, which
							// leaves newModelLines empty so that an empty string is returned.
							if (newContent != null) {
								BufferedReader buffReader = new BufferedReader(
										newContent);
								boolean writeLines = false;
								try {
									boolean modelFound = false;
									String line;
									StringBuilder resolved = new StringBuilder();
									while ((line = buffReader.readLine()) != null) {
										// Only lines after the temporary model reference are taken
										// from the dialog output: resolved keeps all of them,
										// newModelLines only those starting with '#'.
										if (writeLines) {
											if (resolved.length() > 0) {
												resolved.append("\n");
											}
											resolved.append(line);
											// dann wohl eher Modells
											if (line.startsWith("#")) {
												if (newModelLines.length() > 0) {
													newModelLines.append("\n");
												}
												newModelLines.append(line);
												modelFound |= line
														.startsWith(modelName);
											}
										}
										// This check runs after the copy step, so the reference
										// line itself is never copied.
										if (!writeLines
												&& line.startsWith(mTempModel
														.getName().toReference())) {
											writeLines = true;
										}
									}
									// If no '#' line starts with the original model name, for
									// example because the dialog changed that name, all resolved
									// lines are returned instead of only the '#' lines.
									if (!modelFound) {
										// erstmal nur reinschreiben wenn man
										// nicht evtl. alle entfernt hatte
										newModelLines.setLength(0);
										newModelLines.append(resolved
												.toString());
									}
								} catch (IOException e) {
									Debug.reportException(
											"Error showing model dialog", e);
								}
							}
						}
					});
			// Empty when the dialog produced no content; null only on a BadLocationException, for
			// example when offset exceeds the document's line count.
			return newModelLines.toString();
		} catch (BadLocationException e) {
			Debug.reportException("Error showing model dialog", e);
		}
		return null;
	}

	/**
	 * Document factory whose resource lookups try the temporary model first, then workspace
	 * documents, then the inherited provider.
	 */
	private class DocumentProviderDocumentFactory extends DocumentFactory {
		private IResourceProvider mResourceProvider;
		/**
		 * Passed to DocumentResourceProvider; it drops every change notification.
		 */
		private IReferencedDocumentChangeListener mRefresh = new IReferencedDocumentChangeListener() {
			@Override
			public void resourceChanged(DocumentName name) {
				// nichts
			}
		};

		@Override
		public IResourceProvider getResourceProvider() {
			// Built once per factory: DocumentResourceProvider is layered over the inherited
			// provider and TempModelResourceProvider over that, so a lookup of the temporary model
			// name never reaches the lower layers.
			if (mResourceProvider == null) {
				mResourceProvider = ResourceProviderDecorator
						.decorate(
								new DocumentResourceProvider(mRefresh),
								super.getResourceProvider(),
								ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
				mResourceProvider = ResourceProviderDecorator.decorate(
						new TempModelResourceProvider(), mResourceProvider,
						ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
			}
			return mResourceProvider;
		}
	}

	private ModelDialogSetupFactory getModelDialogSetupFactory(
			DocumentFactory documentFactory) {
		// Cached after the first call, so later calls ignore the UI of the factory they pass; a
		// SwingPreviewWindow for the current user serves as the dialog parent.
		if (mModelDialogFactory == null) {
			UI ui = documentFactory.getUI();
			AbstractWindow parent = new SwingPreviewWindow(ui, getUser(), null);
			mModelDialogFactory = new SwingModelDialogSetupFactory(parent,
					ui.getWidgetFactory(), ui.getLocale(), false);
		}
		return mModelDialogFactory;
	}

	private DocumentUserInformationProvider getUser() {
		return CommonPlugin.getInstance().getDocumentUserInformationProvider();
	}

	/**
	 * Answers lookups of the temporary model name with the in-memory mTempModel and passes any
	 * other name to the decorated provider.
	 */
	private class TempModelResourceProvider extends ResourceProviderDecorator {
		public TempModelResourceProvider() {
		}

		@Override
		public IResource loadResource(FolderName base, DocumentName name,
				ResourceType resourceType, String password, Date validAt,
				String versionHash) throws ProviderException {
			if (name.equals(mTempModel.getName())) {
				return mTempModel;
			}
			return super.loadResource(base, name, resourceType, password,
					validAt, versionHash);
		}
	}

	private StringBuffer createTempDocumentContent(IDocument document,
			int offset, String lineText, String base)
			throws BadLocationException {
		DocumentName tempModelName = new DocumentName(
				FolderName.fromProjectName(base), "#tempOpenModelDialogModel");
		// temporäres Dokument konstruieren, welches das Model enthält
		StringBuffer documentContent = new StringBuffer(".BASE " + base);
		documentContent.append("\n");
		documentContent.append(".XOF");
		documentContent.append("\n");
		documentContent.append(tempModelName.toReference());
		documentContent.append("\n");
		StringBuffer tempModelContent = new StringBuffer();
		for (int i = 0; i < offset; i++) {
			int lineOffset = document.getLineOffset(i);
			tempModelContent.append(document.get(lineOffset,
					document.getLineLength(i)));
		}
		mTempModel = new DocumentResource(ResourceType.MODEL, tempModelName,
				-1, null, null, new Content(tempModelContent.toString()
						.getBytes(Charset.forName("UTF-8"))), "UTF-8", -1, new Date(), null);
		documentContent.append(".XON");
		documentContent.append("\n");
		documentContent.append(lineText);
		documentContent.append("\n");
		documentContent.append(".XOF");
		return documentContent;
	}

	/**
	 * Loads the generated document, runs the model dialog over it and returns the edited document
	 * as raw text, or null when there is no result or loading fails. errors receives the load
	 * errors, except those for missing data providers.
	 */
	private Reader showModelDialog(StringReader contentReader, List errors) {
		MTextDocumentExplainReader explainReader = new MTextDocumentExplainReader(
				null);
		IPreferenceStore preferenceStore = CommonPlugin.getInstance()
				.getPreferenceStore();
		int maxIterationCount = preferenceStore
				.getInt("maxIterationCount");
		// A stored 0, which the preference store also returns for an unset key, keeps the reader's
		// own iteration limit.
		if (maxIterationCount != 0) {
			explainReader.setMaxIterationCount(maxIterationCount);
		}
		explainReader.setEscapeSpecialCharacters("");
		// data provider
		EmbeddedObjects embeddedObjects = new EmbeddedObjects();
		// embeddedObjects gets the model's data provider further down, before the document is
		// loaded from this source.
		SourceContent data = new SourceContent(contentReader, embeddedObjects);
		try {
			DocumentProviderDocumentFactory documentFactory = new DocumentProviderDocumentFactory();
			DocumentName resourceName = mTempModel.getName();
			// The temporary model's metadata is loaded through the layered provider so that its
			// in-memory content is found; it is then renamed to the document data binding name and
			// has its special values replaced for the current user before its instance is
			// computed.
			MetadataNodeInstance rootMetadata = ResourceMetadataProvider
					.loadResourceMetadata(resourceName, ResourceType.MODEL,
							documentFactory.getResourceProvider(), true, true);
			((DataModel) (rootMetadata.getNode())).setResourceName(
					MetadataBuilder.getResourceMetadataName(resourceName,
							ResourceType.DOCUMENT_DATA_BINDING).getFullName());
			ResourceMetadataProvider.replaceSpecialValues(rootMetadata,
					getUser().getCurrent().getGuid());
			DataModelNodeInstance metadataInstance = DataModelNodeInstance
					.createFrom(rootMetadata.getNode(), rootMetadata);
			// Script failures while computing values are swallowed, so the dialog still opens.
			try {
				metadataInstance.computeAll(new DataProviderManager(getUser()),
						CommonPlugin.getWorkbenchResourceProvider(), null);
			} catch (ScriptEvalException e) {
				// ignore for now
			}
			embeddedObjects.addDataProvider(metadataInstance);
			Document document = documentFactory.loadDocumentStream(getUser(),
					new DocumentName(""), data, "", errors, null);
			// drop DATA_PROVIDER_NOT_FOUND errors, log all others
			for (int i = 0; i < errors.size();) {
				Throwable error = (Throwable) errors.get(i);
				if (error instanceof MTextFormatException
						&& MTextFormattingErrorType.DATA_PROVIDER_NOT_FOUND
								.equals(((MTextFormatException) error)
										.getIdent())) {
					errors.remove(i);
				} else {
					CommonPlugin.logError(getClass(),
							error.getLocalizedMessage(), error);
					i++;
				}
			}
			// loadDocumentStream consumed the reader; with no mark set, reset rewinds the
			// StringReader to its start so the explain reader reads the same text again.
			contentReader.reset();
			ExplainResult explainResult = explainReader.explainDocument(
					document, documentFactory.getReaderConfiguration(null),
					false, documentFactory.getResourceProvider(),
					getModelDialogSetupFactory(documentFactory), contentReader,
					null, null);
			// Output is produced only for a positive result; otherwise the method falls through
			// and returns null.
			if (explainResult.isResult()) {
				Reader newContent = explainResult.getNewContent();
				// erzeugte document reloaden mit der View-Konfig
				MTextDocumentReaderConfiguration config = documentFactory
						.getUI().newReaderConfiguration(null);
				config.setResolveModels(Boolean.FALSE);
				MTextFormattingDocumentReader docReader = new MTextFormattingDocumentReader(
						documentFactory.getResourceProvider(), null, false,
						true, null, null, null);
				if (maxIterationCount != 0) {
					docReader.setMaxIterationCount(maxIterationCount);
				}
				// The edited content is reloaded into the same document with model resolution off
				// and the configured iteration limit, then written as raw text into an in-memory
				// buffer that is returned as a reader.
				docReader.reloadDocument(document, config,
						documentFactory.getGlobalSettings(null), newContent,
						null, -1, false, null);
				// als MTEXT ausgeben
				MTextRawDocumentWriter rawWriter = documentFactory.getUI()
						.createRawWriter();
				CharArrayReaderWriter readerWriter = new CharArrayReaderWriter();
				rawWriter.saveDocument(document, readerWriter);
				return readerWriter.toReader();
			}
		} catch (InvalidFolderNameException e) {
			Debug.reportException("Error showing model dialog", e);
		} catch (IOException e) {
			Debug.reportException("Error showing model dialog", e);
		} catch (OperationFailedException e) {
			Debug.reportException("Error showing model dialog", e);
		} catch (ProviderException e) {
			Debug.reportException("Error showing model dialog", e);
		}
		return null;
	}

	public void showErrors(final List errors, final IFile file,
			final int lineNr) {
		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (Object o : errors) {
					if (o instanceof Throwable) {
						Throwable e = (Throwable) o;
						ErrorMarkerInfo info = new ErrorMarkerInfo(lineNr + 1,
								0, 0, e.getLocalizedMessage(),
								IMarker.SEVERITY_ERROR);
						info.createErrorMarker(file,
								"de.dorrevia.mtext.workbench.common.MTextSyntaxError");
					}
				}
			}
		});
	}
}
