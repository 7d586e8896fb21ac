/*
 * Lists the fonts that the active PCL viewer editor's document refers to, with one page per editor
 * part. Each page holds two tables on a stack layout: printer fonts keyed by font selection
 * attributes, and soft fonts keyed by font ID, each row showing the pages that use the font. Two
 * toggle buttons switch which table is on top. createControl must run before the two table
 * builders, because they place their tables in the composite and stack layout it creates. Parts
 * that are not PCL viewer editors get a message page instead.
 */
package de.dorrevia.mtext.workbench.pclviewer.views;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontWeights;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLTypefaces;
import de.dorrevia.mtext.pclbox.tools.listfonts.PCLListFontsResult.FontIDKey;
import de.dorrevia.mtext.pclbox.tools.listfonts.PCLListFontsResult.FontSelectTableKey;
import de.dorrevia.mtext.workbench.pclviewer.Messages;
import de.dorrevia.mtext.workbench.pclviewer.editors.PCLViewerEditor;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * Shows all fonts used in the pcl file of the active PCL viewer editor.
 */
public class FontsView extends PageBookView {
	public static final String ID = "de.dorrevia.mtext.workbench.pclviewer.fonts";
	private static final Log LOG = LogFactory.getLog(FontsView.class);

	@Override
	protected IPage createDefaultPage(PageBook book) {
		  // The default page is what the PageBookView shows while the active part is not
		  // important, that is, not a PCL viewer editor.
		  MessagePage page = new MessagePage();
		  initPage(page);		  
		  page.createControl(book);
		  page.setMessage(Messages.getString("PCLViewer.View.FontsView.Message.Defualt"));
		  return page;
	}

	@Override
	protected PageRec doCreatePage(IWorkbenchPart part) {
		// The cast holds because PageBookView only builds pages for parts that isImportant
		// accepts, and that method accepts only PCLViewerEditor.
		PCLViewerEditor pclViewerEditor = (PCLViewerEditor) part;
		FontsViewPage page = new FontsViewPage();
		initPage(page);
		page.createControl(getPageBook());
		// If either lookup throws, the error is logged and the page is still registered. Any table
		// not built by then stays absent, so the stack area is empty or shows only the printer
		// table.
		try {
			page.createPrinterFontsTable(pclViewerEditor.getDocumentInfo().
					getFontsList().mFontsSelectTableReferences);
			// The soft fonts table is built second and does not change the stack's top control, so
			// the printer table stays visible first.
			page.createSoftFontsTable(pclViewerEditor.getDocumentInfo().
					getFontsList().mFontIDReferences);
		} catch (CoreException e) {
			LOG.error("Failed to create inputstream from file", e);
		} catch (IOException e) {
			LOG.error("Error during creating list of fonts", e);
		}
		return new PageRec(part, page);
	}

	@Override
	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		// The page's controls are disposed before the record itself.
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	@Override
	protected IWorkbenchPart getBootstrapPart() {
	    // Picks the active editor as the first part to show when the view opens; with no workbench
	    // page there is no bootstrap part.
	    IWorkbenchPage page = getSite().getPage();
	    if (page != null)
		      return page.getActiveEditor();
	    else
	      return null;
	  }

	@Override
	protected boolean isImportant(IWorkbenchPart part) {
		return part instanceof PCLViewerEditor;
	}

	private static class FontsViewPage extends Page {

		/**
		 * The order of these titles fixes the column indexes 0 to 4 that createPrinterFontsTable
		 * writes into.
		 */
		private static final String[] PRINTER_FONTS_TABLE_TITLES = {
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Typeface"),
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Style"),
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Weight"),
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Size"),
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Pages")
		};
		
		/**
		 * The order fixes the column indexes 0 to 3 used in createSoftFontsTable.
		 */
		private static final String[] SOFT_FONTS_TABLE_TITLES = {
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.FontID"),
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Name"),
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Size"),
			Messages.getString("PCLViewer.View.FontsView.Table.Headers.Pages")
		};
		
		/**
		 * Root control handed to the page book through getControl. It holds the buttons in a
		 * two-column grid and the table stack below them.
		 */
		private Composite mContentComposite;
		private Composite mTablesComposite;
		private StackLayout mTablesLayout;
		
		/** 
		 * Printer fonts table. 
		 */
		private Table mFontsSelectTabe;
		/**
		 * Soft fonts table.
		 */
		private Table mSoftFontsTable;
		
		@Override
		public void createControl(Composite parent) {
			GridLayout pagesLayout = new GridLayout();
			pagesLayout.numColumns = 2;			
			mContentComposite = new Composite(parent, SWT.NONE);
			mContentComposite.setLayout(pagesLayout);
			// The printer button starts selected to match the printer table, which
			// createPrinterFontsTable puts on top.
			final Button showPrinterFontsButton = new Button(mContentComposite, SWT.TOGGLE);
			showPrinterFontsButton.setText(Messages.getString("PCLViewer.View.FontsView.ShowPrinterFonts"));
			showPrinterFontsButton.setSelection(true);
			final Button showSoftFontsButton = new Button(mContentComposite, SWT.TOGGLE);
			showSoftFontsButton.setText(Messages.getString("PCLViewer.View.FontsView.ShowSoftFonts"));
			
			// Each toggle raises its own table and clears the other button, so the pair acts like
			// a radio group. The fields are read when the event fires, after the tables exist.
			showPrinterFontsButton.addListener(SWT.Selection, event -> {
					mTablesLayout.topControl = mFontsSelectTabe;
					mTablesComposite.layout();
					showSoftFontsButton.setSelection(false);
				});

			showSoftFontsButton.addListener(SWT.Selection, event -> {
				mTablesLayout.topControl = mSoftFontsTable;
				mTablesComposite.layout();
				showPrinterFontsButton.setSelection(false);
			});

			// The stack composite spans both grid columns and grabs the spare space, so the tables
			// fill the width below the two buttons.
			mTablesLayout = new StackLayout();
			GridData mTablesGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			mTablesGridData.horizontalSpan = 2;
			mTablesComposite = new Composite(mContentComposite, SWT.NONE);
			mTablesComposite.setLayoutData(mTablesGridData);
			mTablesComposite.setLayout(mTablesLayout);
			mContentComposite.pack();
		}

