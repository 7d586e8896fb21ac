/*
 * Prints a multi-document preview through a PrinterJob, acting as both its Printable and its
 * Pageable. print(PrinterJob, ...) inserts blank pages so duplex pages land on their marked side,
 * groups global page numbers by paper tray and splits those groups where the duplex mode changes.
 * It then sends one job per document, duplicate pass and tray range, putting the matching
 * PageRanges, Media and Sides into the shared attribute set. The print system then calls
 * getPageFormat and print(Graphics, ...); these depend on state set by print and draw through the
 * device's paint listener at mCurrentPage.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.PrinterDevice;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewPage;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.ui.IProgress;
import de.dorrevia.mtext.editor.ui.PrinterConfigurationOptions;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.ConfigurationOption;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.Sides;

import org.apache.xmlgraphics.util.workaround.WorkaroundForSunGraphics2D;

/**
 * Implementation of {@link Printable} delegating the printing of a page to an {@link IPreviewView}.
 * PrintView implements Pageable to be able to print multiple pages with differing page formats and
 * print properties.
 */
public class PrintView implements Printable, Pageable {
	/**
	 * Message that print(Graphics, ...) throws on cancel; print(PrinterJob, ...) matches it so it
	 * can cancel the job quietly instead of reporting and rethrowing.
	 */
	private static final String ABORTED_PRINTING = "Printing aborted.";
	PrinterDevice mDevice;
	IPreviewView mPreviewView;
	PaintListener mPaintListener;
	/**
	 * One PageFormat shared by all pages; print creates it and getPageFormat mutates and returns
	 * it for each page.
	 */
	PageFormat mPageFormat;
	/**
	 * Zero-based global page index being printed; the paint listener reads it to choose which page
	 * view to render.
	 */
	int mCurrentPage = 0;
	/**
	 * Set by print(PrinterJob, ...); when non-null it is polled for cancellation and advanced by
	 * one per non-peek page callback.
	 */
	IProgress mProgress;
	private PrinterJob mPrinterJob;
	/**
	 * When true, getPageFormat sizes the paper to each page instead of keeping the printer's
	 * default paper.
	 */
	private boolean mSetPaperSize;
	/**
	 * Feeder name to media lookup that is tried first; the constructor fills it with numeric keys
	 * per instance, and print adds or overwrites entries from the printer's tray options.
	 */
	private final HashMap<String, Media> DEFAULT_TRAYS = new HashMap<String, Media>();

	private ArrayList<PrintExtensionListener> mExtensionListeners;

	/**
	 * Fallback feeder name lookup holding the standard MediaTray and MediaSizeName values keyed by
	 * their string names, shared by all instances.
	 */
	private static final HashMap<String, Media> MEDIA_TRAYS = new HashMap<String, Media>();

	static {
		// The value 0 only creates an instance, since getEnumValueTable is protected. Size names
		// are added after trays, so a name present in both tables maps to the size.
		new MediaTrayEx(0).enumerateValues(MEDIA_TRAYS);
		new MediaSizeNameEx(0).enumerateValues(MEDIA_TRAYS);
	}

	private static class MediaTrayEx extends MediaTray {
		private static final long serialVersionUID = 9034526271191326683L;

		protected MediaTrayEx(int value) {
			super(value);
		}

		/**
		 * Puts every entry of the inherited enum table into the map under its string form.
		 */
		void enumerateValues(HashMap map) {
			EnumSyntax[] table = getEnumValueTable();
			for (int i = 0; i < table.length; i++)
				map.put(table[i].toString(), table[i]);
		}
	}

	private static class MediaSizeNameEx extends MediaSizeName {

		private static final long serialVersionUID = -3295166394641161848L;

		protected MediaSizeNameEx(int value) {
			super(value);
		}

		void enumerateValues(HashMap map) {
			EnumSyntax[] table = getEnumValueTable();
			for (int i = 0; i < table.length; i++)
				map.put(table[i].toString(), table[i]);
		}
	}

