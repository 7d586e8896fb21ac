/*
 * Base class for PDF form-field widgets: it builds a widget annotation dictionary from a
 * FormComponent, registers it with the document and the current page, links it into the logical
 * structure tree when accessibility is on, and supplies helpers that subclasses use to draw
 * appearance streams. fillProperties writes the type, flags, rotated Rect, actions, MK/BS, V, T
 * and TU entries and remembers the final Rect. registerComponent stores the dictionary in mPdfObj.
 * doComponentAccessible reads both mPdfObj and that Rect, so it has its full effect only after the
 * other two have run. The actions come from makeA and makeAA, and the drawing helpers emit PDF
 * path and color operators into a PDFStream.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.fop.render.pdf.PDFDocumentHandler;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.fop.pdf.PDFAMode;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFConformanceException;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFDocument;
import org.apache.fop.pdf.PDFName;
import org.apache.fop.pdf.PDFNumber;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.pdf.PDFResources;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.pdf.PDFStructElem;
import org.apache.fop.pdf.PDFXMode;
import org.apache.fop.render.pdf.PDFContentGenerator;
import org.apache.fop.render.pdf.PDFRenderingContext;

 public abstract class PDFInteractiveComponent {

    /**
     * Prefixes recognised at the start of a script's content; makeA turns matching content into a
     * submit-form or URI action instead of JavaScript.
     */
    private static final String ACTION_SENDPOST = "sendpost:";
    private static final String ACTION_MAILTO_FDF = "mailtofdf:";
    private static final String ACTION_MAILTO_XFDF = "mailtoxfdf:";
    private static final String ACTION_MAILTO = "mailto:";
    private static final String ACTION_GOTO = "goto:";


    protected PDFRenderingContext mPdfContext;
    protected PDFContentGenerator mGenerator;

    protected FormComponent mComponent;
    /**
     * The annotation dictionary handed to registerComponent; doComponentAccessible adds structure
     * entries to it later.
     */
    private PDFDictionary mPdfObj;
    /**
     * Rect as finally written by fillProperties, after the rotation adjustment; it stays null
     * until then and feeds the structure layout attribute.
     */
    private double[] mPropRect = null;


     /**
      * A null component skips the PDF/X-6 check, so construction cannot fail in that case.
      */
     public PDFInteractiveComponent( PDFRenderingContext pdfContext, FormComponent component ) {
        mGenerator = pdfContext.getGenerator();
        mPdfContext = pdfContext;
        mComponent = component;

        // See ISO 15930-9:2020 Chapter 6.12.2
        if ( component != null && pdfContext.getPDFXMode().isPDFX6() &&
                ( component.isHidden() || !component.isPrintable() ) ) {
            throw new PDFConformanceException( "In the PDF/X-6 mode, interactive fields must have the printable flag "
                    + "set to true and the hidden flag set to false. (ISO 15930-9:2020 Chapter 6.12.2)" );
        }
    }


    /**
     * Maps a point through the generator's current transform: x' = x·scaleX + y·shearX +
     * translateX, e.g. scale 2 and translate 10 turn x=5 (y=0) into 20.
     */
    protected double transformX( double x, double y ) {
        AffineTransform transform = mGenerator.getState().getTransform();
        return (x * transform.getScaleX() + y * transform.getShearX()
                + transform.getTranslateX());

    }


    /**
     * Y counterpart of transformX: y' = y·scaleY + x·shearY + translateY, using the same current
     * transform.
     */
    protected double transformY( double x, double y ) {
        AffineTransform transform = mGenerator.getState().getTransform();
        return (y * transform.getScaleY() + x * transform.getShearY()
                + transform.getTranslateY());
    }


    /**
     * Builds the additional-actions (AA) dictionary from the component's events, or returns null
     * when there are no events or none of them produces an entry.
     */
    protected PDFDictionary makeAA() throws ProviderException {
        if ( mComponent.getEvents().isEmpty() ) {
            return null;
        }

        PDFDictionary actionDictionary = new PDFDictionary();
        for (Map.Entry< EEventType, JsEvent > event : mComponent.getEvents().entrySet()) {

            EEventType key = event.getKey();

            // ON_CLICK is skipped because fillProperties writes it as the A entry; null keys and
            // events with a missing or blank script are skipped too.
            if ( key == EEventType.ON_CLICK || key == null ||
                    !isScriptAssigned( event.getValue() ) ) {
                continue;
            }

            String jsContent = event.getValue().getJsContent();
            PDFDictionary dictAction = makeA( jsContent );

            // Each event type maps to its AA trigger key as an indirect reference; makeA has
            // already registered the action object, so the reference can resolve. Event types not
            // listed add no entry.
            switch ( key ) {
                case ON_BLUR:
                    actionDictionary.put( "Bl", new PDFReference( dictAction ) );
                    break;

                case ON_FOCUS:
                    actionDictionary.put( "Fo", new PDFReference( dictAction ) );
                    break;

                case ON_FORMAT:
                    actionDictionary.put( "F", new PDFReference( dictAction ) );
                    break;

                case ON_VALIDATE:
                    actionDictionary.put( "V", new PDFReference( dictAction ) );
                    break;

                case ON_MODIFY:
                    actionDictionary.put( "K", new PDFReference( dictAction ) );
                    break;

                case ON_MOUSE_PRESSED:
                    actionDictionary.put( "D", new PDFReference( dictAction ) );
                    break;

                case ON_MOUSE_RELEASED:
                    actionDictionary.put( "U", new PDFReference( dictAction ) );
                    break;
            }
        }

        if ( actionDictionary.isEmpty() ) {
            return null;
        }

        return actionDictionary;
    }


    /**
     * Builds and registers an Action dictionary from script content. "sendpost:URL" gives a
     * SubmitForm action to URL with Flags 0x04. "mailto:a@b" and "mailtoxfdf:a@b" both submit to
     * "mailto:a@b", with Flags 0x100 and 0x20 respectively. "mailtofdf:a@b" gets no Flags entry.
     * "goto:URL" gives a URI action, and anything else becomes a JavaScript action.
     */
    private PDFDictionary makeA( String actionContent ) throws ProviderException {

        PDFDictionary dictAction = new PDFDictionary();
        dictAction.put( "Type", new PDFName( "Action" ) );

        // Checks whether the content is compatible with electronic submit form actions
        if ( actionContent.startsWith( ACTION_MAILTO ) || actionContent.startsWith( ACTION_MAILTO_FDF ) ||
                actionContent.startsWith( ACTION_MAILTO_XFDF ) || actionContent.startsWith( ACTION_SENDPOST ) ) {
            String url;

            // "mailtofdf:" and "mailtoxfdf:" do not start with "mailto:", because their seventh
            // character is not ':', so each prefix test matches exactly one form.
            if ( actionContent.startsWith( ACTION_SENDPOST ) ) {
                url = actionContent.substring( ACTION_SENDPOST.length() );
            }
            else {
                if ( actionContent.startsWith( ACTION_MAILTO ) ) {
                    url = "mailto:" + actionContent.substring( ACTION_MAILTO.length() );
                }
                else if ( actionContent.startsWith( ACTION_MAILTO_XFDF ) ) {
                    url = "mailto:" + actionContent.substring( ACTION_MAILTO_XFDF.length() );
                }
                else {
                    url = "mailto:" + actionContent.substring( ACTION_MAILTO_FDF.length() );
                }
            }

            dictAction.put( "S", new PDFName( "SubmitForm" ) );
            PDFDictionary dictF = new PDFDictionary();
            dictF.put( "FS", new PDFName( "URL" ) );
            dictF.put( "F", url );
            dictAction.put( "F", dictF );
        }

        // The FDF variant falls through without Flags; every other prefix, or none, picks its flag
        // value or action subtype here.
        if ( !actionContent.startsWith( ACTION_MAILTO_FDF ) ) {
            if ( actionContent.startsWith( ACTION_MAILTO_XFDF ) ) {
                dictAction.put( "Flags", 0x20 );
            }
            else if ( actionContent.startsWith( ACTION_MAILTO ) ) {
                dictAction.put( "Flags", 0x100 );
            }
            else if ( actionContent.startsWith( ACTION_SENDPOST ) ) {
                dictAction.put( "Flags", 0x04 );
            }
            else if ( actionContent.startsWith( ACTION_GOTO ) ) {
                dictAction.put( "S", new PDFName( "URI" ) );
                dictAction.put( "URI", actionContent.substring( ACTION_GOTO.length() ) );
            }
            else {
                dictAction.put( "S", new PDFName( "JavaScript" ) );

                PDFStream stream = new PDFStream();
                try {
                    // Java's UTF-16 encoder writes a big-endian byte order mark before the text.
                    // If setData fails, only a debug message is logged and the action still gets a
                    // JS reference to the stream.
                    stream.setData( actionContent.getBytes( StandardCharsets.UTF_16 ) );
                }
                catch (IOException e) {
                    Debug.message( String.format( "Unable to convert '%s' to UTF-16 String.", actionContent ), 3 );
                }
                getDocument().registerObject( stream );
                dictAction.put( "JS", new PDFReference( stream ) );

            }
        }
        // The action is registered as an indirect object so that callers can refer to it with
        // PDFReference.
        getDocument().registerObject( dictAction );

        return dictAction;
    }


    /**
     * Must be called with the dictionary that fillProperties filled. Flushing is disabled so that
     * entries doComponentAccessible adds later are still part of the object.
     */
    protected void registerComponent( PDFDictionary componentDictionary ) {
        componentDictionary.setCanBeFlushed( false );
        getDocument().registerObject( componentDictionary );
        mPdfObj = componentDictionary;

        // Radio buttons and radio groups are not added to the page's annotations here.
        if ( !(this instanceof PDFRadioButtonGroup) && !(this instanceof PDFRadioButton) ) {
            mPdfContext.getPage().addAnnotation( componentDictionary );
        }
    }


    PDFDictionary getPdfObject() {
        return mPdfObj;
    }


    protected PDFDocument getDocument() {
        return mGenerator.getDocument();
    }


    /**
     * propF and propFf of -1 mean that the F or Ff entry is omitted. propRect is modified in place
     * by the rotation adjustment, so callers should not reuse the array expecting the original
     * values.
     */
    protected void fillProperties( PDFDictionary componentDictionary, int propF, int propFf,
                                   String defaultValue, double[] propRect ) throws ProviderException {

        // Determine FT
        String propFT = null;

        // Any component type not listed below leaves propFT null, and addPropertyName then writes
        // no FT entry.
        if ( mComponent instanceof Textfield ) {
            propFT = "Tx";
        }
        else if ( mComponent instanceof Combobox ) {
            propFT = "Ch";
        }
        else if ( mComponent instanceof Checkbox ) {
            propFT = "Btn";
        }
        else if ( mComponent instanceof Button ) {
            propFT = "Btn";
        }
        else if ( mComponent instanceof FormSignature ) {
            propFT = "Sig";
        }
        boolean transparent = false;
        // Only signatures, text fields and buttons can be transparent; for these, MK and BS are
        // written as empty dictionaries further down.
        if ( ( mComponent instanceof FormSignature && ( (FormSignature) mComponent ).isTransparent() ) ||
              ( mComponent instanceof Textfield && ( (Textfield) mComponent ).isTransparent() ) ||
              ( mComponent instanceof Button && ( (Button) mComponent ).isTransparent() ) ) {
            transparent = true;
        }

        addPropertyName( componentDictionary, "Type", "Annot" );
        addPropertyName( componentDictionary, "Subtype", "Widget" );
        addPropertyName( componentDictionary, "FT", propFT );
        addProperty( componentDictionary, "F", propF );
        addProperty( componentDictionary, "Ff", propFf );

        // Transform position depending on rotation
        int rotation = mPdfContext.getDocumentHandler().adjustRotationByLandscapeMode( mComponent.getRotation(), false );
        double width = propRect[2] - propRect[0];
        double height = propRect[3] - propRect[1];
        switch ( rotation ) {
            case 90:
                propRect[1] += height;
                propRect[2] = propRect[0] + height;
                propRect[3] = propRect[1] + width;
                break;

            case 180:
                propRect[0] -= width;
                propRect[1] += height;
                propRect[2] -= width;
                propRect[3] += height;
                break;

            case 270:
                propRect[0] -= height;
                propRect[1] -= ( width - height );
                propRect[2] = propRect[0] + height;
                break;

            default:
        }

        addProperty( componentDictionary, "Rect", propRect );

        PDFAMode pdfaMode = getDocument().getPdfRenderingUtil().getPdfAMode();
        PDFXMode pdfxMode = getDocument().getPdfRenderingUtil().getPdfXMode();

        // Under PDF/A or PDF/X the click action is left out and only a debug message records the
        // dropped script.
        JsEvent onClick = mComponent.getEvents().get( EEventType.ON_CLICK );
        if ( isScriptAssigned( onClick ) ) {
            if ( !pdfaMode.isPDFAEnabled() && !pdfxMode.isPDFXEnabled() ) {
                addProperty( componentDictionary, "A", makeA( onClick.getJsContent() ) );
            }
            else {
                Debug.message( formatActionNotAllowedMessage( true, pdfaMode.isPDFAEnabled(),
                        pdfxMode.isPDFXEnabled() ), 3 );
            }
        }

        // makeAA runs even in PDF/A or PDF/X mode, so its action objects are registered whether or
        // not the AA entry is finally written.
        PDFDictionary aaDict = makeAA();
        if ( aaDict != null ) {
            if ( !pdfaMode.isPDFAEnabled() && !pdfxMode.isPDFXEnabled() ) {
                addProperty( componentDictionary, "AA", aaDict );
            }
            else {
                Debug.message( formatActionNotAllowedMessage( false, pdfaMode.isPDFAEnabled(),
                        pdfxMode.isPDFXEnabled() ), 3 );
            }
        }

        if ( !transparent ) {
            addProperty( componentDictionary, "MK", mk() );
            addProperty( componentDictionary, "BS", bs() );
        }
        else {
            // Transparent components get empty MK and BS dictionaries
            addProperty( componentDictionary, "MK", new PDFDictionary() );
            addProperty( componentDictionary, "BS", new PDFDictionary() );
        }

        // Do not add the V and T entries for radiobuttons
        if ( !(mComponent instanceof RadioButton) ) {
            // Push buttons get no V entry
            if ( !(mComponent instanceof Button) ) {
                addProperty( componentDictionary, "V", defaultValue );
            }
            addProperty( componentDictionary, "T", mComponent.getId() );
        }

        // An alternate name made only of whitespace is also skipped by addProperty, although the
        // null check here passes it.
        if ( mComponent.getAlternateName() != null ) {
            addProperty( componentDictionary, "TU", mComponent.getAlternateName() );
        }
        // Stores the rotated Rect for doComponentAccessible's layout attribute.
        mPropRect = propRect;
    }

    /**
     * A script counts as assigned only when the event exists and its content is non-null and not
     * blank.
     */
    private boolean isScriptAssigned( JsEvent evt ) throws ProviderException {
        if (evt != null)
        {
            String content = evt.getJsContent();
            return content != null && !content.isBlank();
        } else {
            return false;
        }
    }

    /**
     * Builds the debug text for scripts dropped in PDF/A or PDF/X mode. It returns null when no
     * script qualifies. A ProviderException while reading a script counts that event as assigned,
     * so the message names it anyway.
     */
    private String formatActionNotAllowedMessage( boolean onClick, boolean pdfAMode,
                                                  boolean pdfXMode ) {

        List< EEventType > actions = new ArrayList<>();

        if ( onClick ) {
            JsEvent evt = mComponent.getEvents().get( EEventType.ON_CLICK );
            try {
                if ( isScriptAssigned( evt ) )
                {
                    actions.add( EEventType.ON_CLICK );
                }
            }
            catch (ProviderException e) {
                actions.add( EEventType.ON_CLICK );
            }
        }
        else {

            for ( Map.Entry<EEventType, JsEvent> evt : mComponent.getEvents().entrySet() ) {
                if ( EEventType.ON_CLICK.equals( evt.getKey() ) ) {
                    continue;
                }
                try {
                    if ( isScriptAssigned( evt.getValue() ) )
                    {
                        actions.add(evt.getKey());
                    }
                }
                catch (ProviderException e) {
                    actions.add( evt.getKey() );
                }
            }
        }

        if ( actions.size() == 0 ) {
            return null;
        }

        String aORxMessage;
        // pdfAMode true with pdfXMode false reads "PDF/A". Both true read "PDF/A and PDF/X".
        // Otherwise the text says "PDF/X".
        if ( pdfAMode ) {
            if ( pdfXMode ) {
                aORxMessage = "PDF/A and PDF/X";
            }
            else {
                aORxMessage = "PDF/A";
            }
        }
        else {
            aORxMessage = "PDF/X";
        }

        // One event gives a singular sentence; several give a comma-separated quoted list, e.g.
        // 'ON_BLUR', 'ON_FOCUS'.
        if ( actions.size() == 1 ) {
            return "The '" + actions.get( 0 ) + "' action script was not assigned to the widget '" +
                    mComponent.getId() + "' because this entry is not allowed in " + aORxMessage;
        }
        else {
            StringBuilder actionListMsg = new StringBuilder();

            for ( EEventType e : actions ) {
                if ( !actionListMsg.isEmpty() ) {
                    actionListMsg.append( ", " );
                }
                actionListMsg.append( "'" );
                actionListMsg.append( e );
                actionListMsg.append( "'" );
            }

            return "Action scripts " + actionListMsg.toString() + " were not assigned to the widget '" +
                   mComponent.getId() + "' because they are not allowed in " + aORxMessage;
        }
    }


    /**
     * -1 is the sentinel for an absent integer entry, so a real value of -1 can never be written
     * through this overload.
     */
    private void addProperty( PDFDictionary dictionary, String propertyName, int propertyValue ) {
        if ( propertyValue == -1 ) {
            return;
        }
        dictionary.put( propertyName, propertyValue );
    }

    /**
     * Null, empty and whitespace-only strings are not written.
     */
    private void addProperty( PDFDictionary dictionary, String propertyName, String propertyValue ) {
        if ( propertyValue == null || propertyValue.trim().isEmpty() ) {
            return;
        }
        dictionary.put( propertyName, propertyValue );
    }


    private void addPropertyName( PDFDictionary dictionary, String propertyName, String propertyValue ) {
        if (propertyValue == null) {
            return;
        }
        dictionary.put( propertyName, new PDFName( propertyValue ) );
    }


    /**
     * Wraps the numbers in a PDFArray, e.g. the four Rect coordinates.
     */
    private void addProperty( PDFDictionary dictionary, String propertyName, double[] propertyValue ) {
        if ( propertyValue == null ) {
            return;
        }
        dictionary.put( propertyName, new PDFArray( null, propertyValue ) );
    }


    private void addProperty( PDFDictionary dictionary, String propertyName, PDFDictionary propertyValue ) {
        if ( propertyValue == null ) {
            return;
        }
        dictionary.put( propertyName, propertyValue );
    }


    /**
     * Border style: width 1 with style name S.
     */
    protected PDFDictionary bs() {
        PDFDictionary bs = new PDFDictionary();
        bs.put( "W", 1 );
        bs.put( "S", new PDFName( "S" ) );
        return bs;
    }


    /**
     * Appearance characteristics. BC is written only when a border color is set, while BG is
     * always written. R appears only for a nonzero effective rotation.
     */
    protected PDFDictionary mk() {

        PDFDictionary mk = new PDFDictionary();

        // Only add border color if it is set
        Color borderColor = mComponent.getBorderColor();
        if ( !Color.NONE.equals( borderColor ) ) {
            mk.put( "BC", new PDFArray( null, colorToComponentArray( borderColor ) ) );
        }

        // Set background color
        mk.put( "BG", new PDFArray( null, colorToComponentArray( mComponent.getBackgroundColor() ) ) );

        int rotation = mPdfContext.getDocumentHandler().adjustRotationByLandscapeMode( mComponent.getRotation(), false );
        if ( rotation != 0 ) {
            mk.put( "R", rotation );
        }
        return mk;
    }


    /**
     * Has an effect only when accessibility is enabled. It links mPdfObj into the structure tree,
     * writing StructParent, TU and Contents plus a layout attribute from the stored Rect.
     */
    protected void doComponentAccessible() {
        if ( mPdfContext.getUserAgent().isAccessibilityEnabled() ) {
            PDFDocumentHandler documentHandler = (PDFDocumentHandler)mPdfContext.getUserAgent().getDocumentHandler();

            // One-element array used as an out parameter: addInteractiveComponentItem fills in the
            // parent tree key.
            int[] parentTreeKey = new int[1];
            String ptr = mComponent.getPtr();
            // Falls back to the handler's current structure pointer when the component carries
            // none.
            if ( ptr == null ) {
                ptr = documentHandler.getContext().getStructurePointer();
            }
            PDFStructElem structElem = documentHandler.getLogicalStructureHandler()
                    .addInteractiveComponentItem( mPdfObj, ptr, parentTreeKey );
            if ( structElem != null ) {
                if ( mPdfObj instanceof PDFDictionary ) {
                    addProperty( mPdfObj, "StructParent", parentTreeKey[0] );
                    String alternateName = mComponent.getAlternateName();
                    String contentDescription = alternateName;
                    // Without a usable alternate name, the field id serves as both TU and
                    // Contents, so the widget always has some description.
                    if ( alternateName == null || alternateName.trim().isEmpty() ) {
                        addProperty( mPdfObj, "TU", mComponent.getId() );
                        contentDescription = mComponent.getId();
                    }
                    addProperty( mPdfObj, "Contents", contentDescription );
                }
                if ( mPropRect != null ) {
                    documentHandler.getLogicalStructureHandler().addLayoutAttribute( structElem, mPropRect[0], mPropRect[1],
                            mPropRect[2], mPropRect[3] );
                }
            }
        }
    }


    /**
     * Fills the box with the background color and then, if a border color is set, strokes the same
     * path. The 0.5 inset keeps a 1-point stroke inside the width × height area, e.g. a 100×20 box
     * gets the path 0.5,0.5 to 99.5,19.5.
     */
    void drawBox( double width, double height, Color bgColor, Color borderColor, PDFStream apStream ) {

        setColor( this, bgColor, true, apStream );
        drawBorderPath( 0.5, 0.5, width - 0.5, height - 0.5, apStream::add );
        // "f" fills the path just built; the stroke pass has to rebuild it because painting ends
        // the path.
        apStream.add( "\nf" );

        if ( !Color.NONE.equals( borderColor ) ) {
            apStream.add( "\n" );
            setColor( this, borderColor, false, apStream );
            drawBorderPath( 0.5, 0.5, width - 0.5, height - 0.5, apStream::add );
            apStream.add( "\nS" );
        }
    }


    /**
     * Builds a full-size rectangle path, makes it the clipping path with W, and ends it with n so
     * nothing is painted.
     */
    void drawClipRect( double widthPt, double heightPt, Consumer<String> out ) {
        drawBorderPath( 0, 0, widthPt, heightPt, out );
        out.accept( "\nW" );
        out.accept( "\nn\n" );
    }


    /**
     * Emits a closed four-corner path: a move to the first corner, lines to the other three, and h
     * to close it. Each line is handed separately to the consumer.
     */
    private void drawBorderPath( double left, double top, double right, double bottom,
                                 java.util.function.Consumer<String> out ) {
        out.accept( PDFNumber.doubleOut( left ) + " " + PDFNumber.doubleOut( top ) + " m" );
        out.accept( "\n" + PDFNumber.doubleOut( right ) + " " + PDFNumber.doubleOut( top ) + " l" );
        out.accept( "\n" + PDFNumber.doubleOut( right ) + " " + PDFNumber.doubleOut( bottom ) + " l" );
        out.accept( "\n" + PDFNumber.doubleOut( left ) + " " + PDFNumber.doubleOut( bottom ) + " l" );
        out.accept( "\nh" );
    }


     /**
      * Throws only in PDF/A mode. When a field is both hidden and not printable, the hidden
      * message wins.
      */
     void validatePDFAConformity( boolean hidden, boolean printable, String fieldId ) {
         if (hidden || !printable) {
             PDFAMode pdfaMode = getDocument().getPdfRenderingUtil().getPdfAMode();

             if (pdfaMode.isPDFAEnabled()) {
                 if ( hidden ) {
                     throw new PDFConformanceException(
                             "Hidden interactive fields are not allowed in PDF/A mode. The offending field is '" +
                                     fieldId + "'" );
                 }
                 else if ( !printable ) {
                     throw new PDFConformanceException(
                             "In PDF/A mode, all interactive fields must have the printable flag set to true. The " +
                                     "offending field is '" + fieldId + "'" );
                 }
             }
         }
     }


    /**
     * Sets the appearance stream's Matrix to rotate the form XObject by the effective angle, e.g.
     * 90 gives [0 1 -1 0 0 0]. Any angle other than 0, 90, 180 or 270 writes no Matrix.
     */
    void applyRotationMatrix( PDFStream stream ) {

        int rotation = mPdfContext.getDocumentHandler().adjustRotationByLandscapeMode( mComponent.getRotation(), false );

        switch ( rotation ) {
            case 0:
                stream.put( "Matrix", new PDFArray( null, new int[] { 1, 0, 0, 1, 0, 0 } ) );
                break;

            case 90:
                stream.put( "Matrix", new PDFArray( null, new int[] { 0, 1, -1, 0, 0, 0 } ) );
                break;

            case 180:
                stream.put( "Matrix", new PDFArray( null, new int[] { -1, 0, 0, -1, 0, 0 } ) );
                break;

            case 270:
                stream.put( "Matrix", new PDFArray( null, new int[] { 0, -1, 1, 0, 0, 0 } ) );
                break;

            default:
                break;
        }
   }


   /**
    * Creates a Form XObject for a widget appearance, with its own Resources holding the /PDF
    * procset. It is registered and not flushable, so content can still be added after creation.
    */
   PDFStream createAppearanceStream() {

        PDFStream result = new PDFStream();
        result.setCanBeFlushed( false );
        result.put( "Type", new PDFName( "XObject" ) );
        result.put( "Subtype", new PDFName( "Form" ) );

        PDFResources res = getDocument().getFactory().makeResources();
        result.put( "Resources", res );
        res.addProcSet( "/PDF" );

        getDocument().registerObject( result );
        return result;
    }


    /**
     * Returns the color operators as a string; no resource dictionary is passed, so nothing is
     * registered in one.
     */
    static String setColor( PDFInteractiveComponent component, Color color, boolean fill ) {

        StringBuilder result = new StringBuilder();
        java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor( color );

        PDFDocument pdfDoc = component.mPdfContext.getGenerator().getDocument();
        pdfDoc.getPdfRenderingUtil().applyColor( awtColor, fill, result::append, null );
        return result.toString();
    }


    /**
     * Writes the color operators straight into the stream and passes the stream's own Resources,
     * so any resources the color needs go there.
     */
    static void setColor(PDFInteractiveComponent component, Color color, boolean fill, PDFStream stream ) {

        java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor( color );
        PDFDocument pdfDoc = component.mPdfContext.getGenerator().getDocument();
        pdfDoc.getPdfRenderingUtil().applyColor( awtColor, fill, stream::add,
                ( PDFResources )stream.get( "Resources" ) );
    }


    /**
     * Converts a color to the number array used by MK. RGB 0–255 channels are scaled to 0–1, e.g.
     * (255,128,0) becomes about (1.0, 0.502, 0.0). CMYK components are passed through unchanged.
     * Any other color space yields three zeros.
     */
    private double[] colorToComponentArray( Color color ) {
        switch ( color.getColorSpace() ) {
            case RGB:
                return new double[] { color.r() / 255.0F, color.g() / 255.0F, color.b() / 255.0F };

            case CMYK:
                CMYKColor cmyk = (CMYKColor)color;
                return new double[] { cmyk.c(), cmyk.m(), cmyk.y(), cmyk.k() };

            default:
                return new double[] { 0d, 0d, 0d };
        }
    }
}
