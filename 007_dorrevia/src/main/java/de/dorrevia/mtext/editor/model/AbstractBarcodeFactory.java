/*
 * Turns barcode commands into images. Lines are fed to a parser that fills a handler, and once the
 * handler holds a complete Barcode, generate runs. Generate works on a copy: it swaps the tile
 * sizes and the width/height, makes each tile size at least 1 for the subclass's build, and then
 * restores the real values. When a tile size is missing it records pixel metadata; it then stores
 * the properties and image data, which the getters expose, and calls the subclass's createImage.
 */
package de.dorrevia.mtext.editor.model;

import java.awt.image.RenderedImage;

public abstract class AbstractBarcodeFactory {
   
    public static final String BAR_PREFIX = ".OCL BAR ";
    
    private final BarcodeCommandHandler mBarcodeHandler = new BarcodeHandler();
    private final BarcodeLinesParserWriter mBarcodeParser = new BarcodeLinesParserWriter(mBarcodeHandler);
    
    protected BarcodeImageData mImageData = null;
    protected ImagePropertyMap mProps = null;
    
    private BarcodeImageResolver mResolver;

	public AbstractBarcodeFactory(BarcodeImageResolver resolver) {
		mResolver = resolver;
	}
    
    public boolean parseLine(ByteBuffer line) throws BarcodeException {
        // Only returns true when the parser reports the line as handled and the handler's current
        // instance is a Barcode. Other results are left unprocessed.
        if (mBarcodeParser.parseLine(line) && (mBarcodeHandler.getInstance() instanceof Barcode)) {
        	Barcode barcode = (Barcode)mBarcodeHandler.getInstance();
       		generate(barcode);
       		return true;
        }
        return false;
    }
    
    public void generate(Barcode bcode) throws BarcodeException {
    	// do not modify the original barcode properties, e.g. in case the barcode
    	// is embedded into an MTEXT text variable which might be part of a loop!
    	Barcode barcode = bcode.getCopy();
    	
    	barcode.exchangeTileSizes();
    	barcode.exchangeWidthAndHeight();
    	
    	// The tile sizes are saved after the swap so they can be put back after build and tested
    	// for the metadata step.
    	int x = barcode.getTileSizeX();
    	int y = barcode.getTileSizeY();
    	// Build always sees tile sizes of at least 1, even when none is set.
    	if (x <= 0) {
        	barcode.setTileSizeX(1);
    	}
    	if (y <= 0) {
        	barcode.setTileSizeY(1);
    	}
    	
    	BarcodeImageData data = build(barcode); 
		
    	// The data keeps a reference to the caller's unmodified barcode, while all later steps use
    	// the copy.
    	data.setOriginal(bcode);
    	barcode.setTileSizeX(x);
		barcode.setTileSizeY(y);

		data.setResolver(mResolver);
		
		if ((x <= 0) || (y <= 0)) {
			// even if no tile size is set the bar code should not be scaled but the calculated
			// width and height should be contained as meta data
			setImageMetadata(barcode, x, y, data);
		}
		
		generateImage(data, barcode);
    }

	private void setImageMetadata(Barcode barcode, int x, int y, BarcodeImageData data) {
		int width = barcode.getWidth();
		int height = barcode.getHeight();
		int resolution = barcode.getResolution();
		
		// A positive width is scaled by resolution/2540 and rounded to the nearest whole number:
		// width 5080 at resolution 300 gives 5080*300/2540 + 0.5 = 600.5, which truncates to 600.
		// Otherwise the pixel width from the built data is used.
		if ((width > 0) && (x <= 0)) {
			width = (int)(width * resolution / 2540.0 + 0.5);
		} else {
			width = data.getPixelWidth();
		}
		
		if ((height > 0) && (y <= 0)) {
			height = (int)(height * resolution / 2540.0 + 0.5);
		} else {
			height = data.getPixelHeight();
		}
		
		data.setImageMetadata(new BitmapImageMetadata(width, height, resolution, resolution));
	}

	protected void generateImage(BarcodeImageData data, Barcode barcode) {
		mProps = barcode.getProps();
        // The image properties come from the copy, with the position taken from the built data in
        // twips.
        mProps.setPosition(data.getPositionTwips());
        
        mImageData = data;
        createImage(data);
	}

    protected abstract BarcodeImageData build(Barcode barcode) throws BarcodeException;
    
    /**
     * generateImage ignores the returned image, so subclasses must leave their result reachable
     * through the data or their own state.
     */
    public abstract RenderedImage createImage(BarcodeImageData data) throws BarcodeException;
    
    public BarcodeImageData getImageData() {
    	return mImageData;
    }

    public ImagePropertyMap getImageProperties() {
        return mProps;
    }
}