	public PrintView(PrinterDevice device, IPreviewView previewView, boolean setPaperSize) {
		super();
		mDevice = device;
		mPreviewView = previewView;
		mSetPaperSize = setPaperSize;
		// Keys "0" to "9" serve as feeder names: "1" and "9" both map to the main tray, and "0"
		// maps to a paper size rather than a tray.
		DEFAULT_TRAYS.put("0", MediaSizeName.ISO_A4);
		DEFAULT_TRAYS.put("1", MediaTray.MAIN);
		DEFAULT_TRAYS.put("2", MediaTray.MANUAL);
		DEFAULT_TRAYS.put("3", MediaTray.ENVELOPE);
		DEFAULT_TRAYS.put("4", MediaTray.LARGE_CAPACITY);

		DEFAULT_TRAYS.put("5", MediaTray.TOP);
		DEFAULT_TRAYS.put("6", MediaTray.MIDDLE);
		DEFAULT_TRAYS.put("7", MediaTray.BOTTOM);
		DEFAULT_TRAYS.put("8", MediaTray.SIDE);
		DEFAULT_TRAYS.put("9", MediaTray.MAIN);
		// dispose undoes both registrations.
		installPaintListener();
		registerExtensionListeners();
	}

	private void installPaintListener() {
		if (mPaintListener == null) {
			// Renders only the page at mCurrentPage, at zero offset, within the clip the device
			// passes; nothing is drawn while mPreviewView is null or has no view for that index.
			mPaintListener = new PaintListener() {
				public void paint(Device device, Rectangle clipRect) {
					if (mPreviewView != null) {
						IPreviewPageView page = mPreviewView.getPageView(mCurrentPage);
						if (page != null) {
							page.render(device, clipRect, 0, 0, false, null);
						}
					}
				}
			};
			mDevice.addPaintListener(mPaintListener);
		}
	}

	private void removePaintListener() {
		mDevice.removePaintListener(mPaintListener);
	}

	/**
	 * Pairs a tray with the pages fed from it and, after splitRangesOnDuplexMode, their duplex
	 * setting; mDuplex is not final because checkSingleDuplexRange overwrites it.
	 */
	private static class PrinterTrayRange {
		private final Media mTray;
		private final PageRanges mRange;
		private Sides mDuplex;

		PrinterTrayRange(Media tray, PageRanges range, Sides duplex) {
			mTray = tray;
			mRange = range;
			mDuplex = duplex;
		}

		PrinterTrayRange(Media tray, PageRanges range) {
			this(tray, range, null);
		}

		PageRanges getRange() {
			return mRange;
		}

		Media getTray() {
			return mTray;
		}

		public Sides getDuplex() {
			return mDuplex;
		}
	}

	/**
	 * Adds the 1-based pages from to to to the range of the media resolved for trayName_:
	 * DEFAULT_TRAYS first, then MEDIA_TRAYS, otherwise defaultTray, so an empty, null or unknown
	 * name lands on defaultTray.
	 */
	private void createPageRange(int from, int to, final String trayName_, Media defaultTray,
			HashMap<Media, PrinterTrayRange> ranges) {
		String trayName = trayName_;
		Media mediaTray = defaultTray;
		if (trayName != null && trayName.length() > 0) {
			Media tray = DEFAULT_TRAYS.get(trayName);
			if (tray == null) {
				tray = MEDIA_TRAYS.get(trayName);
			}
			if (tray != null) {
				mediaTray = tray;
			}
		}
		PrinterTrayRange trayRange = ranges.get(mediaTray);
		PageRanges range = trayRange == null ? null : trayRange.getRange();
		// A tray seen before gets the new interval appended, so one tray can own disjoint
		// intervals, e.g. {1-2, 4-5} when page 3 comes from another tray.
		if (range == null) {
			range = new PageRanges(from, to);
		} else {
			int[][] previous = range.getMembers();
			int newLen = previous.length + 1;
			int[][] newrange = new int[newLen][2];
			System.arraycopy(previous, 0, newrange, 0, previous.length);
			newrange[newLen - 1][0] = from;
			newrange[newLen - 1][1] = to;
			range = new PageRanges(newrange);
		}
		ranges.put(mediaTray, new PrinterTrayRange(mediaTray, range));
	}

