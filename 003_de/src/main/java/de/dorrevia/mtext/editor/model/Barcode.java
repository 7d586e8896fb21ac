package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.barcode.BarcodeType;
import de.dorrevia.mtext.editor.device.Point;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Represents a barcode belonging to a MGrafDramaturge text.
 * 
 */
public class Barcode {

    private int mCodeSize;
    private BarcodeType mCodeType;
    private int mEncoding;
    private int mContinuation;

    private int mDataColumns;
    /** Error Level */
    private int mErrorLevel;

    private int mOrientation;
    /**
     * This field, mRotationCompatibility and mColorInverted are int flags; the is... methods treat
     * only exactly 1 as set, so 2 or -1 read as false.
     */
    private int mOrientationInverted;

    /** Position of the barcode on the page in MGraf units */
    private Point mPosition;

    /** Resolution in dpi */
    private int mResolution;

    private int mTileSizeX;
    private int mTileSizeY;

    private int mWidth;
    private int mHeight;

    /**
     * Raw input as read, still holding <Axx> escapes. Every method that changes this list must
     * also reset mTranslatedData, or getData returns stale content.
     */
    private ArrayList<ByteBuffer> mSourceData;
    /**
     * Cached result of decode(mSourceData); null means it must be rebuilt. setRawData is the only
     * place that fills it without decoding.
     */
    private ByteBuffer mTranslatedData;

    private String mTextFont;
    private int    mTextFontSize;
    private int    mTextPosition;
    
    private int mRotationCompatibility;
    private int mColorInverted;
    
    private boolean mInline;
    private boolean mTransparent;
    
    /**
     * getCopy hands this same instance to the copy, so property changes affect both. It is left
     * out of equals and hashCode.
     */
    ImagePropertyMap mProps;


    /**
     * Creates a new barcode with default parameters
     */
    public Barcode(){
        // Passing null makes the other constructor create a fresh ImagePropertyMap and fill it
        // with defaults.
        this(null);
    }

    /**
     * Creates a new barcode with default parameters, <br/>
     * If {@link ImagePropertyMap} is null, a new imagePropertyMap will be created.
     * 
     */
    public Barcode(ImagePropertyMap props){
        mResolution = 75;
        mOrientation = 0;
        mOrientationInverted = 0;
        mErrorLevel = 0;
        mDataColumns = 0;
        mContinuation = 0;
        mEncoding = 0;
        mCodeSize = -1;
        mTileSizeX = 0;
        mTileSizeY = 0;
        mWidth = 0;
        mHeight = 0;
        mTextPosition = 0;
        mTextFont = ""; 
        mTextFontSize = 8;
        mColorInverted = 0;
        mRotationCompatibility = 0;
       
        // Must be assigned before setDefaultProperties, which reads and writes it.
        mProps = props == null ? new ImagePropertyMap() : props;
        setDefaultProperties();
        mCodeType = BarcodeType.ECC200;
        mPosition = new Point(0, 0);   
        // Leaves an empty, non-null source list, so getData, getInput and appendData work on a new
        // barcode.
        clearData();
    }

