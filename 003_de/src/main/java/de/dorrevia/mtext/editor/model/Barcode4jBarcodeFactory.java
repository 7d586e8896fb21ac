package de.dorrevia.mtext.editor.model;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;

import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.TextAlignment;
import org.krysalis.barcode4j.impl.code128.EAN128Bean;
import org.krysalis.barcode4j.output.AbstractCanvasProvider;
import org.krysalis.barcode4j.output.CanvasProvider;
import org.krysalis.barcode4j.output.bitmap.BitmapBuilder;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * Creates a {@link BarcodeImageData} object from a {@link Barcode} object by using the barcode4j library.
 *
 */
public class Barcode4jBarcodeFactory extends AbstractBarcodeFactory
{
    /**
     * Replaced on every build and createImage call. It holds the generator of the latest call, and
     * the error handling in build reads it.
     */
    private Barcode4jBarcodeGenerator mBarcodeGen = null;
    
    /**
     * Creates a barcode4j barcode provider.
     *
     * @param imageResolver resolver for image factory
     */
    public Barcode4jBarcodeFactory(BarcodeImageResolver imageResolver){
        super(imageResolver); 
    }
        
    /**
     * Creates a bitmap barcode image unless the given {@link BarcodeImageData} object already holds one,
     * and stores it in the {@link BarcodeImageData} object.
     * 
     * @param barcodeImageData the barcode image data to create the image for
     * 
     * @return image containing the barcode
     * @throws BarcodeException if the barcode could not be created
     */
    @Override
    public RenderedImage createImage(BarcodeImageData barcodeImageData) throws BarcodeException {
        // The image is rendered once and stored in barcodeImageData; later calls return it without
        // drawing again.
        RenderedImage result = barcodeImageData.getImage();
        if(result == null) {
            
            mBarcodeGen = new Barcode4jBarcodeGenerator(barcodeImageData.getSource());
            
            // setup bitmap canvas
            BitmapCanvasProvider bitmapCanvas = new BitmapCanvasProvider(barcodeImageData.getSource().getResolution(), false, mBarcodeGen.getOrientation(), barcodeImageData.getSource().isTransparent());
            // Drawing calls may go through the inverting wrapper, but finish and the final image
            // always come from bitmapCanvas, which owns the BufferedImage.
            CanvasProvider canvas = bitmapCanvas;

            if(barcodeImageData.getSource().isOrientationInverted()){
                canvas = new InvertingCanvasProvider(bitmapCanvas);
            }
            
            // run barcode4j on canvas
            try{
                // The bitmap and its Graphics2D are created only when the canvas dimensions are
                // established during generation, and finish relies on that image.
                mBarcodeGen.generateBarcode(canvas, mBarcodeGen.translateBarcodeMsg(barcodeImageData.getSource().getData())); 
                bitmapCanvas.finish();
            }
            catch(IOException e){
                throw new BarcodeException("Error during finishing barcode4j canvas", "", e);
            }
            catch(RuntimeException e){
                // Any runtime failure during generation becomes a BarcodeException carrying the
                // formatted message plus the original text.
                throw new BarcodeException("BarcodeError: Barcode settings are invalid, no barcode could be created. "+e.getMessage(),
                                        BarcodeLinesParserWriter.formatBarcodeError("BARCODE_ERROR_NO_RESULT")+e.getMessage(), e);
            }
            
            result = bitmapCanvas.getBufferedImage();
            barcodeImageData.setImage(result);
        }      
        return result;
    } 
    