	/**
	 * Splits each tray range wherever the page duplex mode changes. The mode in effect carries
	 * over from one range to the next in list order, so a page without its own mode inherits the
	 * mode before it.
	 */
	private ArrayList<PrinterTrayRange> splitRangesOnDuplexMode(ArrayList<PrinterTrayRange> ranges) {
		ArrayList<PrinterTrayRange> result = new ArrayList<PrinterTrayRange>();
		Sides duplex = null;
		IPreview preview = mPreviewView.getPreview();
		int cnt = ranges.size();
		for (int i = 0; i < cnt; i++) {
			duplex = splitRangeOnDuplexMode(preview, duplex, ranges.get(i), result);
		}
		return result;
	}

	/**
	 * Returns the mode in effect after the range so the caller can pass it on; first stays -1
	 * until a change is seen. Example: starting from null, range 1-4 with pages 1-2 simplex and
	 * 3-4 long edge yields [1-2 ONE_SIDED] and [3-4 TWO_SIDED_LONG_EDGE].
	 */
	private Sides splitRangeOnDuplexMode(IPreview preview, Sides currentDuplex_, PrinterTrayRange range, List<PrinterTrayRange> result) {
		Sides currentDuplex = currentDuplex_;
		int[][] sides = range.getRange().getMembers();
		for (int i = 0; i < sides.length; i++) {
			int from = sides[i][0];
			int to = sides[i][1];
			int first = -1;
			for (int j = from; j <= to; j++) {
				// Range members are 1-based page numbers, but getPageDuplexMode takes a 0-based
				// index.
				Sides duplex = getPageDuplexMode(j - 1, currentDuplex);
				if ( !compareDuplex(currentDuplex, duplex)) {
					// Duplex mode changed within this range
					if (first < from) {
						first = from;
					}
					// Skips an empty interval when the change falls on the interval's first page.
					if (first < j) {
						result.add(new PrinterTrayRange(range.getTray(), new PageRanges(first, j - 1), currentDuplex));
					}
					first = j;
					currentDuplex = duplex;
				}
			}
			// Emits the tail of the interval; if no change was seen, first is still -1 and the
			// whole interval goes out with the current mode.
			if (first <= to) {
				if (first < from) {
					first = from;
				}
				result.add(new PrinterTrayRange(range.getTray(), new PageRanges(first, to), currentDuplex));
			}
		}
		return currentDuplex;
	}

	/**
	 * Null-safe equality in which two nulls count as equal.
	 */
	private boolean compareDuplex(Sides current, Sides next) {
		return current == null ? next == null : current.equals(next);
	}

	/**
	 * Maps the page's DuplexMode ident to Sides: 0 to ONE_SIDED, 1 and 3 to short edge, 2 and 4 to
	 * long edge. A page without a mode keeps current; a negative index, an index past all pages or
	 * any other ident gives null.
	 */
	private Sides getPageDuplexMode(int index, Sides current) {
		if (index < 0) {
			return null;
		}
		// Subtracting page counts only checks that the page exists in some document; the page view
		// itself is fetched by the global index.
		int globalIndex = index;
		for (int i = 0; i < mPreviewView.getDocumentCount(); i++) {
			IPreviewDocumentView document = mPreviewView.getDocument(i);
			int pageCount = document.getPageCount();
			if (index < pageCount) {
				IPreviewPage page = mPreviewView.getPageView(globalIndex).getPreviewPage();
				DuplexMode duplexMode = page.getDuplexMode();
				if (duplexMode == null) {
					return current;
				}
				switch (duplexMode.getIdent()) {
				// Simplex
				case 0:
					return Sides.ONE_SIDED;
				// Short edge
				case 1:
				case 3:
					return Sides.TWO_SIDED_SHORT_EDGE;
				// Long edge
				case 2:
				case 4:
					return Sides.TWO_SIDED_LONG_EDGE;
				default:
					break;
				}
			}
			index -= pageCount;
		}
		return null;
	}

