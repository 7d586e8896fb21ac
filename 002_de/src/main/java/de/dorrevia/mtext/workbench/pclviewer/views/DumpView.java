/*
 * Shows the text dump of the document open in a PCL viewer editor inside a page-book view, with
 * one read-only styled text page per editor and a message page when no such editor is active.
 * After a page is created it is filled with the dump, and a styler then scans the widget line by
 * line, collecting style ranges for PJL, PCL, HP-GL/2, escape and separator markers. Lines before
 * the first line starting with <EOF> get line rules; that line and the rest get summary rules, and
 * all ranges are applied in one call. Each page follows the workbench text font through a registry
 * listener.
 */
package de.dorrevia.mtext.workbench.pclviewer.views;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.workbench.pclviewer.Messages;
import de.dorrevia.mtext.workbench.pclviewer.editors.PCLViewerEditor;
import de.dorrevia.mtext.workbench.pclviewer.toolbar.items.PCLViewerColors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * View for dump of pcl file.
 */
public class DumpView extends PageBookView {

	public static final String ID = "de.dorrevia.mtext.workbench.pclviewer.dump";

	private static final Log LOG = LogFactory.getLog(DumpView.class);

	@Override
	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage(Messages.getString("PCLViewer.View.DumpView.Message.Default"));
		return page;
	}

	@Override
	protected PageRec doCreatePage(IWorkbenchPart part) {
		// The cast holds because isImportant admits only PCLViewerEditor parts, so pages are only
		// built for those editors.
		PCLViewerEditor pclViewerEditor = (PCLViewerEditor) part;
		DumpViewPage page = new DumpViewPage();
		initPage(page);
		page.createControl(getPageBook());

		try {
			// The text is set before styling because the styler reads lines and offsets from the
			// widget; on either exception the error is only logged and the page is still returned,
			// possibly empty or unstyled.
			page.mText.setText(pclViewerEditor.getDocumentInfo().getDump());
			page.styleDump();
		} catch (CoreException e) {
			LOG.error("Failed to create inputstream from file", e);
		} catch (IOException e) {
			LOG.error("Error during creating list of fonts", e);
		}

		return new PageRec(part, page);
	}

	@Override
	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		// Disposing the page first disposes its text widget and removes its font listener before
		// the record itself is released.
		pageRecord.page.dispose();
		pageRecord.dispose();

	}

	@Override
	protected IWorkbenchPart getBootstrapPart() {
		// The active editor becomes the first part to show; with no workbench page, or no active
		// editor, the default message page stays.
		final IWorkbenchPage page = getSite().getPage();
		if (page != null) {
			return page.getActiveEditor();
		}
		return null;
	}

	@Override
	protected boolean isImportant(IWorkbenchPart part) {
		return part instanceof PCLViewerEditor;
	}

	/**
	 * Exposes its widget field directly, because doCreatePage writes the dump into it.
	 */
	private class DumpViewPage extends Page {

		private StyledText mText;

		/**
		 * Kept in a field so dispose can remove the same listener instance; any registry change
		 * reapplies the current text font.
		 */
		private final IPropertyChangeListener mFontListener = event -> updateFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));

		@Override
		public void createControl(Composite parent) {
			final int style = SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY;
			mText = new StyledText(parent, style);

			// The font is applied once here, since the listener only reacts to later changes.
			updateFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
			JFaceResources.getFontRegistry().addListener(mFontListener);
		}

		@Override
		public Control getControl() {
			return mText;
		}

		@Override
		public void setFocus() {
			// NOOP
		}

		@Override
		public void dispose() {
			mText.dispose();
			JFaceResources.getFontRegistry().removeListener(mFontListener);
			super.dispose();
		}

		private void updateFont(Font font) {
			mText.setFont(font);
			mText.update();
		}

		public void styleDump() {
			DumpStyler dumpStyler = new DumpStyler(mText);
			dumpStyler.run();
		}
	}

	/**
	 * Funktionsklasse für die Gruppierung der Stylungsbuilderfunktionen
	 */
	private static class DumpStyler {

		private static final Pattern PATTERN_PJL = Pattern.compile("^@PJL");
		private static final Pattern PATTERN_PCL = Pattern.compile("\\[ <ESC>");
		private static final Pattern PATTERN_PCL_SUMMARY = Pattern.compile("Used PCL commands:");
		private static final Pattern PATTERN_HPGL = Pattern.compile("^HP-GL/2");
		private static final Pattern PATTERN_HPGL_SUMMARY = Pattern.compile("Used HP-GL/2 commands:");
		private static final Pattern PATTERN_HPGL_SUMMARY_CONTENT = Pattern.compile("^[A-Z]{2}");
		private static final Pattern PATTERN_UEL = Pattern.compile("^<ESC>");
		private static final Pattern PATTERN_EOF = Pattern.compile("^<EOF>");
		/**
		 * Matches a closing ) or ], optional spaces, a run of dots, optional spaces, then (, an
		 * uppercase letter or a digit; for example ") .... A" has length 8.
		 */
		private static final Pattern PATTERN_SEPARATOR = Pattern.compile("([\\)\\]]) *\\.+ *([\\([A-Z]\\d])");

		/**
		 * Styled Text Field in dem die Dump Daten stehen
		 */
		private final StyledText mText;

		/**
		 * Liste der bereits angelegten Styles
		 */
		private final List<StyleRange> mStyles;

		/**
		 * Konstruktor
		 * 
		 * @param text Text-Feld in dem die Dump Daten stehen
		 */
		public DumpStyler(StyledText text) {
			// One list collects ranges from both passes so they can be applied together at the
			// end.
			mText = text;
			mStyles = new ArrayList<StyleRange>();
		}

		/**
		 * Methode führt das gesamte Stylen aus
		 */
		public void run() {

			int numLines = mText.getLineCount();
			// Defaults to numLines so that, without an <EOF> line, the summary loop runs zero
			// times.
			int endOfFile = numLines;

			for (int i = 0; i < numLines; i++) {
				String line = mText.getLine(i);
				int lineOffset = mText.getOffsetAtLine(i);

				styleLine(line, lineOffset);

				// The <EOF> line has already been line-styled; here its 5-character marker is
				// bolded, and the loop stops so that this line and all later ones get only summary
				// styling.
				Matcher matcher = PATTERN_EOF.matcher(mText.getLine(i));
				if (matcher.find()) {
					final int offset = mText.getOffsetAtLine(i);
					StyleRange styleRange = new StyleRange();
					styleRange.start = offset;
					styleRange.length = 5;
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = PCLViewerColors.DUMP_UEL_TEXT;
					mStyles.add(styleRange);
					endOfFile = i;
					break;
				}
			}

			for (int i = endOfFile; i < numLines; i++) {
				String line = mText.getLine(i);
				int lineOffset = mText.getOffsetAtLine(i);

				styleSummary(line, lineOffset);

			}

			// Replaces any styles in the widget with everything collected, in the order the passes
			// added them.
			mText.setStyleRanges(mStyles.toArray(new StyleRange[0]));
		}

		/**
		 * Regeln für das Stylen der Zeilen, deren [] Inhalt und der Trennungspunkte
		 * 
		 * @param line Inhalt der Zeile
		 * @param lineOffset Offset der aktuellen Zeile (vom Anfang der Datei)
		 */
		private void styleLine(String line, int lineOffset) {
			Matcher matcher = PATTERN_PJL.matcher(line);
			if (matcher.find()) {
				StyleRange styleRange = new StyleRange();
				styleRange.start = lineOffset;
				styleRange.length = 4;
				styleRange.fontStyle = SWT.BOLD;
				styleRange.foreground = PCLViewerColors.DUMP_PJL;
				mStyles.add(styleRange);
				// A PJL line only gets its 4-character "@PJL" prefix bolded; the HP-GL, escape and
				// separator checks are skipped.
				return;
			} else {
				matcher = PATTERN_PCL.matcher(line);
				if (matcher.find()) {
					StyleRange styleRange = new StyleRange();
					// The range sits at a fixed start of 2 with a length of 5, which covers
					// "<ESC>" when the line begins with "[ <ESC>", wherever the match was found.
					styleRange.start = lineOffset + 2;
					styleRange.length = 5;
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = PCLViewerColors.DUMP_PCL;
					mStyles.add(styleRange);
				}
			}

			matcher = PATTERN_HPGL.matcher(line);
			if (matcher.find()) {
				StyleRange styleRange = new StyleRange();
				styleRange.start = lineOffset;
				// Lines starting with "HP-GL/2" get their first eight characters bolded.
				styleRange.length = 8;
				styleRange.fontStyle = SWT.BOLD;
				styleRange.foreground = PCLViewerColors.DUMP_HPGL;
				mStyles.add(styleRange);
			}

			matcher = PATTERN_UEL.matcher(line);
			if (matcher.find()) {
				StyleRange styleRange = new StyleRange();
				styleRange.start = lineOffset;
				styleRange.length = 5;
				styleRange.fontStyle = SWT.BOLD;
				styleRange.foreground = PCLViewerColors.DUMP_UEL_TEXT;
				mStyles.add(styleRange);
			}

			matcher = PATTERN_SEPARATOR.matcher(line);
			if (matcher.find()) {
				String separator = matcher.group();
				StyleRange styleRange = new StyleRange();
				// Only the first separator in a line is styled; start +1 skips the bracket and
				// length −2 also drops the opening character, so ") .... A" colors the 6
				// characters " .... ".
				styleRange.start = lineOffset + matcher.start() + 1;
				styleRange.length = separator.length() - 2;
				styleRange.foreground = PCLViewerColors.DUMP_SEPARATOR;
				mStyles.add(styleRange);
			}
		}

		/**
		 * Regeln für das Stylen der Summary
		 * 
		 * @param line Inhalt der Zeile
		 * @param lineOffset Offset der aktuellen Zeile (vom Anfang der Datei)
		 */
		private void styleSummary(String line, int lineOffset) {
			Matcher matcher = PATTERN_PCL_SUMMARY.matcher(line);
			if (matcher.find()) {
				StyleRange styleRange = new StyleRange();
				styleRange.start = lineOffset;
				styleRange.length = matcher.group().length();
				styleRange.fontStyle = SWT.BOLD;
				mStyles.add(styleRange);
				// The PCL summary header is bolded in the default color, and returning skips all
				// further checks for that line.
				return;
			} else {
				// Otherwise a summary line starting with <ESC> has those 5 characters colored as
				// PCL.
				matcher = PATTERN_UEL.matcher(line);
				if (matcher.find()) {
					StyleRange styleRange = new StyleRange();
					styleRange.start = lineOffset;
					styleRange.length = matcher.group().length();
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = PCLViewerColors.DUMP_PCL;
					mStyles.add(styleRange);
				}
			}

			matcher = PATTERN_HPGL_SUMMARY.matcher(line);
			if (matcher.find()) {
				StyleRange styleRange = new StyleRange();
				styleRange.start = lineOffset;
				styleRange.length = matcher.group().length();
				styleRange.fontStyle = SWT.BOLD;
				mStyles.add(styleRange);
				// The HP-GL summary header returns early the same way.
				return;
			} else {
				// Otherwise a line starting with two uppercase letters, such as "PA", has those
				// two letters bolded in the HP-GL color.
				matcher = PATTERN_HPGL_SUMMARY_CONTENT.matcher(line);
				if (matcher.find()) {
					StyleRange styleRange = new StyleRange();
					styleRange.start = lineOffset;
					styleRange.length = matcher.group().length();
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = PCLViewerColors.DUMP_HPGL;
					mStyles.add(styleRange);
				}
			}

			// Separator styling works as in styleLine and is reached only by lines that are not
			// summary headers.
			matcher = PATTERN_SEPARATOR.matcher(line);
			if (matcher.find()) {
				String separator = matcher.group();
				StyleRange styleRange = new StyleRange();
				styleRange.start = lineOffset + matcher.start() + 1;
				styleRange.length = separator.length() - 2;
				styleRange.foreground = PCLViewerColors.DUMP_SEPARATOR;
				mStyles.add(styleRange);
			}
		}
	}

}
