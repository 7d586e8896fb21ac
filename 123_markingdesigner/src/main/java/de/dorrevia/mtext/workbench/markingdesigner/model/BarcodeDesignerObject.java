/*
 * Models a barcode marking in the designer. It assembles a Barcode from the marking format's
 * metadata, the location for the current orientation and the test value. It renders that Barcode
 * through a lazily created barcode factory and sizes its figure from the rendered image. Resizing
 * in the editor runs the other way: setBounds converts the new pixel size back into metadata width
 * or height, swapping the axes when the location is turned by 90 or 270 degrees. The inherited
 * marking format wrapper, current orientation and zoom are the state both directions share.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicBarcodeLocation;
import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeLocation;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeMetadata;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.AbstractBarcodeFactory;
import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.BarcodeFactoryProvider;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;
import de.dorrevia.mtext.editor.model.ByteBuffer;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.util.UnitConvert;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.ImageUtils;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.SetBoundsEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.BarcodePropertySource;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.IPropertySource;

public class BarcodeDesignerObject extends AbstractMarkingDesignerObject
{
    /**
     * Cached barcode factory, built on first use by getBarcodeFactory and then kept for the
     * lifetime of this object.
     */
    private AbstractBarcodeFactory mFactory;
    
    public BarcodeDesignerObject(MomsConfigurationHandler momsConfigurationHandler)
    {
        // Takes the orientation from the handler and the zoom from its editor, and starts without
        // a marking format wrapper.
        super(momsConfigurationHandler, null, momsConfigurationHandler.getCurrentOrientation(), momsConfigurationHandler.getEditor().getZoomManager().getZoom());
    }
    
    public BarcodeDesignerObject(MomsConfigurationHandler momsConfigurationHandler, MarkingFormatWrapper markingFormatWrapper, int orientation, double zoom)
    {
        super(momsConfigurationHandler, markingFormatWrapper, orientation, zoom);
    }
    
    @Override
    protected Rectangle validateBounds(Rectangle bounds)
    {
        // Accepts any bounds but returns them as a new Rectangle, so the result and the argument
        // never share an instance.
        return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    
    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter)
    {
        // A new property source is created on every request rather than cached.
        if (adapter == IPropertySource.class)
            return new BarcodePropertySource(mHandler, this);
        else
            return super.getAdapter(adapter);
    }
    
    /**
     * Builds the barcode description that the factory renders. Sizes are multiplied by the zoom so
     * the result matches the zoomed figure, and optional metadata values that are null are left
     * unset.
     */
    private Barcode getBarcode(BarcodeMetadata metadata, BarcodeLocation location, byte[] inputData)
    {
        Barcode result = new Barcode();
        result.setCodeSize(metadata.getCodeSize());
        result.setCodeType(BarcodeLinesParserWriter.parseCodeType(metadata.getCodeType()));
        // The Boolean continuation flag is stored as 1 or 0, and only when present.
        if (metadata.getContinuation() != null)
            result.setContinuation(metadata.getContinuation().booleanValue() ? 1 : 0);
        if (metadata.getDataColumns() != null)
            result.setDataColumns(metadata.getDataColumns());
        result.setEncoding(metadata.getEncoding());
        result.setErrorLevel(metadata.getErrorLevel());
        // The location orientation is in degrees and becomes a quarter-turn index, e.g. 270 gives
        // 3 and 450 gives 5 % 4 = 1.
        result.setOrientation((location.getOrientation()/90)%4);
        result.setOrientationInverted(location.isInvertOrientation() ? 1 : 0);
        final int mgrafLocationX = UnitConvert.areaLengthToMGraf(location.getPositionX());
        final int mgrafLocationY = UnitConvert.areaLengthToMGraf(location.getPositionY());
        result.setPositionMGraf(new Point(mgrafLocationX, mgrafLocationY)); // TODO check necessity of using orientation
        result.setResolution(metadata.getResolution());
        result.setTextFont(metadata.getTextFont());
        if (metadata.getTextFontSize() != null)
            result.setTextFontSize((int)Math.round(metadata.getTextFontSize().intValue()*mZoom/1000));
        if (metadata.getTextPosition() != null)
            result.setTextPosition(metadata.getTextPosition());
        Integer tileSizeX = metadata.getTileSizeX();
        // A missing tile size becomes 0; otherwise it is zoomed, e.g. 10 at zoom 2.0 gives 20.
        result.setTileSizeX((int)Math.round(tileSizeX == null ? 0.0 : tileSizeX * mZoom));
        Integer tileSizeY = metadata.getTileSizeY();
        result.setTileSizeY((int)Math.round(tileSizeY == null ? 0.0 : tileSizeY * mZoom));

        // Width and height are zoomed only when set. setBounds clears the tile size on an axis
        // whenever it writes an explicit size there.
        if (metadata.getWidth() != null)
            result.setWidth((int)Math.round(metadata.getWidth().intValue() * mZoom));
        if (metadata.getHeight() != null)
            result.setHeight((int)Math.round(metadata.getHeight().intValue() * mZoom));
        result.appendData(new ByteBuffer(inputData));
        return result;
    }

    @Override
    public BufferedImage createFigureImage()
    {
        BufferedImage result = null;
        try
        {
            AbstractBarcodeFactory factory = getBarcodeFactory();
            // Converts the marking's test value into bytes with the marking format and renders it
            // using the location for the current orientation.
            factory.generate(getBarcode(getMetadata(), 
                                        getLocation(mCurrentOrientation), 
                                        getMarkingWrapper().getTestValue().getBytes(mMarkingFormatWrapper.getMarkingFormat())));
            final RenderedImage image = factory.createImage(factory.getImageData());
            result = ImageUtils.convertRenderedImage(image);
            // Resizes the figure to the rendered image, converted from barcode resolution to
            // screen pixels.
            updateBoundsFromImage(result);
        }
        catch (Exception e)
        {
            // Any failure is logged and the figure falls back to the inherited image. This
            // includes a null metadata or location, which fails inside getBarcode.
            CommonPlugin.logError(getClass(), "Barcode image creation failed", e);
            result = super.createFigureImage();
        }
        return result;
    }

    @Override
    public void updateBoundsFromImage(BufferedImage bufferedImage)
    {
        // A null image leaves the bounds untouched.
        if (bufferedImage != null)
        {
            Rectangle rectangle = new Rectangle(getBounds().x, getBounds().y, scaleImageSize(bufferedImage.getWidth()), scaleImageSize(bufferedImage.getHeight()));
            // Keeps the current position and passes updateSize false, so the rendered size is not
            // written back into the metadata; no event is fired.
            setBounds(rectangle, false, false, false);
        }
    }
    
    /*
     * Scales an image size from the barcode resolution to the screen resolution.
     */
    private int scaleImageSize(int px)
    {
        BarcodeMetadata metadata = getMetadata();
        if (metadata != null)
        {
            double resolution = metadata.getResolution();
            // Converts from barcode dots to screen pixels, e.g. 600 px at a resolution of 300 on a
            // 96 DPI screen gives 192. Display.getCurrent() supplies the DPI, so this has to run
            // on the SWT UI thread.
            return (int)Math.round(px / resolution * org.eclipse.swt.widgets.Display.getCurrent().getDPI().x);
        }      
        // Without barcode metadata the size is returned unscaled.
        return px;
    }
    
    private AbstractBarcodeFactory getBarcodeFactory()
    {
        // The engine is read from the UI only on the first call; the factory built from it is
        // reused afterwards.
        if (mFactory == null)
        {
            BarcodeEngine barcodeEngine = UI.getInstance().getBarcodeEngine();
            mFactory = BarcodeFactoryProvider.getBarcodeFactory(new SwingBarcodeResolver(barcodeEngine), barcodeEngine);
        }
        return mFactory;
    }
    
    public BarcodeMetadata getMetadata()
    {
        // Returns null when there is no wrapper or when the marking format is not a barcode
        // format.
        if (mMarkingFormatWrapper != null && 
            mMarkingFormatWrapper.getMarkingFormat() instanceof BarcodeMarkingFormat)
        {
            return ((BarcodeMarkingFormat)mMarkingFormatWrapper.getMarkingFormat()).getBarcodeMetadata();
        }
        else
            return null;
    }
    
    public BarcodeLocation getLocation(int orientation)
    {
        // Unlike getMetadata, this dereferences the wrapper without a null check, so the wrapper
        // must be set. Orientation 0 selects the landscape location and 1 the portrait one; any
        // other value, or a non-barcode format, gives null.
        if (mMarkingFormatWrapper.getMarkingFormat() instanceof BarcodeMarkingFormat)
        {
            DynamicBarcodeLocation dynamicBarcodeLocation = null;
            if (orientation == 0)
            {
                dynamicBarcodeLocation = (DynamicBarcodeLocation)( 
                                                                 (BarcodeMarkingFormat)mMarkingFormatWrapper.getMarkingFormat()
                
                                                                 ).getDynamicPageOperationLocationLandscape();
                return DynamicBarcodeLocation.getSimpleBarcodeLocation(dynamicBarcodeLocation);
            }
            else if (orientation == 1)
            {
                dynamicBarcodeLocation = (DynamicBarcodeLocation)( 
                                                                 (BarcodeMarkingFormat)mMarkingFormatWrapper.getMarkingFormat()
                                                                 ).getDynamicPageOperationLocationPortrait();
                return DynamicBarcodeLocation.getSimpleBarcodeLocation(dynamicBarcodeLocation);
            }
        }
        return null;
    }

    @Override
    public void setBounds(Rectangle bounds, boolean fireEvent, boolean updatePosition, boolean updateSize)
    {
        // Read before calling super so that changed width and height can still be detected
        // afterwards.
        Rectangle oldBounds = getBounds();
        // The event is suppressed here and fired once at the end, after the metadata has been
        // updated.
        super.setBounds(bounds, false, updatePosition, updateSize);
        // Only a size update touches the metadata. The cast below assumes the marking format is a
        // barcode format.
        if (updateSize && mMarkingFormatWrapper != null && mMarkingFormatWrapper.getMarkingFormat() != null)
        {
            BarcodeMetadata barcodeMetadata = ((BarcodeMarkingFormat)mMarkingFormatWrapper.getMarkingFormat()).getBarcodeMetadata();
            // The horizontal screen DPI is used for both axes.
            final int resolution = Display.getCurrent().getDPI().x;
            if (bounds.width > 0 && oldBounds.width != bounds.width)
            {
                // Undoes the zoom, converts the pixels with UnitConverter.px2mpt at the screen
                // DPI, rounds, and then converts to the unit that areaLengthToMGraf produces.
                int width = UnitConvert.areaLengthToMGraf(
                                                          (int)Math.round(
                                                                          UnitConverter.px2mpt(
                                                                                               bounds.width/mZoom,
                                                                                               resolution
                                                                                               )
                                                                          )
                                                          );
                // A barcode turned by 90 or 270 degrees shows its height horizontally, so a change
                // of on-screen width is stored as height. The tile size on that axis is cleared,
                // which getBarcode later turns into 0.
                if (isRotated())
                {
                    barcodeMetadata.setHeight(width);
                    barcodeMetadata.setTileSizeY(null);
                }
                else
                {
                    barcodeMetadata.setWidth(width);
                    barcodeMetadata.setTileSizeX(null);
                }
            }
            // Height is handled the same way and is mapped to width when the barcode is rotated.
            if (bounds.height > 0 && oldBounds.height != bounds.height)
            {
                int height = UnitConvert.areaLengthToMGraf(
                                                           (int)Math.round(
                                                                           UnitConverter.px2mpt(
                                                                                                bounds.height/mZoom,
                                                                                                resolution
                                                                                                )
                                                                           )
                                                           );
                if (isRotated())
                {
                    barcodeMetadata.setWidth(height);
                    barcodeMetadata.setTileSizeX(null);
                }
                else
                {
                    barcodeMetadata.setHeight(height);
                    barcodeMetadata.setTileSizeY(null);
                }
            }
        }
        // Fired only after both the bounds and the metadata are updated, so listeners see them in
        // step.
        if (fireEvent)
            fireModelEvent(new SetBoundsEvent(this));
    }

    public boolean isRotated()
    {
        // Only locations turned by 90 or 270 degrees (orientation % 180 != 0) count as rotated; 0
        // and 180 do not. Without a wrapper or format the result is false.
        boolean result = false;
        if (mMarkingFormatWrapper != null 
            && mMarkingFormatWrapper.getMarkingFormat() != null)
        {
            // Current orientation 0 uses the landscape location, and every other value uses the
            // portrait one.
            if (mCurrentOrientation == 0)
            {
                result = (mMarkingFormatWrapper.getMarkingFormat().getDynamicPageOperationLocationLandscape().getOrientation()%180) != 0;
            }
            else
            {
                result = (mMarkingFormatWrapper.getMarkingFormat().getDynamicPageOperationLocationPortrait().getOrientation()%180) != 0;
            }
        }
        return result;
    }
    
    @Override
    public boolean isResizeable()
    {
        // Barcodes can always be resized; the new size reaches the metadata through setBounds.
        return true;
    }
}