    /**
     * Decodes the given source buffers, replacing escape sequences of the form {@code <Axx>}
     * by the character with the hex code {@code xx}
     * 
     * @param src list of source buffers
     * @return decoded byte buffer
     */
    protected static ByteBuffer decode(ArrayList src){
        // All buffers are joined before scanning, so an escape split across two buffers is still
        // recognised. Example: AB<A0D>C yields A, B, the char 0x0D, then C, and <a41> works too
        // because the A may be either case. An empty list yields an empty buffer.
        StringBuilder result = new StringBuilder();
        ByteBuffer buf = new ByteBuffer();
        ByteBuffer input = new ByteBuffer();
        int codepoint, i, len;
        String inputStr;

        for(i = 0; i < src.size(); i++){
            input.append((ByteBuffer) src.get(i));
        }

        len = input.length();
        i = 0;
        inputStr = input.toString();
        while(i < inputStr.length()){
            // Needs five chars from i on, so an escape at the very end still matches, while a
            // truncated one such as a trailing <A4 is copied unchanged.
            if((i + 4) < len && inputStr.charAt(i) == '<'
                    && (inputStr.charAt(i + 1) == 'a' || inputStr
                            .charAt(i + 1) == 'A')
                    && inputStr.charAt(i + 4) == '>'){
                // read the code point and append as char to list
                try{
                    // Two hex digits give a value from 0 to 255. If they do not parse, as in <AZZ>
                    // or <A-1>, the catch below keeps the '<' as text and scanning goes on one
                    // char later.
                    codepoint = (Integer
                            .decode("0x" + inputStr.charAt(i + 2) + inputStr.charAt(i + 3))).intValue();
                    // Pending literal text is flushed first so the decoded char keeps its place in
                    // the output.
                    buf.append(result.toString());
                    result.setLength(0);
                    buf.append(Character.toString((char) codepoint));
                    i += 5;
                }
                catch(NumberFormatException ex){
                    result.append(input.charAt(i));
                    i++;
                }
            }
            else{
                result.append(input.charAt(i));
                i++;
            }
        }
        // Flushes any literal text after the last escape.
        buf.append(result.toString());
        return buf;
    }

    /**
     * Encodes the given data stream by examining and replacing all non printable characters.
     * Non printable characters will be converted into the following format: <Axx> with {@code xx}
     * representing the ASCII hex numbers
     * 
     * @param data byte array which is to be encoded
     * @return the given byte array encoded
     */
    private static ByteBuffer encode(ByteBuffer data){
        // Reverses decode for bytes outside 32..127. Bytes 32..127, DEL included, pass unchanged.
        // Every other byte becomes five ASCII chars with lowercase hex, e.g. 0x0A gives <A0a> and
        // 0xFF gives <Aff>; decode accepts either case.
        ByteBuffer buf = new ByteBuffer(data.getSize());

        // check all chars if they belong to printable ascii range. if yes simply append to buffer.
        // if no convert the char to an escape sequence and append escape sequence to buffer.
        for(int i = 0; i < data.getSize(); i++){
            // Masking with 255 turns the signed byte into 0..255, so 0xFF is read as 255 rather
            // than -1.
            int fc = data.byteAt(i) & 255;

            if(fc >= 32 && fc <= 127){
                buf.append((byte) fc);
            }
            else{
                StringBuffer word = new StringBuffer();
                word.append("<A");
                // High and low nibble each give exactly one hex digit, so the escape always has
                // two digits; 0x05 gives <A05>, not <A5>.
                word.append(Integer.toHexString((char) ((fc & 240) >> 4)));
                word.append(Integer.toHexString((char) (fc & 15)));
                word.append(">");
                try{
                    // Every Java platform must support UTF-8, so the empty catch is never reached.
                    // The escape is pure ASCII, so its UTF-8 bytes equal its chars.
                    buf.append(word.toString().getBytes("UTF-8"));
                }
                catch(UnsupportedEncodingException e){
                }
            }
        }

        return buf;
    }

    /**
     * Returns the current code size
     * 
     * @return the code size
     */
    public int getCodeSize(){
        return mCodeSize;
    }

    /**
     * Sets the new code size
     * 
     * @param codeSize new code size value
     */
    public void setCodeSize(int codeSize){
        mCodeSize = codeSize;
    }

    /**
     * Returns the barcode type for this barcode
     * 
     * @return the barcode type for this barcode
     */
    public BarcodeType getCodeType(){
        return mCodeType;
    }

    /**
     * Updates the current barcode type with the given one
     * 
     * @param codeType the new barcode type
     */
    public void setCodeType(BarcodeType codeType){
        mCodeType = codeType;
    }

    /**
     * Returns the encoding of this barcode
     * 
     * @return the encoding of this barcode
     */
    public int getEncoding(){
        return mEncoding;
    }

    /**
     * Sets a new encoding value for this barcode
     * 
     * @param encoding new encoding value
     */
    public void setEncoding(int encoding){
        mEncoding = encoding;
    }