	/**
	 * Groups consecutive pages into runs by feeder name, compared ignoring case; a null name
	 * continues the current run. Example: pages 1-2 on tray A, 3 on B and 4-5 on A yield A 1-2, B
	 * 3, A 4-5 in that order.
	 */
	private ArrayList<PrinterTrayRange> getPrinterTrayRanges(Media defaultTray) {
		HashMap<Media, PrinterTrayRange> current = new HashMap<Media, PrinterTrayRange>();
		String lastTrayName = null;
		boolean lastTrayNameSet = false;
		int lastIndex = 0;
		int pageNumber = 1;
		int first = 0;
		for (int i = 0; i < mPreviewView.getDocumentCount(); i++) {
			IPreviewDocumentView document = mPreviewView.getDocument(i);
			for (int j = 0; j < document.getPageCount(); j++) {
				// j + first is the 0-based global index of page j of document i, and pageNumber is
				// the same page counted from 1.
				IPreviewPage page = mPreviewView.getPageView(j + first).getPreviewPage();
				String tray = page.getFeederName();
				if ( !lastTrayNameSet) {
					lastTrayName = page.getFeederName();
					lastIndex = pageNumber;
					lastTrayNameSet = true;
				}
				if (tray != null && !tray.equalsIgnoreCase(lastTrayName)) {
					createPageRange(lastIndex, pageNumber - 1, lastTrayName, defaultTray, current);
					lastIndex = pageNumber;
					lastTrayName = page.getFeederName();
				}
				pageNumber++;
			}
			first += document.getPageCount();
		}
		// Closes the last run; at this point pageNumber - 1 equals the total page count.
		if (lastIndex <= pageNumber - 1) {
			createPageRange(lastIndex, pageNumber - 1, lastTrayName, defaultTray, current);
		}

		// Now that we have determined all ranges for all trays
		// we must reduce ranges containing more than one number interval to
		// several entries having only one interval to allow
		// the range intersection algorithm later on to work correctly.
		ArrayList<PrinterTrayRange> result = new ArrayList<PrinterTrayRange>();
		Iterator<PrinterTrayRange> iter = current.values().iterator();
		while (iter.hasNext()) {
			PrinterTrayRange element = iter.next();
			PageRanges range = element.getRange();
			int[][] members = range.getMembers();
			if (members.length == 1) {
				result.add(element);
			} else {
				for (int i = 0; i < members.length; i++) {
					PageRanges newRange = new PageRanges(members[i][0], members[i][1]);
					result.add(new PrinterTrayRange(element.getTray(), newRange));
				}
			}
		}
		// And last not least sort the range list. This is required for the
		// range intersection algorithm
		Collections.sort(result, new Comparator() {
			public int compare(Object o1, Object o2) {
				int cmp = 0;
				PrinterTrayRange r1 = (PrinterTrayRange) o1;
				PrinterTrayRange r2 = (PrinterTrayRange) o2;
				int s1 = r1.getRange().next(-1);
				int s2 = r2.getRange().next(-1);
				if (s1 < s2) {
					cmp = -1;
				} else if (s1 > s2) {
					cmp = +1;
				}
				return cmp;
			}
		});
		return result;
	}

	/**
	 * Narrows each interval of sub to the first and last of its pages that are contained in all.
	 * Intervals without such pages are dropped. The intervals of sub are modified in place.
	 * Returns null if either range is null or nothing remains.
	 */
	PageRanges getRangeIntersection(PageRanges sub, PageRanges all) {
		if (sub == null || all == null) {
			return null;
		}
		int[][] subMembers = sub.getMembers();
		ArrayList<int[]> result = new ArrayList<int[]>();
		for (int i = 0; i < subMembers.length; i++) {
			int[] subField = subMembers[i];
			boolean foundStart = false;
			for (int j = subField[0]; j <= subField[1]; j++) {
				if (all.contains(j)) {
					subField[0] = j;
					foundStart = true;
					break;
				}
			}
			// Only the ends are narrowed, so pages inside the interval that all lacks are kept:
			// sub 1-10 against all {3-4, 8-9} gives 3-9.
			if (foundStart) {
				for (int j = subField[1]; j >= subField[0]; j--) {
					if (all.contains(j)) {
						subField[1] = j;
						result.add(subField);
						break;
					}
				}
			}
		}
		return createRange(result);
	}

