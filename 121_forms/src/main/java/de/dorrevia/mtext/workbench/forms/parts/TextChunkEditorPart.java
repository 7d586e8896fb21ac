/*
 * Renders one text chunk of a text window as a cached image inside a GEF editor, and maps its
 * property sheet entries onto the chunk and its parent window. On paint, the figure renders the
 * chunk's lines into a BufferedImage through a RendererGraphics2DDevice scaled to the current
 * zoom. It converts that image once to an SWT image and stretches it over the figure's bounds.
 * Both images stay cached until a zoom change, a refresh or deactivation discards them through
 * disposeImages. Position, spacing and rotation properties read and write the parent
 * TextWindowObject; font, text, colour and alignment go to the chunk through commands; selection
 * and dragging are passed to the parent edit part.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.java2d.RendererGraphics2DDevice;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.TextLineParser;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.graf.TSPHorizontal;
import de.dorrevia.mtext.editor.model.graf.TSPVertical;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.editor.ui.SwingFontManager;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.device.ScaledGraphics;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextWindowSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetFontCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetTextCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetTextStartPositionCommand;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.apache.fop.image.FontInfoContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class TextChunkEditorPart extends AbstractImageEditorPart {
	
	/**
	 * Left, lower start position, used both to ask the parent for its start-point shift and as the
	 * anchor handed to drawString, so the computed x,y is where each line group is anchored.
	 */
	private static final TextStartPosition TSP_LEFT_BASELINE = new TextStartPosition(TSPHorizontal.TSP_HORIZ_LEFT, TSPVertical.TSP_VERT_LOWER);
	
	/**
	 * Rendered text at the current zoom; null means it must be rebuilt on the next paint.
	 */
	private BufferedImage mBufferedImage;
	/**
	 * Created again on each rebuild with the zoom-derived scale; renderBufferredImage depends on
	 * it being set first.
	 */
	private RendererGraphics2DDevice mDevice;
	private SwingFontManager mFontManager;
	/**
	 * SWT copy of mBufferedImage holding native resources, which disposeImages must release.
	 */
	protected Image mSwtImage;
	/**
	 * Zoom the cached images were built for; a different zoom seen in paintFigure discards them.
	 */
	protected double mZoom;
	
	public TextChunkEditorPart(TextChunkObject model) {
		super(model);
	}

	/**
	 * For a chunk inside a vector graphic, each descriptor that can be made read-only is locked
	 * unless the parent graphic is fixed size. A missing parent syntax counts as fixed size, so
	 * the descriptors stay editable. Other models get the inherited descriptors unchanged.
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {
		IPropertyDescriptor[] propertyDescriptors = super.getPropertyDescriptors();
		
		DesignerObject model = getModel();
		if(model instanceof IVectorGraphicChild)
		{
			GrfVectorGraphicSyntax parentVectorGraphicSyntax = ((IVectorGraphicChild)model).getParentVectorGraphicSyntax();
			boolean fixedSize = parentVectorGraphicSyntax != null ? parentVectorGraphicSyntax.isFixedSize() : true;
			for(IPropertyDescriptor descriptor : propertyDescriptors)
			{
				if(descriptor instanceof IReadOnlyPropertyDescriptor)
					((IReadOnlyPropertyDescriptor)descriptor).setReadOnly(!fixedSize);
			}
		}
		
		return propertyDescriptors;
	}

	@Override
	protected PropertySourceDescriptors getPropertySourceDescriptors()
	{
		return PropertySourceDescriptors.TextChunk.INSTANCE;
	}

	protected IFigure createFigure()
	{
		ImageFigure figureImage = new ImageFigure() {
			protected void paintFigure(Graphics graphics)
			{
				// Zoom comes from the root edit part's zoom manager; a change drops both cached
				// images so the text is rendered again at the new scale.
				double zoom = ((PatternHelper.ScalableRoot) getViewer().getRootEditPart()).getZoomManager().getZoom();
				if(mZoom != zoom)
				{
					disposeImages();
					mZoom = zoom;
				}
				// setTransparency returns the previous alpha, which the finally block restores
				// even if painting throws.
				int alpha = setTransparency(graphics);
				try {
					Rectangle clipRect = getBounds();
					graphics.setClip(clipRect);
					if(mBufferedImage == null)
					{
						// Fallback scale when the graphics is not a ScaledGraphics; either value
						// is then converted with modelToScreen before the device is built.
						double scale = 0.001;
					    if (graphics instanceof ScaledGraphics)
							scale = ((ScaledGraphics) graphics).getAbsoluteScale();
					    scale = DesignerXYLayoutPolicy.modelToScreen(scale);
						mDevice = new RendererGraphics2DDevice(scale, scale);
						// Destination preview fonts are attached only when available; otherwise
						// the device keeps its own font setup.
						FontInfoContainer previewFonts = UI.getInstance().getDestinationPreviewFonts(null);	
						if(previewFonts != null)
							mDevice.setFontInfoContainer(previewFonts);
						// Must follow the creation of mDevice, since rendering sizes the image and
						// draws through the device.
						renderBufferredImage(graphics, clipRect);
					}
					// Converted once per rebuild; later paints at the same zoom reuse the SWT
					// image.
					if(mSwtImage == null)
					{
						ImageData imageData = CommonFigureHelper.convertImageToSWT(
								mBufferedImage);
						mSwtImage = new org.eclipse.swt.graphics.Image(
								Display.getDefault(), imageData);
					}
					
					final Rectangle frameRect = new Rectangle(clipRect.x(), clipRect.y(), clipRect.width(), clipRect.height());
					final org.eclipse.swt.graphics.Rectangle size = mSwtImage.getBounds();
					// Draws the whole SWT image stretched into the figure's bounds; for example, a
					// 240x60 image drawn into a 120x30 frame is halved.
					graphics.drawImage(mSwtImage, 0, 0, 
							size.width, size.height, 
							frameRect.x, frameRect.y, frameRect.width, frameRect.height);
				} finally {
					restoreTransparency(graphics, alpha);
				}
			}
		};
		// Clears any cache so that the first paint builds the images.
		refreshFigureImage(figureImage);
		return figureImage;
	}
	
	/**
	 * Dropping mBufferedImage forces a re-render, and the SWT image is disposed because discarding
	 * the reference does not free its native resources.
	 */
	protected void disposeImages()
	{
		mBufferedImage = null;
		if(mSwtImage != null)  
			mSwtImage.dispose();
		mSwtImage = null;
	}
	
	/**
	 * Returns the smallest x and the smallest y among the first coordinate pair of each path
	 * segment, each rounded to int. For a box with corners (-3.4, 10) and (5, -2.6) it gives (-3,
	 * -3). An empty path gives (Integer.MAX_VALUE, Integer.MAX_VALUE).
	 */
	private Point getMins(Shape shape)
	{
		PathIterator pathIterator = shape.getPathIterator(null);
		double point[] = new double[2];
		int y = Integer.MAX_VALUE;
		int x = Integer.MAX_VALUE;
		while(!pathIterator.isDone())
		{
			pathIterator.currentSegment(point);
			if(point[1]<y)
				y = (int)Math.round(point[1]);
			if(point[0]<x)
				x = (int)Math.round(point[0]);
			pathIterator.next();
		}
		return new Point(x, y);
	}
	
	/**
	 * Sizes a new ARGB image by converting the part's bounds back to model units and then to
	 * device pixels through mDevice, so mDevice must already be set. Text is drawn in style groups
	 * from the parent's start-point shift, moving down one 'A' height per line.
	 */
	public void renderBufferredImage(Graphics graphics, Rectangle clipRect)
	{

		TextChunkObject model = (TextChunkObject) getModel();
		TextWindowObject parentModel = (TextWindowObject) getParent().getModel();
		Rectangle bounds = getBounds();
		DesignerXYLayoutPolicy.screenToModel(bounds);
		int widthPx = mDevice.twipsToDeviceXDifInt(bounds.width);
		int heightPx = mDevice.twipsToDeviceYDifInt(bounds.height);

		// A zero pixel size in either direction yields a 1x1 transparent image, so the SWT
		// conversion in paintFigure still has an image to work on.
		if(widthPx==0 || heightPx==0)
		{
			mBufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			return;
		}
		mBufferedImage = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) mBufferedImage.createGraphics();
		
		mDevice.setGraphics(g);
		mDevice.setForceAntiAliasing(true); 
 
		
		// Determine font and its properties.
		FontInformation modelFont = model.getFont();
		FontData font = getFontManager().getFont(modelFont);
		// The height of 'A' in the chunk's base font is the line advance for every group; it is
		// read before getLines changes the style on modelFont.
		int charHeight = font.getCharHeight('A');

			
		// Determine text start point.
		Dimension tspShift = parentModel.getTspShift(TSP_LEFT_BASELINE);
		int x = tspShift.width;
		int y = tspShift.height;
		int rotation = model.getRotation();

		// Brings rotation into 0..359: -90 % 360 is -90, so 360 is added to give 270.
		rotation %= 360;
		if(rotation < 0)
		{
			rotation += 360;
		}

		if(rotation != 0)
		{
			// For rotated text the start point comes from the smallest x and y of the rotated
			// model bounds. x is the magnitude of that x, and y moves from the shift's height by
			// the magnitude of that y, down for angles below 180 and up otherwise. For example,
			// shift height 200 and minimum (-1200, 300) at 90 degrees give x=1200, y=500.
			Rectangle bounds2d =getModel().getBounds();
            Shape shape = TextWindowObject.getTransformedBoundingBox(bounds2d, rotation, tspShift);
            Point point = getMins(shape);
			if(rotation < 180)
			{
				x = Math.abs(point.x);
				y = tspShift.height + Math.abs(point.y);
			} else
			{
				x = Math.abs(point.x);
				y = tspShift.height - Math.abs(point.y);
			}
			
			
		}

		// Render lines.
		int characterSpacing = parentModel.getSizeValue().width;
		try
		{
			// The character spacing passed to drawString is the width of the parent's size value,
			// the same value the CHAR_SPACING property edits. A null result from getLines draws
			// nothing.
			ArrayList<SameStyledLines> lines = getLines(model, modelFont);
			if(lines != null)
			{
			    for (SameStyledLines l : lines)
			    {
			        String text[] = l.mlines.toArray(new String[l.mlines.size()]);
			        // Each group is drawn in one call with its own font, and y then moves past all
			        // its lines; 3 lines at charHeight 240 add 720 before the next group.
			        mDevice.drawString(x, y, 0, charHeight,
			                TSP_LEFT_BASELINE, rotation, characterSpacing, l.mFontData, text);
			        y += charHeight * text.length;
			    }
			}
		} catch(RuntimeException e)
		{
			
		}
		finally
		{
			// Runs whether drawing succeeded or threw, releasing the Graphics2D from
			// createGraphics; the image keeps whatever was drawn.
			g.dispose();
		}
	}

    /**
     * A run of consecutive display lines that share one style, together with the font they are
     * drawn in.
     */
    private class SameStyledLines {
        private FontData mFontData;
        private ArrayList<String> mlines;
        public SameStyledLines(FontData fd, ArrayList<String> lines) {
            mFontData = fd;
            mlines = lines;
        }
        public String toString() {
            return "" + mFontData.toString() + " " + mlines.toString();
        }
    }

	private ArrayList<TextChunkEditorPart.SameStyledLines> getLines(TextChunkObject model, FontInformation modelFont)
	{
		String sourceLines[] = model.getLines();
		String displayTexts[] = model.getDisplayTexts();
		
        if ((sourceLines.length > 0) && (displayTexts.length > 0))
        {
		       ArrayList<String> lines = new ArrayList<String> ();
		       ArrayList<TextChunkEditorPart.SameStyledLines> texts = new ArrayList<SameStyledLines>();
		       TextLineParser parser = new TextLineParser();
		       FontData currFont = getLineFont(parser, modelFont, sourceLines[0]);
		       int currStyle = currFont.getStyle();
		       lines.add(displayTexts[0]);
		       for (int i = 1; i < sourceLines.length; i++)
		       {
		           FontData newFont = getLineFont(parser, modelFont, sourceLines[i]);
                   int newStyle = newFont.getStyle();
		    	   // Only a style change starts a new run, since the fonts here differ from
		    	   // modelFont only by style.
		    	   if (currStyle != newStyle)
		    	   {
		    		   texts.add(new SameStyledLines(currFont, lines));
		    		   lines = new ArrayList<String>();
		    		   currFont = newFont;
		    		   currStyle = newStyle;
		    	   }
		    	   lines.add(displayTexts[i]);
		       }
               if (!lines.isEmpty())
               {
            	   texts.add(new SameStyledLines(currFont, lines));
               }
		       return texts;
		}
		return null;
	}
	
	/**
	 * Sets the style parsed from the line on baseFont itself, then looks up the matching font, so
	 * the passed FontInformation keeps the style of the last line parsed.
	 */
	private FontData getLineFont(TextLineParser parser, FontInformation baseFont, String line)
	{
        int lineStyle = parser.parse(null, line);
        baseFont.setStyle(lineStyle);
        FontData font = getFontManager().getFont(baseFont);
        return font;
	}
	
	/**
	 * Created on first use and kept for the life of this part.
	 */
	public SwingFontManager getFontManager()
	{
		if(mFontManager == null)
			mFontManager = new SwingFontManager();
		return mFontManager;
	}

	/**
	 * After the inherited visual refresh, the cached image is discarded so the next paint reflects
	 * the changes.
	 */
	@Override
    protected void refreshVisualProperties() {
    	super.refreshVisualProperties();
        refreshFigureImage((ImageFigure) getFigure());
    }

	/**
	 * Drops both cached images and asks for a repaint, which rebuilds them in paintFigure.
	 */
	@Override
	protected void refreshFigureImage(ImageFigure figureImage) {
        disposeImages();
        figureImage.repaint();
	}

	/**
	 * The bounds belong to the parent window, so a bounds refresh is handed to the parent edit
	 * part.
	 */
	@Override
	protected void refreshBounds() {
		SimpleObjectEditorPart parent = (SimpleObjectEditorPart)getParent();
        parent.refreshBounds();
	}

	/**
	 * Places the chunk figure at the parent's origin with a copy of the rotated bounds grown by
	 * one in each direction; 100x20 becomes 101x21 at (0,0). The copy leaves getBounds' result
	 * untouched. The image is then rebuilt for the new size.
	 */
	@Override
	void refreshPosition() {
		Rectangle bounds = getBounds().getCopy();
		bounds.width++;
		bounds.height++;
		bounds.setLocation(0, 0);
		((GraphicalEditPart)getParent()).setLayoutConstraint(this, getFigure(), bounds);
        refreshFigureImage((ImageFigure) getFigure());
	}
	
	/**
	 * Position, spacing, rotation and standard-width values come from the parent window, the rest
	 * from the chunk. Alignment ids not listed fall out of the switch, and null is returned.
	 */
	public Object getPropertyValue(Object id)
	{
		Object value = null;
		TextChunkObject model = (TextChunkObject) getModel();
		TextWindowObject parentModel = (TextWindowObject) getParent().getModel();

		// The shown X is the parent's x plus its start-point shift when the parent element is a
		// GrfTextWindowSyntax; 1000 plus 200 shows 1200. setPropertyValue subtracts the same
		// shift.
		if("X_POS_PROPERTY".equals(id))
		{
			int x = parentModel.getBounds().x;
			if(parentModel.getElement() instanceof GrfTextWindowSyntax)
			{
				de.dorrevia.mtext.editor.device.Point shift = ((GrfTextWindowSyntax)parentModel.getElement()).getTspShift();
				x += shift.getX();
			}

		    return new UnitValue(x, UnitValue.INTERNAL);
		}
		else if("Y_POS_PROPERTY".equals(id))
		{
			int y = parentModel.getBounds().y;
			if(parentModel.getElement() instanceof GrfTextWindowSyntax)
			{
				de.dorrevia.mtext.editor.device.Point shift = ((GrfTextWindowSyntax)parentModel.getElement()).getTspShift();
				y += shift.getY();
			}

		    return new UnitValue(y, UnitValue.INTERNAL);
		}
		else if("CHAR_SPACING_PROPERTY".equals(id))
		{
			int spacing = parentModel.getSizeValue().width;
		    return new UnitValue(spacing, UnitValue.INTERNAL);
		}
		else if("HORIZ_ALIGN_PROPERTY".equals(id))
		{
			TSPHorizontal horizontalTSP = model.getTextStartPosition().getHorizontal();
			// Maps horizontal id 4, 8 or 12 to index 0, 1 or 2, the indices that setPropertyValue
			// turns into LEFT, MIDDLE and RIGHT.
			switch (horizontalTSP.getId())
	        {
			case 4:
				return 0;
				
			case 8:
				return 1;
				
			case 12:
				return 2;
			}
		}
		else if("VERT_ALIGN_PROPERTY".equals(id))
		{
			TSPVertical verticalTSP = model.getTextStartPosition().getVertical();
			// Maps vertical id 1, 2 or 3 to index 0, 1 or 2, the indices that setPropertyValue
			// turns into UPPER, CENTER and LOWER.
			switch (verticalTSP.getId())
	        {
			case 1:
				return 0;
				
			case 2:
				return 1;
				
			case 3:
				return 2;
			}
		}
		else if("FONT_PROPERTY".equals(id))
		{
		    FontInformation fi = model.getFont();
		    return fi;
		}
		else if("TEXT_PROPERTY".equals(id))
		{
			// The edited file comes from the active editor's input; it is null with no active
			// page, no active editor, or an input that does not adapt to IFile.
			IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
			IEditorPart activeEditor = activePage == null ? null : activePage.getActiveEditor();
			IFile editedFile = activeEditor == null ? null : (IFile) activeEditor.getEditorInput().
				      getAdapter(IFile.class); 
		    return new AutoCompleteTextPropertyValue(model.getText(), model.getElement(), editedFile);
		}
		else if("TEXT_COLOR_PROPERTY".equals(id))
		{
		    return model.getPaintAttributes().getLineAttributes().getLineColor();
		}
		else if("ROTATION_PROPERTY".equals(id))
		{
		    // Rotation is handed out as a string and parsed back as a decimal integer.
		    return Integer.toString(parentModel.getRotation());
		}
		else if("STANDART_WIDTH_PROPERTY".equals(id))
		{
		    // 0 means standard width and 1 means not; setPropertyValue ignores this property.
		    return parentModel.isStandardWidth() ? 0 : 1;
		}
		else
		    value = super.getPropertyValue(id);
		    
		return value;
	}


	/**
	 * Replaces only the horizontal part of the chunk's start position, keeps its vertical part,
	 * and executes the command at once.
	 */
	protected void applyAlignAttributeChange(TSPHorizontal horizontalTSP)
	{
		TextChunkObject model = (TextChunkObject) getModel();
		TextStartPosition tsp = new TextStartPosition(horizontalTSP,
				model.getTextStartPosition().getVertical());
		SetTextStartPositionCommand cmd = new SetTextStartPositionCommand(
				(TextChunkObject) getModel(), tsp);
		cmd.execute();
	}

	/**
	 * Counterpart of the horizontal overload: keeps the horizontal part and replaces the vertical
	 * one.
	 */
	protected void applyAlignAttributeChange(TSPVertical verticalTSP)
	{
		TextChunkObject model = (TextChunkObject) getModel();
		TextStartPosition tsp = new TextStartPosition(model.getTextStartPosition().getHorizontal(),
				verticalTSP);
		SetTextStartPositionCommand cmd = new SetTextStartPositionCommand(
				(TextChunkObject) getModel(), tsp);
		cmd.execute();
	}


	/**
	 * Inverse of getPropertyValue: position and spacing are written to the parent window, and
	 * chunk attributes go through commands executed at once.
	 */
	public void setPropertyValue(Object id, Object value)
	{
		TextWindowObject parentModel = (TextWindowObject) getParent().getModel();

		if("X_POS_PROPERTY".equals(id))
		{
			// Removes the start-point shift that getPropertyValue added, so the parent stores its
			// own x; entering 1500 with a shift of 200 stores 1300.
			int x = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
			if(parentModel.getElement() instanceof GrfTextWindowSyntax)
			{
				de.dorrevia.mtext.editor.device.Point shift = ((GrfTextWindowSyntax)parentModel.getElement()).getTspShift();
				x -= shift.getX();
			}
		    ((TextWindowEditorPart)getParent()).applyBoundsPropertyChange(id, x);
		} else if("Y_POS_PROPERTY".equals(id))
		{
			int y = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
			if(parentModel.getElement() instanceof GrfTextWindowSyntax)
			{
				de.dorrevia.mtext.editor.device.Point shift = ((GrfTextWindowSyntax)parentModel.getElement()).getTspShift();
				y -= shift.getY();
			}
		    ((TextWindowEditorPart)getParent()).applyBoundsPropertyChange(id, y);
		} else if("CHAR_SPACING_PROPERTY".equals(id))
		{
			// Spacing is kept as the width of the parent's size value, and its height is carried
			// over unchanged.
			int spacing = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
		    int height = parentModel.getSizeValue().height;
			parentModel.setSizeValue(new Dimension(spacing, height));
		}
		else if("HORIZ_ALIGN_PROPERTY".equals(id))
		{
			// Unboxes value as an Integer; indices other than 0, 1 and 2 change nothing.
			switch((Integer)value)
			{	
			case 0:
				applyAlignAttributeChange(TSPHorizontal.TSP_HORIZ_LEFT);
				break;
				
			case 1:
				applyAlignAttributeChange(TSPHorizontal.TSP_HORIZ_MIDDLE);
				break;
				
			case 2:
				applyAlignAttributeChange(TSPHorizontal.TSP_HORIZ_RIGHT);
				break;
			}
		}
		else if("VERT_ALIGN_PROPERTY".equals(id))
		{
			switch((Integer)value)
			{	
			case 0:
				applyAlignAttributeChange(TSPVertical.TSP_VERT_UPPER);
				break;
				
			case 1:
				applyAlignAttributeChange(TSPVertical.TSP_VERT_CENTER);
				break;
				
			case 2:
				applyAlignAttributeChange(TSPVertical.TSP_VERT_LOWER);
				break;
			}
		}
		else if("FONT_PROPERTY".equals(id))
		{
		    // Font name, style and size go through SetFontCommand, and the colour carried in the
		    // same FontInformation is applied separately as the paint colour.
		    FontInformation fontInfo = (FontInformation)value;
			SetFontCommand cmd = new SetFontCommand((TextChunkObject) getModel(), 
			        fontInfo.getFontName(), fontInfo.getStyle(), fontInfo.getPointSize());
			cmd.execute();
			Color color = fontInfo.getColor();
			this.applyPaintAttributesChange(color, null, null, false);
		}
		else if("TEXT_PROPERTY".equals(id))
		{
		    // A null text value leaves the chunk unchanged.
		    if(value != null)
		    {
				String text = ((AutoCompleteTextPropertyValue)value).getText();
				SetTextCommand cmd = new SetTextCommand(
						(TextChunkObject) getModel(), text);
				cmd.execute();
		    }
		}
		else if("TEXT_COLOR_PROPERTY".equals(id))
		{
		    applyPaintAttributesChange((Color)value, null, null, false);
		}
		else if("ROTATION_PROPERTY".equals(id))
		{
		    // The text is read as decimal, so a leading 0 is ignored and "010" becomes 10.
		    // Non-numeric text throws NumberFormatException.
		    Integer rotation = Integer.valueOf(value.toString().trim());
		    parentModel.setRotation(rotation);
		}
		else if("STANDART_WIDTH_PROPERTY".equals(id) || "WIDTH_PROPERTY".equals(id) || "HEIGHT_PROPERTY".equals(id))
		{
			// Do nothing ...
		}
		else
		    super.setPropertyValue(id, value);
	}

	/**
	 * Drag requests on the chunk are tracked for the parent edit part, so a drag acts on the whole
	 * text window.
	 */
	@Override
	public DragTracker getDragTracker(Request request)
	{
		return new DragEditPartsTracker(getParent());
	}


	/**
	 * When the parent window is rotated, the inherited bounds are replaced by
	 * TextWindowObject.getBoundingBox for that rotation. The parent's start-point shift is first
	 * converted to screen units to match the bounds.
	 */
	@Override
	public Rectangle getBounds()
	{
		Rectangle bounds = super.getBounds();
		
		TextWindowObject parentModel = (TextWindowObject) getParent().getModel();
		int rotation = parentModel.getRotation();
		if (rotation != 0)
		{
			Dimension tspShift = new Dimension(
					(int)DesignerXYLayoutPolicy.modelToScreen(parentModel.getTspShift().width),
					(int)DesignerXYLayoutPolicy.modelToScreen(parentModel.getTspShift().height));
			bounds = TextWindowObject.getBoundingBox(bounds, rotation, tspShift);
		}
		return bounds;
	}
	
	@Override
	public boolean isSelectable()
	{
		return true;
	}
	
	/**
	 * Selection state lives on the parent, so selecting the chunk selects its window.
	 */
	@Override
	public int getSelected()
	{
		return getParent().getSelected();
	}
	
	@Override
	public void setSelected(int value)
	{
		getParent().setSelected(value);
	}

    /**
     * No frame is drawn around the chunk image.
     */
    @Override
    protected boolean drawFrame()
    {
        return false;
    }

    /**
     * Returns null; this part keeps its own image in mBufferedImage, built in paintFigure.
     */
    @Override
    protected BufferedImage getBufferedImage()
    {
        return null;
    }

    /**
     * Releases the cached images, including the SWT image's native resources, on deactivation.
     */
    @Override
	public void deactivate()
    {
    	super.deactivate();
		disposeImages();
    }

}