    public int getContinuation(){
        return mContinuation;
    }

    public void setContinuation(int continuation){
        this.mContinuation = continuation;
    }

    /**
     * Returns the data of this barcode as {@link ByteBuffer} object after applying a
     * {@link #decode(ArrayList)} on the {@link #mSourceData} field.
     * 
     * @return the data of this barcode after running it through {@link #decode(ArrayList)}
     */
    public ByteBuffer getData(){
        // Decoded once and then served from the cache until appendData, clearData or setRawData
        // resets or replaces it. The cached instance itself is returned.
        if(mTranslatedData == null){
            mTranslatedData = decode(mSourceData);
        }
        return mTranslatedData;
    }

    /**
     * Returns an array consisting of {@link ByteBuffer} objects containing all data added from a
     * MGraf formated file. Can be used to retrieve the non decoded barcode data from a MGraf
     * formated file
     * 
     * @return ByteBuffer array containing the input data
     */
    public ByteBuffer[] getInput(){
        // Returns a new array on each call, but it holds the same buffer instances as the list.
        return mSourceData.toArray(new ByteBuffer[mSourceData.size()]);
    }

    /**
     * Removes all of the elements from the {@link #mSourceData} and sets the {@link #mTranslatedData} to
     * null
     */
    public void clearData(){
        mSourceData = new ArrayList<ByteBuffer>();
        mTranslatedData = null;
    }

    /**
     * Adds the given {@link ByteBuffer} to the {@link #mSourceData} field and clears the
     * {@link #mTranslatedData}
     * 
     * @param data the {@link ByteBuffer} object added to this barcode
     */
    public void appendData(ByteBuffer data){
        // Resets the cache so the next getData decodes all buffers again, the new one included.
        mSourceData.add(data);
        mTranslatedData = null;
    }

    /**
     * Sets the raw in-memory data. Note, if you want to apply the information to the MGrafDramaturge
     * app, you have to write the barcode to a MGraf formated file first!
     * 
     * @param rawData the new raw in-memory data
     */
    public void setRawData(byte[] rawData){
        // The escaped form becomes the only source buffer, so getInput sees <Axx> sequences. The
        // raw bytes become the cache, so getData returns them without decoding. Example: bytes
        // 0x41 0x0A store the source A<A0a>, and getData gives 0x41 0x0A back.
        clearData();
        ByteBuffer byteBuffer = new ByteBuffer(rawData);
        mSourceData.add(encode(byteBuffer));
        mTranslatedData = byteBuffer;
    }

    /**
     * Returns the number of data columns this barcode consists of
     * 
     * @return the number of data columns this barcode consists of
     */
    public int getDataColumns(){
        return mDataColumns;
    }

    /**
     * Sets the new number of data columns this barcode consists of
     * 
     * @param dataColumns the new number of data columns
     */
    public void setDataColumns(int dataColumns){
        mDataColumns = dataColumns;
    }

    /**
     * Returns the current error recognition level of this barcode
     * 
     * @return the current error recognition level of this barcode
     */
    public int getErrorLevel(){
        return mErrorLevel;
    }

    /**
     * Sets the error recognition level of this barcode to the given one
     * 
     * @param errorLevel the new error recognition level
     */
    public void setErrorLevel(int errorLevel){
        mErrorLevel = errorLevel;
    }

    /**
     * Returns the orientation of the barcode
     * 
     * @return the orientation of the barcode
     */
    public int getOrientation(){
        return mOrientation;
    }

    /**
     * Updates the barcode orientation to the given one
     * 
     * @param orientation new orientation of the barcode
     */
    public void setOrientation(int orientation){
        mOrientation = orientation;
    }

    /**
     * Returns the position of this barcode in MGraf units
     * 
     * @return the position of this barcode in MGraf units
     */
    public Point getPositionMGraf(){
        return mPosition;
    }

    /**
     * Sets the position of this barcode to the given one
     * 
     * @param position the new position of this barcode in MGraf units
     */
    public void setPositionMGraf(Point position){
        mPosition = position;
    }

