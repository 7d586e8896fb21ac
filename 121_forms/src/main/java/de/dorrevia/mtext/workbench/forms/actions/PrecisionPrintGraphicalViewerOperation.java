package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.common.device.PrinterGraphics;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PrintFigureOperation;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.print.PrintGraphicalViewerOperation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.widgets.Display;

/**
 * Like base class, has "precision" (true WYSIWYG) printing
 * 
 *
 */
@SuppressWarnings("nls")
public class PrecisionPrintGraphicalViewerOperation extends PrintGraphicalViewerOperation {

	private PrinterGraphics mPrinterGraphics;
	private SWTGraphics mGraphics;
	private GC mPrinterGC;

	/**
	 * Constructor
	 * 
	 * @param printer
	 * @param graphicalViewer
	 */
	public PrecisionPrintGraphicalViewerOperation(Printer printer, GraphicalViewer graphicalViewer) {
		super(printer, graphicalViewer);
	}

	/**
	 * Cleans up graphics resources
	 */
	protected void cleanup() {
		// mGraphics and mPrinterGraphics are always created and disposed as a pair, so one null
		// check covers both.
		if (mGraphics != null) {
			mPrinterGraphics.dispose();
			mGraphics.dispose();
		}

		if (mPrinterGC != null) {
			mPrinterGC.dispose();
		}
	}

	/**
	 * Returns a new PrinterGraphics.
	 * Size it and scrolls it so that only the drawings on the current
	 * page are shown.
	 * 
	 * @return Graphics
	 */
	protected PrinterGraphics getPrinterGraphics() {
		// Disposes the previous pair first so repeated calls do not leak; mPrinterGC must already
		// exist, which run ensures.
		if (mPrinterGraphics != null) {
			mPrinterGraphics.dispose();
			mGraphics.dispose();
			mPrinterGraphics = null;
			mGraphics = null;
		}

		mGraphics = new SWTGraphics(mPrinterGC);
		mPrinterGraphics = new PrinterGraphics(mGraphics, getPrinter());
		setupGraphicsForPage(mPrinterGraphics);
		return mPrinterGraphics;
	}

	/**
	 * Sets up the graphics for the current page.
	 */
	protected void setupGraphicsForPage(PrinterGraphics pg) {
		Rectangle printRegion = getPrintRegion();
		// Clip before translating, so the clip is in printer coordinates and drawing then starts
		// at the print region's top-left.
		pg.clipRect(printRegion);
		pg.translate(printRegion.getTopLeft());
	}

	/**
	 * Runs the print job with a GC created for the printer.
	 * 
	 * @see org.eclipse.gef.print.PrintGraphicalViewerOperation#run(String) 
	 */
	public void run(String jobName) {
		// restorePrintSource and cleanup run whether or not the job starts; the GC is created only
		// after startJob succeeds, and cleanup checks it for null.
		preparePrintSource();
		Printer printer = getPrinter();
		if (printer.startJob(jobName)) {
			mPrinterGC = new GC(getPrinter(), SWT.LEFT_TO_RIGHT);
			printPages();
			printer.endJob();
		}
		restorePrintSource();
		cleanup();
	}

	/**
	 * Prints the figure page by page.
	 * 
	 * @see org.eclipse.gef.print.PrintGraphicalViewerOperation#printPages()
	 */
	protected void printPages() {
		Graphics graphics;
		IFigure figure;
		Rectangle area;
		int x, y;

		graphics = getPrinterGraphics();
		figure = getPrintSource();

		// Scaling is applied once to the shared graphics; each page below only adds a translation
		// inside pushState/popState, so translations do not accumulate.
		setupPrinterGraphicsFor(graphics, figure);

		area = getPageBounds(figure);
		x = area.x;
		y = area.y;

		Rectangle clipRect = new Rectangle();

		// Tiles the area in steps of the clip size reported after translating. x is reset after
		// each row, so an area two pages wide and three high prints six pages, left to right, then
		// top to bottom.
		for (; y < area.y + area.height; y += clipRect.height) {
			for (; x < area.x + area.width; x += clipRect.width) {
				graphics.pushState();
				getPrinter().startPage();
				graphics.translate(-x, -y);
				graphics.getClip(clipRect);
				clipRect.setLocation(x, y);
				graphics.clipRect(clipRect);
				figure.paint(graphics);
				getPrinter().endPage();
				graphics.popState();
			}
			x = area.x;
		}
	}

