/*
 * Shows script text in a JSDT source viewer in which some lines are script comment lines: header
 * rows that mark where each script block starts. The owning ContentDesignerScriptsEditor supplies
 * the content, caret, contributions, column widths and editability, and this viewer reads that
 * shared state on every call. On paint, each header row visible from the first repainted line is
 * drawn over as a label row with property, object and resource columns. Backspace, delete,
 * formatting, select-all and post-selection events are bent so that header rows stay intact and
 * whole-document actions work on only the script block around the caret.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ActionLinkContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.JavaSourceViewer;

/**
 * The viewer does not own the document or the caret; every query goes through the editor passed to
 * the constructor.
 */
public class ContentDesignerScriptEditorViewer extends JavaSourceViewer {


	private ContentDesignerScriptsEditor mContentDesignerScriptsEditor;

	private LabelBuilder mLabelBuilder;

	public ContentDesignerScriptEditorViewer(final Composite parent, IVerticalRuler verticalRuler,
			final IOverviewRuler overviewRuler, boolean showAnnotationsOverview, int styles, final IPreferenceStore store,
			final ContentDesignerScriptsEditor contentDesignerScriptsEditor) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles, store);
		mContentDesignerScriptsEditor = contentDesignerScriptsEditor;
	}

	@Override
	protected void createControl(Composite parent, int styles) {
		super.createControl(parent, styles);
		// Moves the editor's document listener from the old document to the new one on each input
		// change, so the listener stays attached only to the current document.
		this.addTextInputListener(new ITextInputListener() {
			@Override
			public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
				final IDocumentListener documentListener = mContentDesignerScriptsEditor.getDocumentListener();
				if (oldInput != null) {
					oldInput.removeDocumentListener(documentListener);
				}
				if (newInput != null) {
					newInput.addDocumentListener(documentListener);
				}
			}

			@Override
			public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {

			}
		});

	}

	@Override
	protected StyledText createTextWidget(Composite parent, int styles) {
		final StyledText styledText = new StyledText(parent, styles) {
			@Override
			public void setSelection(int start, int end) {
				ContentDesignerScriptEditorViewer.this.setSelectedRange(start, end - start);
			}

			@Override
			public void invokeAction(int action) {
				switch (action) {
				// Backspace is swallowed only when the caret is at the start of a line, the line
				// above is a header row and nothing is selected; otherwise it falls through to the
				// default handling.
				case SWT.BS:
					// backspace must not join a line with the script comment line above it
					final int currentPosition = getCaretMemory().getCurrentPosition();
					if (currentPosition > 0 && getContent().getLineAtOffset(currentPosition) != getContent().getLineAtOffset(currentPosition - 1)
							&& isScriptCommentLine(getContent().getLineAtOffset(currentPosition - 1)) && getSelectionText().length() == 0) {
						return;
					}
				default:
					super.invokeAction(action);
				}
			}
		};

		// Keeps at least two pixels of margin, matching the two-pixel shift at which header labels
		// are drawn.
		styledText.setLeftMargin(Math.max(styledText.getLeftMargin(), 2));

		styledText.addListener(SWT.Paint, new Listener() {
			@Override
			public void handleEvent(Event event) {
				paint(event, styledText);
			}
		});

		return styledText;
	}

	protected void paint(Event event, StyledText styledText) {
		// An empty damage area has nothing to repaint.
		if ((event.width == 0) || (event.height == 0)) { return; }
		final int startLine = styledText.getLineIndex(event.y);
		final GC gc = event.gc;
		// A new label builder is created per paint because it measures text with this event's
		// graphics context.
		mLabelBuilder = new LabelBuilder(gc);
		Color background = styledText.getBackground();
		Color foreground = styledText.getForeground();
		Color contentDesignerScriptColor = JFaceResources.getColorRegistry().get("COMMENT_COLOR");
		int shiftToRight = 2;
		// Every header row from the first repainted line to the last document line is redrawn; the
		// x origin follows the horizontal scroll bar so labels scroll with the text.
		for (int i = startLine; i < getContent().getLineCount(); ++i) {
			if (isScriptCommentLine(i)) {

				final int x = 0 - styledText.getHorizontalBar().getSelection() + shiftToRight;
				final int y = styledText.getLinePixel(i);
				gc.setBackground(background);
				gc.setForeground(foreground);
				gc.fillRectangle(x, y, event.width, styledText.getLineHeight(i));
				gc.setForeground(contentDesignerScriptColor);
				drawScriptLabel(i, gc, x, y, event, styledText);
			}

		}
		// The indent widths are measured once with the first available graphics context and then
		// kept by the editor.
		initIndentArray(gc);
	}

	/**
	 * Slot i holds the pixel width of i nines, for example slot 3 is the width of "999"; slot 0 is
	 * zero.
	 */
	private void initIndentArray(GC gc) {
		if (mContentDesignerScriptsEditor.mIndentArray == null) {
			mContentDesignerScriptsEditor.mIndentArray = new int[5];
			mContentDesignerScriptsEditor.mIndentArray[0] = 0;
			StringBuilder txt = new StringBuilder();
			for (int i = 1; i < 5; ++i) {
				txt.append("9");
				mContentDesignerScriptsEditor.mIndentArray[i] = gc.stringExtent(txt.toString()).x;
			}
		}
	}

	private void drawScriptLabel(int rowIndex, GC gc, int x, int y, Event event, StyledText styledText) {
		try {
			// The header row is split on ";": the first field after its ":" is the resource path,
			// and the second field, from its last slash, is the property text used when no
			// contribution is registered.
			final String line = getContent().getLine(rowIndex);
			int offsetLine = getContent().getOffsetAtLine(rowIndex);
			String scriptId = mContentDesignerScriptsEditor.getScriptId(offsetLine);
			ScriptContribution scriptContribution = getContributionStore().getContribution(scriptId);

			String[] text = line.split(";");
			final int last = text[1].lastIndexOf("/") < 0 ? 1 : text[1].lastIndexOf("/");
			String resource = getResource(scriptContribution, text[0].substring(text[0].indexOf(":") + 1).trim());
			String object = getObject(scriptContribution);
			String property = getProperty(scriptContribution, text[1].trim().substring(last));
			int propertyX = x - 1;
			
			// Editability is checked at the offset of the following line, which is the first line
			// of the script body under this header.
			final boolean canBeEdited = mContentDesignerScriptsEditor.canBeEdited(getContent().getOffsetAtLine(rowIndex+1));
			if (!canBeEdited) {
				// A locked script gets a lock icon, and the property text is moved right by the
				// icon's width.
				Image image = ContentDesignerPlugin.getImage("icons/lock.png");
				gc.drawImage(image, propertyX, y);
				propertyX += image.getImageData().width;
			}

			// Only the row under the mouse is underlined in the link color, and only when the
			// script can be edited, so it looks clickable.
			if (rowIndex == mContentDesignerScriptsEditor.mMouseRowIndex && canBeEdited) {
				gc.setForeground(JFaceResources.getColorRegistry().get("LINK_COLOR"));
				Point extent2 = gc.textExtent(property);
				gc.drawLine(propertyX, y + extent2.y - 1, propertyX + extent2.x, y + extent2.y - 1);
			}
			gc.drawText(property, propertyX, y, true);

			// Columns sit at fixed widths: the property in column 0, the object in column 1 and
			// the resource in column 2. Each column area is cleared before its text is drawn
			// opaquely, and the area after column 2 is cleared last.
			int newX = getColumnWidth().getWidthColumn0();
			gc.setForeground(JFaceResources.getColorRegistry().get("COMMENT_COLOR"));
			gc.fillRectangle(newX, y, event.width, styledText.getLineHeight(rowIndex));
			gc.drawText(" " + mLabelBuilder.build(object, getColumnWidth().getWidthColumn1()), newX, y, false);

			newX = getColumnWidth().getWidthColumn0() + getColumnWidth().getWidthColumn1();
			gc.fillRectangle(newX, y, event.width, styledText.getLineHeight(rowIndex));
			gc.drawText(" " + mLabelBuilder.build(resource, getColumnWidth().getWidthColumn2()), newX, y, false);

			newX = getColumnWidth().getWidthColumn0() + getColumnWidth().getWidthColumn1() + getColumnWidth().getWidthColumn2();
			gc.fillRectangle(newX, y, event.width, styledText.getLineHeight(rowIndex));

		} catch (ContentDesignerScriptsEditor.NoScriptIdFound e) {
			logError("No ID was found.", e);
		} catch (Exception e) {
			logError("common exception.", e);
		}
	}

	/**
	 * A double slash becomes two backslashes and a single slash becomes one, so "a//b/c" becomes
	 * "a\\b\c"; null passes through.
	 */
	private String convertSlashToBackslash(String in) {
		if (in != null) {
			String out = in.replaceAll("//", "\\\\\\\\");
			out = out.replaceAll("/", "\\\\");
			return out;
		} else {
			return in;
		}

	}

	/**
	 * A resource in the same project folder as the root's base folder is shown with a
	 * project-relative path; any other resource keeps the path from the header line.
	 */
	private String getResource(ScriptContribution scriptContribution, String resource) {
		DocumentName n = DocumentName.fromPath(resource);
		FolderName base = getRoot().getBase();
		if (base != null) {

			if (n.getFolderName().getName() != null && n.getFolderName().getName().length() > 0
					&& n.getFolderName().getProjectFolder().equals(base.getProjectFolder())) {
				n = new DocumentName(n.getFolderName().getProjectRelativePath(), n.getName());
				resource = n.getFullName(true);
			}
		}

		return convertSlashToBackslash(resource);
	}

	/**
	 * With a display id the result reads as the localized description followed by the id in
	 * quotes; without one it is just the localized description. No contribution yields an empty
	 * string.
	 */
	private String getObject(ScriptContribution scriptContribution) {
		if (scriptContribution != null) {
			ScriptContributor contributor = scriptContribution.getContributor();
			String result = null;
			if (contributor.getContributorDisplayId() != null) {
				result = Messages.getString(contributor.getObjectDescription()) + " \"" + contributor.getContributorDisplayId() + "\"";
			} else if (contributor.getObjectDescription() != null) {
				result = Messages.getString(contributor.getObjectDescription());
			} else {
				result = contributor.getObjectDescription();
			}

			return convertSlashToBackslash(result);
		} else {
			return "";
		}
	}

	/**
	 * The contributor formats the property itself; the raw text from the header row is used only
	 * when no contribution is registered.
	 */
	private String getProperty(ScriptContribution scriptContribution, String originalText) {
		if (scriptContribution == null) {
			return originalText;
		}
		ScriptContributor contributor = scriptContribution.getContributor();
		return contributor.formatPropertyDescription(scriptContribution);
	}

	@Override
	public void doOperation(int operation) {
		if (operation == ISourceViewer.FORMAT) {
			// without a selection, format the script block around the caret
			if (((TextSelection) getSelectionProvider().getSelection()).getLength() == 0) {
				setSelectedRange(0, getDocumentLength());
			}
		} else if (operation == ITextOperationTarget.DELETE) {
			// Delete does nothing while the caret is on a header row.
			final int currentPosition = getCaretMemory().getCurrentPosition();
			final int rowIndex = getContent().getLineAtOffset(currentPosition);
			if (isScriptCommentLine(rowIndex)) {
				return;
			}
		}
		super.doOperation(operation);
	}

	/**
	 * The length runs to the end of the last line's text, which is the value setSelectedRange
	 * compares against to detect a full selection.
	 */
	private int getDocumentLength() {
		return getContent().getOffsetAtLine(getContent().getLineCount() - 1)
				+ getContent().getLine(getContent().getLineCount() - 1).length();
	}

	@Override
	public void setSelectedRange(int selectionOffset, int selectionLength) {
		final int documentLength = getDocumentLength();
		// Only an exact selection from offset 0 to the document length counts as full; any other
		// range is passed through unchanged.
		if (selectionOffset == 0 && selectionLength == documentLength) {
			// a full selection is narrowed to the script between the surrounding script comment lines
			final int currentPosition = getCaretMemory().getCurrentPosition();
			int startSelection = currentPosition;
			int endSelection = currentPosition;
			int currentLine = getContent().getLineAtOffset(currentPosition);
			if (!isScriptCommentLine(currentLine)) {
				int startLine = 0;
				int endLine = getContent().getLineCount() - 1;
				for (int i = currentLine; i >= 0; --i) {
					if (isScriptCommentLine(i)) {
						startLine = i + 1;
						break;
					}
				}
				for (int i = currentLine; i <= endLine; ++i) {
					if (isScriptCommentLine(i)) {
						endLine = i - 1;
						break;
					}
				}

				// The selection ends at the end of the last block line's text, without its line
				// delimiter.
				super.setSelectedRange(getContent().getOffsetAtLine(startLine), getContent().getOffsetAtLine(endLine)
						+ getContent().getLine(endLine).length() - getContent().getOffsetAtLine(startLine));
				return;
			}
			// On a header row the full selection collapses to an empty selection at the caret.
			super.setSelectedRange(startSelection, endSelection - startSelection);
		} else {
			super.setSelectedRange(selectionOffset, selectionLength);
		}
	}

	private StyledTextContent getContent() {
		return mContentDesignerScriptsEditor.getContent();
	}

	private ContentDesignerScriptsEditor.CaretMemory getCaretMemory() {
		return mContentDesignerScriptsEditor.getCaretMemory();
	}

	/**
	 * The wrapper holds the contribution found now; for an action link its source is the
	 * contributor's superior element instead of the contributor's own source.
	 */
	SourceElementWrapper getSourceElement(int absoluteLineNumber) throws ContentDesignerScriptsEditor.NoScriptIdFound {
		final ScriptContribution contribution = findContribution(absoluteLineNumber);
		if (contribution.getContributor() instanceof ActionLinkContributor) {
			return new SourceElementWrapper() {
				@Override
				public Object getSource() {
					return ((ActionLinkContributor) contribution.getContributor()).getSuperiorElement();
				}

				@Override
				public boolean isActionLink() {
					return true;
				}
			};
		}
		return new SourceElementWrapper() {
			@Override
			public Object getSource() {
				return contribution.getContributor().getSource();
			}

			@Override
			public boolean isActionLink() {
				return false;
			}
		};
	}

	/**
	 * Resolves the line to its script id through the editor and looks the id up in the
	 * contribution store.
	 */
	public ScriptContribution findContribution(int lineNumber) throws ContentDesignerScriptsEditor.NoScriptIdFound {
		final ScriptRelativePositionInfo scriptIdFromLine = mContentDesignerScriptsEditor.getScriptIdFromLine(lineNumber);
		ScriptContribution contribution = getContributionStore().getContribution(scriptIdFromLine.getId());
		return contribution;
	}

	@Override
	public void unconfigure() {
		// Removes this viewer's information providers for every configured content type before the
		// normal unconfigure runs.
		if (fInformationPresenter instanceof InformationPresenter) {
			InformationPresenter p = (InformationPresenter) fInformationPresenter;
			if (mContentDesignerScriptsEditor != null && mContentDesignerScriptsEditor.getViewerConfiguration() != null) {
				String[] types = mContentDesignerScriptsEditor.getViewerConfiguration().getConfiguredContentTypes(this);
				for (String type : types) {
					p.setInformationProvider(null, type);
				}
			}
		}

		super.unconfigure();
	}

	@Override
	protected void firePostSelectionChanged(int offset, int length) {

		// Post-selection events are not sent while the caret is on a header row; the decision uses
		// the caret position, not the offset passed in.
		final int currentPosition = getCaretMemory().getCurrentPosition();
		int currentLine = getContent().getLineAtOffset(currentPosition);
		if (!isScriptCommentLine(currentLine)) {
			super.firePostSelectionChanged(offset, length);
		}
	}

	private boolean isScriptCommentLine(int rowIndex) {
		return mContentDesignerScriptsEditor.isScriptCommentLine(rowIndex);
	}

	private void logError(String message, Exception e) {
		mContentDesignerScriptsEditor.logError(message, e);
	}

	private ContentDesignerScriptsEditor.ContributionStore getContributionStore() {
		return mContentDesignerScriptsEditor.getContributionStore();
	}

	Root getRoot() {
		return mContentDesignerScriptsEditor.getRoot();
	}

	private ContentDesignerScriptsEditor.ColumnWidth getColumnWidth() {
		return mContentDesignerScriptsEditor.mColumnWidth;
	}

	/**
	 * Pairs the element behind a script with a flag telling whether it came from an action link.
	 */
	public static interface SourceElementWrapper {
		Object getSource();

		boolean isActionLink();
	}

	/**
	 * Hands out the controller of the parent editor's designer page, which callers use to run
	 * operations.
	 */
	public OperationExecutor getExecutor() {
		return mContentDesignerScriptsEditor.mParentEditor.getDesignerPage().getController();
	}

	public ContentDesigner getEditor() {
		return mContentDesignerScriptsEditor.mParentEditor;
	}

	public boolean canBeEdited(int position) {
		return mContentDesignerScriptsEditor.canBeEdited(position);

	}

}