    /**
     * Converts the given positions (twips) to MGraf points
     * 
     * @param position the new position of this barcode in twips
     */
    public void setPositionTwips(Point position){
        // The check is done in twips. Passing back the value from getPositionTwips keeps the
        // stored MGraf point instead of replacing it with one converted back from twips.
        int x = Constants.mgrafToTwips(mPosition.getX());
        int y = Constants.mgrafToTwips(mPosition.getY());
        if(x != position.getX() || y != position.getY()){
            setPositionMGraf(new Point(Constants.twipsToMGraf(position.getX()), Constants
                    .twipsToMGraf(position.getY())));
        }
    }

    /**
     * Returns the barcodes position in twips converted from MGraf units
     * 
     * @return the position of this barcode in twips
     */
    public Point getPositionTwips(){
        // A new point is built on each call, so changing it does not move the barcode.
        return new Point(Constants.mgrafToTwips(mPosition.getX()), Constants.mgrafToTwips(mPosition
            .getY()));
    }

    /**
     * Returns the resolution of this barcode in dpi (dots per inch)
     * 
     * @return the resolution of this barcode in dpi (dots per inch)
     */
    public int getResolution(){
        return mResolution;
    }

    /**
     * Updates the resolution of this barcode in dpi (dots per inch) to the given one
     * 
     * @param dpi the new resolution in dpi (dots per inch)
     */
    public void setResolution(int dpi){
        mResolution = dpi;
    }

    /**
     * Returns the horizontal size of each tile this barcode consists of
     * 
     * @return the horizontal size of each tile this barcode consists of
     */
    public int getTileSizeX(){
        return mTileSizeX;
    }

    /**
     * Updates the horizontal size of each tile this barcode consists of to the given one
     * 
     * @param tileSizeX new horizontal size of each tile this barcode consists of
     */
    public void setTileSizeX(int tileSizeX){
        mTileSizeX = tileSizeX;
    }

    /**
     * Returns the vertical size of each tile this barcode consists of
     * 
     * @return the vertical size of each tile this barcode consists of
     */
    public int getTileSizeY(){
        return mTileSizeY;
    }

    /**
     * Updates the vertical size of each tile this barcode consists of to the given one
     * 
     * @param tileSizeY new vertical size of each tile this barcode consists of
     */
    public void setTileSizeY(int tileSizeY){
        mTileSizeY = tileSizeY;
    }

    /**
     * Returns the horizontal size of the frame wrapped around this barcode
     * 
     * @return the horizontal size of the frame wrapped around this barcode
     */
    public int getWidth(){
        return mWidth;
    }

    /**
     * Returns the vertical size of the frame wrapped around this barcode
     * 
     * @return the vertical size of the frame wrapped around this barcode
     */
    public int getHeight(){
        return mHeight;
    }

    /**
     * Set a new horizontal size for the frame wrapped around this barcode
     * 
     * @param width the new horizontal size of the frame wrapped around this barcode
     */
    public void setWidth(int width){
        mWidth = width;
    }

    /**
     * Set a new vertical size for the frame wrapped around this barcode
     * 
     * @param height the new vertical size of the frame wrapped around this barcode
     */
    public void setHeight(int height){
        mHeight = height;
    }

