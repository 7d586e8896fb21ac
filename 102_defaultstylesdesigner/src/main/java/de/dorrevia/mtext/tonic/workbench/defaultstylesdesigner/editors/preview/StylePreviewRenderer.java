/*
 * Renders a style as an SWT preview image of a requested pixel size. The pixel size is converted
 * to thousandths of a point using the screen DPI and stored in mSize. The style is laid out
 * through the inherited renderStyle, and its first region view is painted, scaled down, onto a
 * white image of exactly the requested size. mSize is set in renderPreview before rendering, and
 * createTestDocument reads it. Two helpers report whether a style class can be previewed and
 * search a style tree for the first one that can.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.preview;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.ViewModelPainterImage;
import de.dorrevia.mtext.tonic.ui.tool.AbstractStyleToolController;
import de.dorrevia.mtext.tonic.ui.tool.StyleToDocumentFactories;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.RegionView;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class StylePreviewRenderer  extends AbstractStyleToolController.AbstractRenderer
{
    private Point mSize;
	
    public StylePreviewRenderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts,
    		DefaultStylesProvider stylesProvider)
    {
       super(formatterFactory, requiredFonts, stylesProvider);
    }
                                                                     
	@Override
	protected Set<FontMetricsKey> getRequiredFonts(Document document, FontMetricsManager awtFontMetricsManager)
	{
		// Only the first span's font is required. Its family is mapped to a font name and paired
		// with its style, and documents with no span fall back to the inherited set.
		Span span = ElementFinder.findFirstSpan(document);
		if (span != null)
			return Collections.singleton(new FontMetricsKey(awtFontMetricsManager.getFontName(((SpanStyle)span.getStyle()).getFontFamily().getFamily()),
					((SpanStyle)span.getStyle()).getFontStyle().getStyle()));
		else
	    	return super.getRequiredFonts(document, awtFontMetricsManager);
	}
	
	protected Document createTestDocument(String styleName, AbstractStyle style)
	{		
	    // The test document is sized in the point-based units held in mSize, not in pixels.
	    return StyleToDocumentFactories.createDocument(styleName, style, de.dorrevia.mtext.tonic.view.proptypes.Point.valueOf(mSize.x, mSize.y));
	}	
		
	public Image renderPreview(String styleName, AbstractStyle style, Point previewSize)
	{
		// A zero or negative width or height gives no image.
		if ((previewSize.x <= 0)|| (previewSize.y <= 0))
			return null;
		
		Point dpi = Display.getCurrent().getDPI();
		// Dividing 72000 by the DPI turns a pixel into thousandths of a point: at 96 dpi one pixel
		// is 750 units, so a 200-pixel width becomes 150000.
		double pxToMptX = 72000.0 / dpi.x;
		double pxToMptY = 72000.0 / dpi.y;
				
		mSize = new Point((int)Math.round(previewSize.x*pxToMptX), (int)Math.round(previewSize.y*pxToMptY));
		
		DocumentView documentView = renderStyle(styleName, style);
		RegionView regionView = (RegionView)ViewFinder.findFirstView(documentView, RegionView.class);
		if (regionView != null)
		{			
			    Rectangle clipRectPx = new Rectangle(0,0,previewSize.x, previewSize.y);
			    			   		    
			    // scale the region view to fit the preview area
			    double scaleX = pxToMptX * (regionView.getSize().getX() / (pxToMptX * clipRectPx.width)); 
			    double scaleY = pxToMptY * (regionView.getSize().getY() / (pxToMptY * clipRectPx.height)); 
			    // The DPI factors cancel, so after inversion each scale is preview pixels divided
			    // by region size. For example, a region 150000 wide in a 200-pixel preview gives
			    // 200/150000, which maps the region exactly onto the image.
			    scaleX = 1/scaleX;
			    scaleY = 1/scaleY;
			    
			    AffineTransform tr = AffineTransform.getScaleInstance(scaleX, scaleY);			    
			    // The clip is in region coordinates and covers the whole region, while clipRectPx
			    // fixes the output image size.
			    java.awt.Rectangle clipRect = new java.awt.Rectangle(0, 0, regionView.getSize().getX(), regionView.getSize().getY());								
		
			    ViewModelPainterImage painter = new ViewModelPainterImage(clipRectPx,Color.WHITE);
			    painter.init(tr, tr, clipRect, (AwtFontMetricsManager)mFormatterFactory.getFontMetricsManager(), Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_MAP, null, false);
			    painter.acceptAndFinish(regionView);
			    
			    ImageData imageData = painter.getResult();			    			    		
			    // The caller receives a new SWT Image and is responsible for disposing it.
			    return new Image(Display.getCurrent(), imageData);
		}
		// Layout that yields no region view also gives no image.
		return null;
	}
		
	public boolean isStyleClassSupported(Class<? extends Style> styleClass)
	{
	   return StyleToDocumentFactories.isStyleTypeSupported(styleClass);
	}
	
	/**
	 * Searches depth first and returns the style itself when it is supported, otherwise the first
	 * supported style among its children in order, or null. An unsupported style is cast to
	 * AbstractStyle to reach its children.
	 */
	public Style<?> getFirstSupportedStyle(Style<?> style)
	{
        if (isStyleClassSupported(style.getClass()))
            return style;
        
        for (Object childStyle: ((AbstractStyle)style).getChildElementsStyles())
        {
           Style<?> firstSupportedStyleFromChild = getFirstSupportedStyle((Style<?>)childStyle);
           if (firstSupportedStyleFromChild != null)
              return firstSupportedStyleFromChild;
        }
	    
	    return null;
	}
}