	/**
	 * Returns null for an empty list; otherwise builds a PageRanges in which one-element members,
	 * as handlePageSides adds them, stand for single pages.
	 */
	private PageRanges createRange(ArrayList<int[]> result) {
		int count = result.size();
		if (count == 0) {
			return null;
		}
		int[][] resultMembers = new int[count][];
		for (int i = 0; i < count; i++) {
			int[] next = result.get(i);
			resultMembers[i] = next;
		}
		return new PageRanges(resultMembers);
	}

	/**
	 * A null or empty list selects every pass, including index -1; otherwise only the listed
	 * indexes are selected.
	 */
	private boolean printDuplicate(int duplicate, int[] duplicates) {
		if (duplicates == null || duplicates.length == 0) {
			return true;
		}
		for (int i = 0; i < duplicates.length; i++) {
			if (duplicates[i] == duplicate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks pages in global order and inserts a blank into the document wherever a duplex page
	 * marked FRONT or BACK would land on the other side. It returns the requested pages renumbered
	 * to their shifted positions. shift counts the blanks inserted so far, and front tracks the
	 * side the next page falls on. Example: in duplex mode, requesting only page 1 when it is
	 * marked BACK inserts a blank before it and returns {1, 2}.
	 */
	private PageRanges handlePageSides(PageRanges pagesToPrint) {
		ArrayList<int[]> result = new ArrayList<int[]>();
		int first = 0;
		int previous = -1;
		int current = pagesToPrint.next(-1);
		int shift = 0;
		DuplexMode currentDuplex = null;
		for (int i = 0; i < mPreviewView.getDocumentCount(); i++) {
			boolean front = true;
			IPreviewDocumentView doc = mPreviewView.getDocument(i);
			for (int j = 0; j < doc.getPageCount(); j++) {
				IPreviewPageView pageView = mPreviewView.getPageView(j + first);
				IPreviewPage page = pageView.getPreviewPage();
				DuplexMode duplexMode = page.getDuplexMode();
				// A page that states a mode different from the one in effect starts a new sequence
				// on a front side; pages without a mode keep the mode in effect.
				if (duplexMode != null && (currentDuplex == null || !currentDuplex.equals(duplexMode))) {
					currentDuplex = duplexMode;
					front = true;
				}
				if (currentDuplex == null || DuplexMode.SIMPLEX.equals(currentDuplex)) {
					// Simplex printing needs no empty pages
				} else {
					PageSide side = page.getPageSide();
					if (side != null && side != PageSide.NEXT) {
						// Page is on the wrong side: insert an empty page before it
						if (front == PageSide.BACK.equals(side) || front != PageSide.FRONT.equals(side)) {

							// After the insertion the real page sits at j + 1, so j skips past the
							// blank, and shift grows so later requested numbers map one slot
							// further on.
							doc.insertEmptyPage(j);
							int which = front ? current : previous;
							if (which + shift - 1 == j + first) {
								result.add(new int[] { which + shift });
							}
							shift++;
							j++;
							front = !front;
						}
					}
				}
				// current + shift - 1 is the 0-based slot of the next requested page after the
				// blanks so far; on a match the shifted number is kept and the next requested page
				// is fetched.
				if (current + shift - 1 == j + first) {
					result.add(new int[] { current + shift });
					previous = current;
					current = pagesToPrint.next(current);
					front = !front;
				}
			}
			// Read after insertions, so first includes any blanks this document received.
			first += doc.getPageCount();
		}
		return createRange(result);
	}
	/**
	 * Prints the pages of the preview to the printer, one print job per document, duplicate and tray range.
	 */
	public void print(PrinterJob printerJob, PrintRequestAttributeSet attr, int[] duplicates,
			PrinterConfigurationOptions printerOptions, IProgress progress) throws PrinterException {
		try {
			mPrinterJob = printerJob;
			firePrintStarted();
			// Registering the Pageable as well lets each page get its own format from
			// getPageFormat.
			printerJob.setPrintable(this);
			printerJob.setPageable(this);
			try {
				// A ClassCastException in this tray lookup leaves DEFAULT_TRAYS with whatever
				// entries were set so far, and printing continues.
				PrintService printService = printerJob.getPrintService();
				Media[] supported = (Media[]) printService.getSupportedAttributeValues(Media.class, null, attr);
				HashMap supportedTrays = new HashMap();
				for (int i = 0; i < supported.length; i++) {
					if (supported[i] instanceof javax.print.attribute.standard.MediaTray) {
						javax.print.attribute.standard.MediaTray tray = (javax.print.attribute.standard.MediaTray) supported[i];
						supportedTrays.put(tray.toString(), tray);
					}
				}

				// Each tray option whose value names a tray the service offers adds or replaces
				// the DEFAULT_TRAYS entry under that option's tray name, so page feeder names
				// reach the printer's own trays.
				printerOptions.assign(printService, false);
				Iterator<ConfigurationOption> it = printerOptions.getTrayOptions();
				while (it.hasNext()) {
					ConfigurationOption opt = it.next();
					MediaTray tray = (MediaTray) supportedTrays.get(opt.getValueAsObject());
					if (tray != null) {
						DEFAULT_TRAYS.put(PrinterConfigurationOptions.getTrayName(opt), tray);
					}
				}
			} catch (ClassCastException ignored) {

			}

			// Starts from the job's default page with the imageable area widened to the whole
			// paper; validatePage may narrow it to what the printer allows.
			mPageFormat = printerJob.defaultPage();
			Paper paper = mPageFormat.getPaper();
			paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
			mPageFormat.setPaper(paper);
			mPageFormat = printerJob.validatePage(mPageFormat);

			// The media requested in attr, or ISO A4 if none, is used for pages whose feeder name
			// resolves to nothing.
			Media defaultTray = (Media) attr.get(Media.class);
			if (defaultTray == null) {
				defaultTray = MediaSizeName.ISO_A4;
			}
			PageRanges pagesToPrint = (PageRanges) attr.get(PageRanges.class);
			// Must run before the tray and duplex ranges are built, because it inserts blank pages
			// and so changes page numbering.
			pagesToPrint = handlePageSides(pagesToPrint);
			ArrayList<PrinterTrayRange> trayRanges = getPrinterTrayRanges(defaultTray);
			trayRanges = splitRangesOnDuplexMode(trayRanges);
			int count = trayRanges.size();
			mProgress = progress;
			// Counts the pages the print loop below will send, using the same intersections: for
			// each document, the number of selected passes times the pages in its share of each
			// tray range. Example: a 4-page document with one duplicate, no filter and all pages
			// requested counts 2 x 4 = 8.
			if (mProgress != null) {
				int pgCount = 0;
				int firstDocPage = 1;
				for (int doc = 0; doc < mPreviewView.getDocumentCount(); doc++) {
					IPreviewDocumentView docView = mPreviewView.getDocument(doc);
					int lastDocPage = firstDocPage + docView.getPageCount() - 1;
					int copies = 0;
					for (int dup = -1; dup < docView.getDuplicateCount(); dup++) {
						if (printDuplicate(dup, duplicates)) {
							copies++;
						}
					}
					for (int i = 0; i < count; i++) {
						PrinterTrayRange trayRange = trayRanges.get(i);
						PageRanges toPrint = getRangeIntersection(trayRange.getRange(), pagesToPrint);
						toPrint = getRangeIntersection(toPrint, new PageRanges(firstDocPage, lastDocPage));
						if (toPrint != null) {
							int[][] members = toPrint.getMembers();
							for (int j = 0; j < members.length; j++) {
								pgCount += (members[j][1] - members[j][0] + 1) * copies;
							}
						}
					}
					firstDocPage = lastDocPage + 1;
				}
				if (pgCount > 0) {
					mProgress.setProgressRange(1, pgCount);
					mProgress.setProgressIndeterminate(false);
				}
			}
			// May replace the ranges' duplex values with the requested Sides when the document
			// uses a single mode throughout.
			Attribute duplex = attr.get(Sides.class);
			if (duplex != null) {
				checkSingleDuplexRange(trayRanges, (Sides) duplex);
			}
			int firstPage = 1;
			// firstPage and lastPage are this document's 1-based global page numbers, so each job
			// prints only pages of the current document.
			for (int doc = 0; doc < mPreviewView.getDocumentCount(); doc++) {
				IPreviewDocumentView docView = mPreviewView.getDocument(doc);
				int lastPage = firstPage + docView.getPageCount() - 1;
				try {
					for (int dup = -1; dup < docView.getDuplicateCount(); dup++) {
						if (printDuplicate(dup, duplicates)) {
							// Selects which pass the page views render; the finally block resets
							// it to -1 even when a job throws.
							docView.setDuplicateIndex(dup);
							for (int i = 0; i < count; i++) {
								PrinterTrayRange trayRange = trayRanges.get(i);
								PageRanges toPrint = getRangeIntersection(trayRange.getRange(), pagesToPrint);
								toPrint = getRangeIntersection(toPrint, new PageRanges(firstPage, lastPage));
								if (toPrint != null) {
									// attr.add replaces the earlier value of the same category, so
									// each job carries its own range and tray; a range without its
									// own Sides keeps whatever Sides attr already holds.
									attr.add(toPrint);
									attr.add(trayRange.getTray());
									if (trayRange.getDuplex() != null) {
										attr.add(trayRange.getDuplex());
									}
									mProgress = progress;
									Debug.message("Printing local printer print job: " + printerJob.getJobName(),
											4);
									printerJob.print(attr);
								}
							}
						}
					}
				} finally {
					docView.setDuplicateIndex(-1);
				}
				firstPage = lastPage + 1;
			}
		} catch (PrinterException ex) {
			// The cancel path ends quietly after cancelling the job, while other printer errors
			// are reported and rethrown; listeners get printFinished in both cases.
			if (ABORTED_PRINTING.equals(ex.getMessage())) {
				Debug.message(ex.getMessage(), 4);
				printerJob.cancel();
			} else {
				Debug.reportException("Error printing document.", ex);
				throw ex;
			}
		} finally {
			firePrintFinished();
		}

	}

	/**
	 * A RuntimeException from one listener is reported and stops neither the other listeners nor
	 * the print.
	 */
	private void firePrintFinished() {
		if (mExtensionListeners != null) {
			for (PrintExtensionListener listener : mExtensionListeners) {
				try {
					listener.printFinished();
				} catch (RuntimeException e) {
					Debug.reportException(
							"The Editor Extension Listener " + listener
									+ " threw a runtime exception in beforeDocumentSaved().", e);
				}
			}
		}
	}

	/**
	 * Same contract as firePrintFinished; it runs before the job is configured.
	 */
	private void firePrintStarted() {
		if (mExtensionListeners != null) {
			for (PrintExtensionListener listener : mExtensionListeners) {
				try {
					listener.printStarted();
				} catch (RuntimeException e) {
					Debug.reportException(
							"The Editor Extension Listener " + listener
									+ " threw a runtime exception in beforeDocumentSaved().", e);
				}
			}
		}
	}

	/**
	 * Sets every range's duplex to defaultDuplexMode only when the ranges agree on one other mode.
	 * The scan returns at the first explicit value that differs from the first value seen, and a
	 * range without a duplex value that comes before any explicit one counts as defaultDuplexMode.
	 * Example: all ranges TWO_SIDED_LONG_EDGE with ONE_SIDED requested become ONE_SIDED; long edge
	 * followed by short edge is left unchanged.
	 */
	private void checkSingleDuplexRange(List<PrinterTrayRange> ranges, Sides defaultDuplexMode) {
		Sides last = null;
		for (Iterator<PrinterTrayRange> iter = ranges.iterator(); iter.hasNext();) {
			PrinterTrayRange range = iter.next();
			if (range.getDuplex() != null) {
				if (last == null) {
					last = range.getDuplex();
				} else {
					if (last.equals(range.getDuplex())) {
						continue;
					}
					return;
				}
			} else {
				if (last == null) {
					last = defaultDuplexMode;
				}
			}
		}
		// There is nothing to change when no mode was found or the single mode already equals the
		// requested one.
		if (last == null || last.equals(defaultDuplexMode)) {
			return;
		}
		for (Iterator<PrinterTrayRange> iter = ranges.iterator(); iter.hasNext();) {
			PrinterTrayRange range = iter.next();
			range.mDuplex = defaultDuplexMode;
		}
	}

	/**
	 * Called by the print system for each page index. Cancellation throws the abort exception, and
	 * an index past the last page ends the job; otherwise mCurrentPage is set so the device's
	 * paint listener renders that page.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		if (mProgress != null && mProgress.isCanceled()) {
			throw new PrinterException(ABORTED_PRINTING);
		}
		if (pageIndex >= mPreviewView.getPageCount()) {
			return NO_SUCH_PAGE;
		}
		mCurrentPage = pageIndex;

		// Progress advances only for calls whose Graphics is not sun.print.PeekGraphics; the peek
		// pass instead gets the AVOID_CONVERSIONS hint before drawing.
		if ("sun.print.PeekGraphics".equals(graphics.getClass().getName())) {
			((Graphics2D) graphics).setRenderingHint(WorkaroundForSunGraphics2D.AVOID_CONVERSIONS, Boolean.TRUE);
			mDevice.doPrint(graphics, pageFormat);
		} else {
			if (mProgress != null) {
				mProgress.progress(1);
			}
			mDevice.doPrint(graphics, pageFormat);
		}
		return PAGE_EXISTS;
	}

	public void dispose() {
		removePaintListener();
		unregisterExtensionListeners();
	}

	/**
	 * Page indexes handed to the print system are global across all documents of the preview.
	 */
	public int getNumberOfPages() {
		return mPreviewView.getPageCount();
	}

	/**
	 * Requires print to have set mPageFormat and mPrinterJob first. Page dimensions are divided by
	 * 1000 and swapped for landscape: a page 600000 wide and 800000 high gives 600 x 800 in
	 * portrait and 800 x 600 in landscape.
	 */
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		IPreviewPageView page = mPreviewView.getPageView(pageIndex);
		double width, height;
		if (page.getPreviewPage().isLandscape()) {
			mPageFormat.setOrientation(PageFormat.LANDSCAPE);
			width = page.getHeight() / 1000.0;
			height = page.getWidth() / 1000.0;
		} else {
			mPageFormat.setOrientation(PageFormat.PORTRAIT);
			width = page.getWidth() / 1000.0;
			height = page.getHeight() / 1000.0;
		}
		if (mSetPaperSize) {
			Paper paper = mPageFormat.getPaper();
			paper.setImageableArea(0, 0, width, height);
			paper.setSize(width, height);
			mPageFormat.setPaper(paper);
			if (Debug.isTraceEnabled()) {
				Debug.message("Local print: Set paper size " + width + "x" + height, 5);
			}
			// validatePage may adjust the size to what the printer supports, and the result
			// replaces mPageFormat for later pages.
			mPageFormat = mPrinterJob.validatePage(mPageFormat);
		}
		return mPageFormat;
	}

	/**
	 * This object prints every page, drawing whichever page mCurrentPage points to.
	 */
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		return this;
	}

	/**
	 * Asks every PrintExtensionServiceProvider for a listener and registers each non-null one; the
	 * list stays null when there is no provider, which the fire methods check.
	 */
	private void registerExtensionListeners() {
		Iterator<PrintExtensionServiceProvider> iter = UI.getInstance().getExtensionServiceProviders(
				PrintExtensionServiceProvider.class);
		if (iter.hasNext()) {
			mExtensionListeners = new ArrayList<PrintExtensionListener>();
			while (iter.hasNext()) {
				PrintExtensionServiceProvider prd = iter.next();
				PrintExtensionListener listener = prd.newPrintExtensionListener();
				if (listener != null) {
					mExtensionListeners.add(listener);
					listener.register();
				}
			}
		}
	}

	/**
	 * Calls unregister on each listener but keeps the list itself.
	 */
	private void unregisterExtensionListeners() {
		if (mExtensionListeners != null) {
			int cnt = mExtensionListeners.size();
			for (int i = 0; i < cnt; i++) {
				PrintExtensionListener listener = mExtensionListeners.get(i);
				listener.unregister();
			}
		}
	}
}