    /**
     * Returns a copy of this object by applying a deep copy on all attributes with a defined copy
     * constructor or clone method.
     * 
     * @return a deep copy of this object
     */
    public Barcode getCopy(){
        // The default constructor runs first, so any field not assigned below keeps its default
        // value.
        Barcode copy = new Barcode();
        copy.mCodeSize = mCodeSize;
        copy.mCodeType = mCodeType;
        copy.mEncoding = mEncoding;
        copy.mContinuation = mContinuation;
        copy.mDataColumns = mDataColumns;
        copy.mErrorLevel = mErrorLevel;
        copy.mOrientation = mOrientation;
        copy.mOrientationInverted = mOrientationInverted;
        copy.mPosition = new Point(mPosition.getX(), mPosition.getY());
        copy.mResolution = mResolution;
        copy.mTileSizeX = mTileSizeX;
        copy.mTileSizeY = mTileSizeY;
        copy.mWidth = mWidth;
        copy.mHeight = mHeight;
        // Source buffers are copied byte by byte, so edits to the copy's data do not reach the
        // original.
        copy.mSourceData = new ArrayList<ByteBuffer>();
        for(int i = 0; i < mSourceData.size(); i++){
            ByteBuffer src = mSourceData.get(i);
            copy.mSourceData.add(new ByteBuffer(src.getBytes()));
        }
        // The cache is left empty, so the copy decodes its own buffers on the first getData.
        copy.mTranslatedData = null;
        copy.mTextFont = mTextFont;
        copy.mTextFontSize = mTextFontSize;
        copy.mTextPosition = mTextPosition;
        copy.mRotationCompatibility = mRotationCompatibility;
        copy.mColorInverted = mColorInverted;
        copy.mTransparent = mTransparent;
        copy.mInline = mInline;
        // This replaces the copy's fresh property map with the shared original.
        copy.mProps = mProps;
        
        return copy;
    }

    /**
     * Returns the position of the barcode text, if set
     * 
     * @return the position of the barcode text
     */
    public int getTextPosition(){
        return mTextPosition;
    }

    /**
     * Sets a new position for the barcode text
     * 
     * @param textPosition the new position of the barcode text
     */
    public void setTextPosition(int textPosition){
        mTextPosition = textPosition;
    }

    /**
     * Returns the currently used font for the barcode text
     * 
     * @return the currently used font for the barcode text
     */
    public String getTextFont(){
        return mTextFont;
    }

    /**
     * Sets a new font for the barcode text
     * 
     * @param textFont String containing the new font family the barcode text will be rendered with
     */
    public void setTextFont(String textFont){
        mTextFont = textFont;
    }

    /**
     * Returns the fontsize for the barcode text
     * 
     * @return the fontsize for the barcode text
     */
    public int getTextFontSize(){
        return mTextFontSize;
    }

    /**
     * Sets a new fontsize for the barcode text
     * 
     * @param i the new fontsize. Row Value in mgraf file
     */
    public void setTextFontSize(int i){
        mTextFontSize = i;
    }

    /**
     * Returns the orientation of the inverted barcode
     * 
     * @return the orientation of the inverted barcode as inverted int
     */
    public int getOrientationInverted(){
        return mOrientationInverted;
    }

    /**
     * Query the inverted barcode orientation and returns its value as boolean
     * 
     * @return true if the barcode is inverted; false otherwise
     */
    public boolean isOrientationInverted(){
        if(getOrientationInverted() == 1){
            return true;
        }
        return false;
    }

    /**
     * Sets the orientation of the inverted barcode to the given one
     * 
     * @param orientationInverted the new inverted barcode orientation as int
     */
    public void setOrientationInverted(int orientationInverted){
        mOrientationInverted = orientationInverted;
    }

    /**
     * Returns all important barcode data as one string. Can be used e.g. for print debugging of a {@link Barcode}
     * 
     * @return String containing all important barcode information
     */
    @Override
    public String toString(){
        // Calls getData, so printing fills the decode cache as a side effect.
        return "Textfont :" + mTextFont + "; CodeSize :" + mCodeSize 
                + "; CodeType :" + mCodeType + "; Encoding :" + mEncoding 
                + "; Continuation : " + mContinuation + "; DataColumns :" + mDataColumns 
                + "; ErrorLevel :" + mErrorLevel + "; Orientation :" + mOrientation 
                + "; OriInverted :" + mOrientationInverted + "; Resolution :" + mResolution 
                + "; TextFontSize :"+ mTextFontSize + "; TextPosition :" + mTextPosition 
                + "; TileSizeX :" + mTileSizeX + "; TileSizeY :" + mTileSizeY 
                + "; Width :" + mWidth + "; Height :" + mHeight 
                + "; Transparent : " + mTransparent
                + "; Position : " + mPosition
                + "; SourceData :" + getData().toString();
    }