	/**
	 * Gets the bounds of the area of the figure which is printed. Overridden
	 * to get the entire drawing bounds, instead of just the bounds of the
	 * primary layer.
	 * 
	 * @param figure
	 * @return Rectangle
	 */
	protected Rectangle getPageBounds(IFigure figure) {
		LayerManager lm;
		Rectangle bounds;
		IFigure primaryLayer;
		IFigure mainFigure;
		IFigure child;
		int width;
		int height;

		// Measures the first child of the primary layer rather than the whole layer; falls back to
		// the figure bounds when the primary layer is missing or empty, and to the layer bounds
		// when that child has no children.
		lm =
			(LayerManager)getViewer().getEditPartRegistry().get(
				LayerManager.ID);
		primaryLayer = lm.getLayer(LayerConstants.PRIMARY_LAYER);
		if (primaryLayer != null && !primaryLayer.getChildren().isEmpty()) {
			mainFigure = (IFigure)primaryLayer.getChildren().get(0);
		} else {
			return figure.getBounds();
		}

		if (mainFigure != null && !mainFigure.getChildren().isEmpty()) {
			width = 0;
			height = 0;
			for (Object object:mainFigure.getChildren()) {
				if (!(object instanceof IFigure)) {
					continue;
				}
				child = (IFigure)object;
				bounds = child.getBounds();
				if (bounds.x + bounds.width > width) {
					width = bounds.x + bounds.width;
				}
				if (bounds.y + bounds.height > height) {
					height = bounds.y + bounds.height;
				}
			}
		} else {
			return primaryLayer.getBounds();
		}

		// Anchored at 0,0 and extended to the furthest right and bottom edges of the children;
		// children that are not figures are ignored.
		return new Rectangle(0, 0, width, height);
	}

	/**
	 * Sets up the Graphics object to properly scale all drawings on
	 * the current page to the current Printer resolution.
	 * 
	 * @param graphics
	 * @param figure
	 */
	protected void setupPrinterGraphicsFor(Graphics graphics, IFigure figure) {
		double scaleRatio;
		Rectangle printRegion;
		Rectangle bounds;
		double xScale;
		double yScale;

		// get scaling ratio
		scaleRatio =
			(double)getPrinter().getDPI().x / ((double)Display.getCurrent().getDPI().x * 1000d);

		// create a scaled-down printRegion
		printRegion = getPrintRegion();
		// The int fields receive the quotient truncated; e.g. printer 600 DPI and display 96 DPI
		// give scaleRatio 600 / 96000 = 0.00625, and a width of 4800 becomes 768000.
		printRegion.width /= scaleRatio;
		printRegion.height /= scaleRatio;

		// find X and Y scaling factors		
		bounds = getPageBounds(figure);
		// Ratios of the enlarged print region to the drawing bounds; the print mode picks which
		// one is multiplied into scaleRatio.
		xScale = ((double)printRegion.width) / ((double)bounds.width);
		yScale = ((double)printRegion.height) / ((double)bounds.height);

		// now scale the graphics object
		switch (getPrintMode()) {
			case PrintFigureOperation.FIT_WIDTH:
				graphics.scale(scaleRatio * xScale);
				break;
			case PrintFigureOperation.FIT_HEIGHT:
				graphics.scale(scaleRatio * yScale);
				break;
			case PrintFigureOperation.FIT_PAGE:
				graphics.scale(scaleRatio * Math.min(xScale, yScale));
				break;
			default:
				// Any other print mode applies scaleRatio alone, without fitting the drawing to
				// the page.
				graphics.scale(scaleRatio);
		}
		
		graphics.setForegroundColor(figure.getForegroundColor());
		graphics.setBackgroundColor(figure.getBackgroundColor());
		graphics.setFont(figure.getFont());
	}

	/**
	 * @see org.eclipse.gef.print.PrintFigureOperation#getPrintRegion()
	 */
	public Rectangle getPrintRegion() {
		// A new object on every call, because setupPrinterGraphicsFor divides its width and height
		// in place; the region is the full printer bounds.
		return new Rectangle(getPrinter().getBounds());
	}
}