		@Override
		public Control getControl() {
			return mContentComposite;
		}

		/**
		 * Nothing takes focus when the page is activated.
		 */
		@Override
		public void setFocus() {
		}

		/**
		 * Needs createControl first, because the table is created inside mTablesComposite.
		 */
		public void createPrinterFontsTable(Map<FontSelectTableKey, Set<Integer>> fontsSelectTableRefernces) {
			mFontsSelectTabe = new Table(mTablesComposite, SWT.BORDER|SWT.FULL_SELECTION);
			mFontsSelectTabe.setLinesVisible(true);
			mFontsSelectTabe.setHeaderVisible(true);
			
			for (String title : PRINTER_FONTS_TABLE_TITLES) {
				TableColumn column = new TableColumn(mFontsSelectTabe, SWT.NONE);
				column.setText(title);
			}
	
			// Writes one row per distinct key. The last column is the page set's toString, for
			// example "[1, 3]" for a standard set.
			for (Entry<FontSelectTableKey, Set<Integer>> entry : fontsSelectTableRefernces.entrySet()) {
				FontSelectTableKey fontSelectTableKey = entry.getKey();
				TableItem item = new TableItem(mFontsSelectTabe, SWT.NONE);
				item.setText(0, PCLTypefaces.toString(fontSelectTableKey.mFontSelectTable.mTypeface));
				item.setText(1, fontSelectTableKey.mFontSelectTable.mStyle.toString());
				item.setText(2, PCLFontWeights.toString(fontSelectTableKey.mFontSelectTable.mStrokeWeight));
				item.setText(3, makeSizeDescription(fontSelectTableKey.mFontSelectTable.mFontSpacing,
						fontSelectTableKey.mFontSelectTable.mPitch, fontSelectTableKey.mFontSelectTable.mHeight));
				item.setText(4, entry.getValue().toString());
			}
	
			// Columns are packed after the rows are added, so each width fits both its header and
			// its cell text.
			for (int i = 0; i < PRINTER_FONTS_TABLE_TITLES.length; i++) {
				mFontsSelectTabe.getColumn(i).pack();
			}
			mTablesLayout.topControl = mFontsSelectTabe;
			mTablesComposite.layout();
			mTablesComposite.pack();
		}

		/**
		 * Needs createControl first. Unlike the printer builder, it leaves the top control as it
		 * is.
		 */
		public void createSoftFontsTable(Map<FontIDKey, Set<Integer>> fontIdRefenreces) {
			mSoftFontsTable = new Table(mTablesComposite, SWT.BORDER|SWT.FULL_SELECTION);
			mSoftFontsTable.setLinesVisible(true);
			mSoftFontsTable.setHeaderVisible(true);
			
			for (String title : SOFT_FONTS_TABLE_TITLES) {
				TableColumn column = new TableColumn(mSoftFontsTable, SWT.NONE);
				column.setText(title);
			}
			
			for (Entry<FontIDKey, Set<Integer>> entry : fontIdRefenreces.entrySet()) {
				FontIDKey key = entry.getKey();
				TableItem item = new TableItem(mSoftFontsTable, SWT.NONE);
				item.setText(0, String.valueOf(key.mFontID));
				item.setText(1, key.mFontDescriptor.mFontName);
				// The size cell is empty for fonts that are not bitmaps and when the font
				// transform cannot be read.
				item.setText(2, makeSizeToStringPart(key));
				item.setText(3, entry.getValue().toString());
			}
			
			for (int i = 0; i < SOFT_FONTS_TABLE_TITLES.length; i++) {
				mSoftFontsTable.getColumn(i).pack();			
			}
			
			mTablesComposite.pack();
		}

		private String makeSizeToStringPart(FontIDKey fontIDKey) {
			try {
				// Only the two bitmap header formats get a size. Every other format and any
				// IOException from getFontTransform yield an empty string.
				if (fontIDKey.mFontDescriptor.mHeaderFormat == PCLFontHeaderFormat.PCL_BITMAP || 
								fontIDKey.mFontDescriptor.mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP) {
					AffineTransform fontTransform = fontIDKey.mFontDescriptor.getFontTransform(0f);
					// 72 points per inch
					float pitch = 72f / (((float)fontTransform.getScaleX()) * fontIDKey.mFontDescriptor.mPitch);
					// Height in points is the y scale times the descriptor height; for example,
					// scaleY 0.5 and mHeight 24 give 12.
					float height = ((float)fontTransform.getScaleY()) * fontIDKey.mFontDescriptor.mHeight;
					return makeSizeDescription(fontIDKey.mFontDescriptor.mSpacing, pitch, height); 
				} else {
					return "";
				}
			} catch (IOException e) {
				return "";
			}
		}

		private String makeSizeDescription(PCLFontSpacing spacing, float pitch, float height) {
			// FIXED spacing reports pitch and every other spacing reports height. For example,
			// FIXED with pitch 12 gives "pitch 12.0[chars/inch]".
			return spacing == PCLFontSpacing.FIXED ?  "pitch " + pitch + "[chars/inch]" : "height " + height + "[pt]";
		}
	}
}