    /**
     * Returns the barcode rotation compatibility as int. <code>1</code> indicates with
     * Rotation Compatibility. <code>0</code> indicates no Rotation Compatibility.
     * 
     * @return the barcode rotation compatibility value as int
     */
    public int getRotationCompatibility(){
        return mRotationCompatibility;
    }

    /**
     * Sets the barcode rotation compatibility to the given one
     * 
     * @param rotationCompatibility the new rotation compatibility as int
     */
    public void setRotationCompatibility(int rotationCompatibility){
        mRotationCompatibility = rotationCompatibility;
    }

    /**
     * Returns the color invert flag of the barcode. <code>1</code> indicates if the barcodes color is
     * inverted <code>0</code> indicates if the barcodes color is not inverted.
     * 
     * @return the color invert flag of the barcode as int
     */
    public int getColorInverted(){
        return mColorInverted;
    }

    /**
     * Sets the color invert flag for the barcodes colors to the given one
     * 
     * @param colorInverted the new color invert flag as int
     */
    public void setColorInverted(int colorInverted){
        mColorInverted = colorInverted;
    }

    /**
     * True if the rotation compatibility flag of the barcode is set to <code>1</code>.
     * 
     * @return true if the rotation compatibility flag is set
     * @see Barcode#getRotationCompatibility()
     */
    public boolean isRotationCompatibility(){
        if(getRotationCompatibility() == 1){
            return true;
        }
        return false;
    }

    /**
     * True if the barcodes colors are inverted. To query the color invertion status of the barcode.
     * 
     * @return true if the barcodes colors are inverted
     * @see Barcode#mColorInverted
     */
    public boolean isColorInverted(){
        if(getColorInverted() == 1){
            return true;
        }
        return false;
    }

    /**
     * Exchanges the current tile sizes in {@link #mTileSizeX} and {@link #mTileSizeY}
     */
    public void exchangeTileSizes(){
        // Swaps only for orientation 1 or 3 (90 or 270 degrees), and only when rotation
        // compatibility is not 1. A second call swaps back. Example: orientation 1 turns 3x5 tiles
        // into 5x3, while orientation 2 leaves them.
        if(!isRotationCompatibility() && (getOrientation() == 1 || getOrientation() == 3)){
            int x = getTileSizeX();
            setTileSizeX(getTileSizeY());
            setTileSizeY(x);
        }
    }

    /**
     * Switches {@link #mWidth} and {@link #mHeight} of this object
     */
    public void exchangeWidthAndHeight(){
        // Unlike exchangeTileSizes, this ignores rotation compatibility, so orientation 1 or 3
        // swaps. Example: width 200 and height 50 at orientation 3 become width 50 and height 200.
        if(getOrientation() == 1 || getOrientation() == 3){
            Integer width = getWidth();
            setWidth(getHeight());
            setHeight(width);
        }
    }

    /**
     * Returns whether the barcode in this class is an inline or an absolute barcode
     * 
     * @return <b>true</b> for an inline barcode, <b>false</b> for an absolute barcode
     */
    public boolean isInline(){
        return mInline;
    }

    /**
     * Sets the new value of {@link #mInline}
     * @param inline boolean defining whether this barcode is an inline, or an absolute barcode
     */
    public void setInline(boolean inline){
        mInline = inline;
    }

    public boolean isTransparent(){
        return mTransparent;
    }

    public void setTransparent(boolean transparent){
        mTransparent = transparent;
    }