    /**
     * Creates a {@link BarcodeImageData} object containing the corresponding {@link Barcode} object and the required information to bake a final barcode image at a future point 
     * @param bcode the barcode 
     * @return The BarcodeImageData object, without an image yet.
     */
    @Override
    protected BarcodeImageData build (Barcode bcode) throws BarcodeException
    {
        try {
        	mBarcodeGen = new Barcode4jBarcodeGenerator(bcode);
            // Only measures the symbol and draws nothing. Millimetre sizes for the orientation are
            // rounded to pixels at the barcode resolution; 25.4 mm at 300 dpi gives 300 px.
            BarcodeDimension dim = mBarcodeGen.calcDimensions(mBarcodeGen.getMsg());           
            int width = UnitConv.mm2px(dim.getWidth(mBarcodeGen.getOrientation()), bcode.getResolution());
            int height = UnitConv.mm2px(dim.getHeight(mBarcodeGen.getOrientation()), bcode.getResolution());
            
            // The image stays null here; createImage renders it later from the source set below.
            BarcodeImageData result = new BarcodeImageData(null, width, height, bcode.getResolution(), bcode.getPositionMGraf());
            result.setSource(bcode);
    
            return result;
        }
        catch(RuntimeException e){
            // EAN-128 data shorter than 11 characters gets its own error key, and the formatted
            // message then omits the library text.
            if((Object) mBarcodeGen.getBarcodeBean() instanceof EAN128Bean && mBarcodeGen.getMsg().length() < 11){
                throw new BarcodeException("BarcodeError: Barcode settings are invalid, no barcode could be created. "+e.getMessage(),
                                        BarcodeLinesParserWriter.formatBarcodeError("BARCODE_ERROR_NO_RESULT_TOO_SHORT"), e);
            }
            else {
                throw new BarcodeException("BarcodeError: Barcode settings are invalid, no barcode could be created. "+e.getMessage(),
                                        BarcodeLinesParserWriter.formatBarcodeError("BARCODE_ERROR_NO_RESULT")+e.getMessage(), e);
            }
        }
    }
    
    
    /**
     * CanvasProvider for bitmap image 
     *
     */
    private static class BitmapCanvasProvider extends AbstractCanvasProvider {
        private int mResolution;
        private boolean mAntiAlias;
        private BufferedImage mImage;
        private Java2DCanvasProvider mDelegate;
        private boolean mTransparent;
        
        /**
         * Main constructor.
         * @param resolution the resolution (in dpi) of the generated bitmap
         * @param antiAlias true to enable anti-aliasing on the generated bitmap
         * @param orientation the orientation of the barcode
         * @param transparent true for transparent background
         */
        public BitmapCanvasProvider(int resolution,
                    boolean antiAlias, int orientation, boolean transparent) {
            super(orientation);
            this.mResolution = resolution;
            this.mAntiAlias = antiAlias;
            this.mTransparent = transparent;
        }

        /** Flushes the generated bitmap image. */
        public void finish() throws IOException {
           mImage.flush();
        }
        
        /**
         * Returns the Bitmap-Image
         * @return the bitmap image
         */
        public BufferedImage getBufferedImage(){
            return mImage;
        }

        /** @see org.krysalis.barcode4j.output.CanvasProvider#establishDimensions(org.krysalis.barcode4j.BarcodeDimension) */
        @Override
        public void establishDimensions(BarcodeDimension dim) {
            super.establishDimensions(dim);
            if (mTransparent) {
                // The bitmap size includes the quiet zone and is converted from mm at mResolution.
                int bmw = UnitConv.mm2px(dim.getWidthPlusQuiet(getOrientation()), mResolution);
                int bmh = UnitConv.mm2px(dim.getHeightPlusQuiet(getOrientation()), mResolution);
                // two-color palette (black, white) with the first entry transparent
                byte[] databyte = { (byte)0, (byte)255 };
				// The transparent index is 1, the white entry, so white pixels are see-through and
				// only black ones are opaque.
				IndexColorModel colorModel = new IndexColorModel(1, 2, databyte, databyte, databyte, 1);
				// Packed 1-bit pixels that match the two-entry palette.
				mImage = new BufferedImage(bmw, bmh, BufferedImage.TYPE_BYTE_BINARY, colorModel);
			} else {
				mImage = BitmapBuilder.prepareImage(dim, getOrientation(), mResolution, BufferedImage.TYPE_BYTE_BINARY);
			}
            Graphics2D g2d = BitmapBuilder.prepareGraphics2D(mImage, dim, getOrientation(), mAntiAlias);
            // Drawing is forwarded to this delegate, so deviceFillRect and deviceText must not run
            // before establishDimensions.
            mDelegate = new Java2DCanvasProvider(g2d, getOrientation());
            mDelegate.establishDimensions(dim);
        }

        /**
         * @see org.krysalis.barcode4j.output.AbstractCanvasProvider#deviceFillRect(double, double, double, double) 
         */
        @Override
        public void deviceFillRect(double x, double y, double w, double h) {
            mDelegate.deviceFillRect (x, y, w, h);
        }
        
        /**
         * @see org.krysalis.barcode4j.output.AbstractCanvasProvider#deviceText(java.lang.String, double, double, double, java.lang.String, double, org.krysalis.barcode4j.TextAlignment)
         */
        @Override
        public void deviceText(String text, double x1, double x2, double y1, String fontName,
                double fontSize, TextAlignment textAlign) {
            mDelegate.deviceText(text, x1, x2, y1, fontName, fontSize, textAlign);
        }
    }
    
   

}