    @Override
    public int hashCode(){
        // Hashes the same fields that equals compares, so equal barcodes hash alike. mCodeType
        // must not be null here, or a NullPointerException follows.
        final int prime = 31;
        int result = 1;
        result = prime * result + mCodeSize;
        result = prime * result + mCodeType.hashCode();
        result = prime * result + mColorInverted;
        result = prime * result + mContinuation;
        result = prime * result + mDataColumns;
        result = prime * result + mEncoding;
        result = prime * result + mErrorLevel;
        result = prime * result + mHeight;
        result = prime * result + mOrientation;
        result = prime * result + mOrientationInverted;
        result = prime * result + ((mPosition == null) ? 0 : mPosition.hashCode());
        result = prime * result + mResolution;
        result = prime * result + mRotationCompatibility;
        result = prime * result + ((mSourceData == null) ? 0 : mSourceData.hashCode());
        result = prime * result + ((mTextFont == null) ? 0 : mTextFont.hashCode());
        result = prime * result + mTextFontSize;
        result = prime * result + mTextPosition;
        result = prime * result + mTileSizeX;
        result = prime * result + mTileSizeY;
        result = prime * result + mWidth;
        result = prime * result + Boolean.hashCode(mInline);
        result = prime * result + Boolean.hashCode(mTransparent);
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }
        if(obj == null){
            return false;
        }
        if(getClass() != obj.getClass()){
            return false;
        }
        Barcode other = (Barcode) obj;
        if(mCodeSize != other.mCodeSize){
            return false;
        }
        // Compared by identity with !=, not with equals.
        if(mCodeType != other.mCodeType){
            return false;
        }
        if(mColorInverted != other.mColorInverted){
            return false;
        }
        if(mContinuation != other.mContinuation){
            return false;
        }
        if(mDataColumns != other.mDataColumns){
            return false;
        }
        if(mEncoding != other.mEncoding){
            return false;
        }
        if(mErrorLevel != other.mErrorLevel){
            return false;
        }
        if(mHeight != other.mHeight){
            return false;
        }
        if(mOrientation != other.mOrientation){
            return false;
        }
        if(mOrientationInverted != other.mOrientationInverted){
            return false;
        }
        if(mPosition == null){
            if(other.mPosition != null){
                return false;
            }
        }
        else if(!mPosition.equals(other.mPosition)){
            return false;
        }
        if(mResolution != other.mResolution){
            return false;
        }
        if(mRotationCompatibility != other.mRotationCompatibility){
            return false;
        }
        // The lists are compared element by element. The same bytes split differently, e.g. [AB]
        // against [A, B], are not equal, and neither are an escaped and an unescaped source for
        // the same decoded data.
        if(mSourceData == null){
            if(other.mSourceData != null){
                return false;
            }
        }
        else if(!mSourceData.equals(other.mSourceData)){
            return false;
        }
        if(mTextFont == null){
            if(other.mTextFont != null){
                return false;
            }
        }
        else if(!mTextFont.equals(other.mTextFont)){
            return false;
        }
        if(mTextFontSize != other.mTextFontSize){
            return false;
        }
        if(mTextPosition != other.mTextPosition){
            return false;
        }
        if(mTileSizeX != other.mTileSizeX){
            return false;
        }
        if(mTileSizeY != other.mTileSizeY){
            return false;
        }
        if(mWidth != other.mWidth){
            return false;
        }
        if(mInline != other.mInline){
            return false;
        }
        if(mTransparent != other.mTransparent){
            return false;
        }
        return true;
    }

    public ImagePropertyMap getProps(){
        return mProps;
    }
    
    private void setDefaultProperties(){
        // Role, vertical anchor, relative X, wrap and the break settings are filled only where the
        // map has none, so a passed-in map keeps its own choices for these.
        if(!mProps.isRoleSet()){
            mProps.setRole(ElementRoleType.fromString("Artifact"));
        }
        if(!mProps.isVerticalAnchorSet()){
            mProps.setVerticalAnchor(Anchor.Vertical.ABSOLUTE);
        }
        if(!mProps.isPositionRelativeXSet()){
            mProps.setPositionRelativeX(Boolean.FALSE);
        }
        if(!mProps.isWrapSet()){
            mProps.setWrap(ImageProperty.Wrap.THROUGH);
        }
        if(!mProps.isBreakAfterSet()){
            mProps.setBreakAfter(BreakType.NONE);
        }
        if(!mProps.isBreakBeforeSet()){
            mProps.setBreakBefore(BreakType.NONE);
        }
        // These two are set unconditionally and override any value already in a passed-in map.
        mProps.setBordered(Boolean.FALSE);
        mProps.setSizeFix(Boolean.TRUE);
        
    }

}
