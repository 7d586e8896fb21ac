/*
 * Exposes a marking format's barcode settings to the Eclipse properties view. The constructor
 * registers one row per property in the inherited mPropertiesTable: id, category and descriptor.
 * getPropertyDescriptors filters those rows by the current code type and barcode engine.
 * getPropertyValue and setPropertyValue translate between the BarcodeMarkingFormat metadata and
 * the forms the editors use, such as combo indexes, strings and UnitValues. All three methods
 * first check that the wrapped marking format is a BarcodeMarkingFormat; otherwise reads go to the
 * superclass, writes do nothing and no descriptors are listed. Some rows share one stored field
 * (both encodings, both code sizes) or clear each other (tile size versus width or height), and
 * booleans travel as 0 for true and 1 for false.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import static de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.CODE_ECC200_SIZE_DESCRIPTIONS;
import static de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.CODE_ECC200_SIZE_VALUES;
import static de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.CODE_QR_SIZE_DESCRIPTIONS;
import static de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.CODE_QR_SIZE_VALUES;
import static de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.CODE_TYPE_VALUES;
import static de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.isBarcodeProperty;
import static de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.isValidProperty;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicBarcodeLocation;
import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper;
import de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper.BarcodeProperties;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.BarcodeDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * This class creates and manages the property data of a {@link BarcodeDesignerObject} to display it in the eclipse property editor.
 * 
 */
public class BarcodePropertySource extends AbstractMarkingFormatPropertySource
{
    /** Available values for text position setting **/
    private static final String[] TEXTPOSITION_LABELS = {
            Messages.getString("BarcodePropertySource.None"), Messages.getString("BarcodePropertySource.Top"),
            Messages.getString("BarcodePropertySource.Bottom") };

    /** Constant for the barcode property "Landscape - Invert" **/
    private static final String PROPERTY_LANDSCAPE_INVERT = "landscape_invert";

    /** Constant for the barcode property "Portrait - Invert" **/
    private static final String PROPERTY_PORTRAIT_INVERT = "portrait_invert";

    /**
     * Create a new instance.
     * 
     * @param handler
     *            used to access the mtext configuration data
     * @param barcode
     *            {@link BarcodeDesignerObject} instance
     */
    public BarcodePropertySource(MomsConfigurationHandler handler, BarcodeDesignerObject barcode)
    {
        // Runs the base constructor first; rows appended below come after any the base class adds,
        // and getPropertyDescriptors lists them in that order.
        super(handler, barcode);

        // Each row is an Object[] of property id, category and descriptor. getPropertyDescriptors
        // reads positions 0, 1 and 2 as String, String and PropertyDescriptor, so every row must
        // keep that order and those types.
        mPropertiesTable.add(new Object[] {
                PROPERTY_LANDSCAPE_INVERT,
                AbstractMarkingFormatPropertySource.CATEGORY_POSITION_LANDSCAPE,
                new BooleanPropertyDescriptor(PROPERTY_LANDSCAPE_INVERT, Messages
                        .getString("BarcodePropertySource.Invert")) });

        // Same local invert id scheme as the landscape row, but placed in the portrait position
        // category so each orientation is edited separately.
        mPropertiesTable.add(new Object[] {
                PROPERTY_PORTRAIT_INVERT,
                AbstractMarkingFormatPropertySource.CATEGORY_POSITION_PORTRAIT,
                new BooleanPropertyDescriptor(PROPERTY_PORTRAIT_INVERT, Messages
                        .getString("BarcodePropertySource.Invert")) });

        // The combo's items are CODE_TYPE_VALUES, so the editor works with indexes into that
        // array; the getter and setter convert between index and the stored code type string.
        ComboBoxPropertyDescriptor codeTypeCombo =
                new ComboBoxPropertyDescriptor(BarcodeProperties.CODE_TYPE.toString(), Messages
                        .getString("BarcodePropertySource.CodeType"),
                        CODE_TYPE_VALUES);
        // Following the JFace validator contract, returning null accepts the choice and returning
        // a string rejects it with that message.
        codeTypeCombo.setValidator(new ICellEditorValidator()
        {
            public String isValid(Object value)
            {
                // With no marking wrapper there is no test value to check, so every code type is
                // accepted.
                MarkingWrapper markingWrapper = getMarkingDesignerObject().getMarkingWrapper();

                if (markingWrapper != null)
                {
                    // value is the selected combo index. Only ITV25 (compared ignoring case) has a
                    // rule: the marking's test value string must parse as an int. Integer.parseInt
                    // rejects empty text, spaces, non-digits and numbers outside int range, so
                    // "0123" passes while "12 34" or "99999999999" return the validation message.
                    if (CODE_TYPE_VALUES[(Integer) value].equalsIgnoreCase("ITV25"))
                    {
                        try
                        {
                            Integer.parseInt(markingWrapper.getTestValue().getTestValueString());
                        }
                        catch (NumberFormatException e)
                        {
                            return Messages.getString("BarcodePropertySource.ValidationMessage");
                        }
                    }
                }
                
                return null;
            }
        });
        // The code type row decides which barcode rows getPropertyDescriptors shows, because
        // isValidProperty is asked per code type.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.CODE_TYPE.toString(),
                CATEGORY_METADATA,
                codeTypeCombo });
        // Column count is limited to 1..30; empty text is stored as null (see setPropertyValue).
        mPropertiesTable
                .add(new Object[] {
                        BarcodeProperties.DATA_COLUMNS.toString(),
                        CATEGORY_METADATA,
                        new IntegerPropertyDescriptor(BarcodeProperties.DATA_COLUMNS.toString(), Messages
                                .getString("BarcodePropertySource.BarcodeColumns"), 1, 30, true) });
        // ENCODING edits the metadata's encoding number as text within 0..4, with 0 shown as empty
        // text.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.ENCODING.toString(),
                CATEGORY_METADATA,
                new IntegerPropertyDescriptor(BarcodeProperties.ENCODING.toString(), Messages
                        .getString("BarcodePropertySource.Encoding"), 0, 4, true) });
        // QR_ENCODING writes the same encoding field as the ENCODING row, but as an index into
        // getQRCodeEncodings(), so changing one changes what the other shows.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.QR_ENCODING.toString(),
                CATEGORY_METADATA,
                new ComboBoxPropertyDescriptor(BarcodeProperties.QR_ENCODING.toString(), Messages
                        .getString("BarcodePropertySource.Encoding"), BarcodePropertyHelper.getQRCodeEncodings()) });
        // Resolution must be at least 1; it travels as text and is parsed with Integer.valueOf
        // when written.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.RESOLUTION.toString(),
                CATEGORY_METADATA,
                new IntegerPropertyDescriptor(BarcodeProperties.RESOLUTION.toString(), Messages
                        .getString("BarcodePropertySource.Resolution"), 1, Integer.MAX_VALUE) });

        // The combo shows CODE_ECC200_SIZE_DESCRIPTIONS while the stored value comes from
        // CODE_ECC200_SIZE_VALUES at the same index, so each descriptions/values pair must match
        // in order and length.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.CODE_ECC200_SIZE.toString(),
                CATEGORY_METADATA,
                new ComboBoxPropertyDescriptor(BarcodeProperties.CODE_ECC200_SIZE.toString(), Messages
                        .getString("BarcodePropertySource.DatamatrixDimensions"), CODE_ECC200_SIZE_DESCRIPTIONS) });

        // Shares its label key with the ECC200 row and writes the same code size field, using the
        // QR description and value arrays instead.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.CODE_QR_SIZE.toString(),
                CATEGORY_METADATA,
                new ComboBoxPropertyDescriptor(BarcodeProperties.CODE_QR_SIZE.toString(), Messages
                        .getString("BarcodePropertySource.DatamatrixDimensions"), CODE_QR_SIZE_DESCRIPTIONS) });

        // Tile sizes are at least 1 when set. A tile size and the matching width or height exclude
        // each other, and writing one clears the other.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.TILESIZE_X.toString(),
                CATEGORY_METADATA,
                new IntegerPropertyDescriptor(BarcodeProperties.TILESIZE_X.toString(), Messages
                        .getString("BarcodePropertySource.TileSizeX"), 1, Integer.MAX_VALUE, true) });
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.TILESIZE_Y.toString(),
                CATEGORY_METADATA,
                new IntegerPropertyDescriptor(BarcodeProperties.TILESIZE_Y.toString(), Messages
                        .getString("BarcodePropertySource.TileSizeY"), 1, Integer.MAX_VALUE, true) });

        // Width and height limits are given in centimetres here, while the metadata stores whole
        // MGRAF_UNIT values; conversion happens in the getter and setter.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.WIDTH.toString(),
                CATEGORY_METADATA,
                new UnitValuePropertyDescriptor(BarcodeProperties.WIDTH.toString(), Messages
                        .getString("BarcodePropertySource.Width"), new UnitValue(0, UnitValue.CM), new UnitValue(
                        Integer.MAX_VALUE, UnitValue.CM), true) });
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.HEIGHT.toString(),
                CATEGORY_METADATA,
                new UnitValuePropertyDescriptor(BarcodeProperties.HEIGHT.toString(), Messages
                        .getString("BarcodePropertySource.Height"), new UnitValue(0, UnitValue.CM), new UnitValue(
                        Integer.MAX_VALUE, UnitValue.CM), true) });

        // Error level accepts 0 and above, read and written as decimal text.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.ERROR_LEVEL.toString(),
                CATEGORY_METADATA,
                new IntegerPropertyDescriptor(BarcodeProperties.ERROR_LEVEL.toString(), Messages
                        .getString("BarcodePropertySource.ErrorLevel"), 0, Integer.MAX_VALUE) });

        // This boolean row, like the invert and continuation rows, is read and written as 0 for
        // true and 1 for false.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.COLOR_INVERTED.toString(),
                CATEGORY_METADATA,
                new BooleanPropertyDescriptor(BarcodeProperties.COLOR_INVERTED.toString(), Messages
                        .getString("BarcodePropertySource.InvertColors")) });

        mPropertiesTable.add(new Object[] {
                BarcodeProperties.CONTINUATION.toString(),
                CATEGORY_METADATA,
                new BooleanPropertyDescriptor(BarcodeProperties.CONTINUATION.toString(),
                        Messages.getString("BarcodePropertySource.Continuation")) });

        // The combo index is stored directly as the text position, so the None, Top, Bottom order
        // of TEXTPOSITION_LABELS fixes which stored number means which position.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.TEXT_POSITION.toString(),
                CATEGORY_METADATA,
                new ComboBoxPropertyDescriptor(BarcodeProperties.TEXT_POSITION.toString(), Messages
                        .getString("BarcodePropertySource.TextPosition"), TEXTPOSITION_LABELS) });
        // Font name is free text; a null name in the metadata is shown as empty, and a null edit
        // is stored as empty.
        mPropertiesTable.add(new Object[] {
                BarcodeProperties.FONT_NAME.toString(),
                CATEGORY_METADATA,
                new TextPropertyDescriptor(BarcodeProperties.FONT_NAME.toString(), Messages
                        .getString("BarcodePropertySource.TextFontName")) });
        // Font size is entered in whole units and stored multiplied by 1000.
        mPropertiesTable.add(new Object[] {
                 BarcodeProperties.FONT_SIZE.toString(),
                CATEGORY_METADATA,
                new IntegerPropertyDescriptor(BarcodeProperties.FONT_SIZE.toString(), Messages
                        .getString("BarcodePropertySource.TextFontSize"), 1, Integer.MAX_VALUE) });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getPropertyValue(Object id)
    {
        // Barcode values are read only when the wrapped format is a BarcodeMarkingFormat. For any
        // other format, and for any id not handled below, the call falls through to the
        // superclass.
        BarcodeMarkingFormat barcodeMarkingFormat = null;

        if (getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat() instanceof BarcodeMarkingFormat)
        {
            barcodeMarkingFormat = (BarcodeMarkingFormat) getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat();
        }

        if (barcodeMarkingFormat != null)
        {
            if (id.equals(PROPERTY_LANDSCAPE_INVERT))
            {
                // The location is cast to DynamicBarcodeLocation, so a barcode format must hold
                // that location type here; invert true gives 0 and false gives 1.
                boolean invert = ((DynamicBarcodeLocation) barcodeMarkingFormat.getDynamicPageOperationLocationLandscape()).isInvertOrientation();
                return (invert ? 0 : 1);
            }
            if (id.equals(PROPERTY_PORTRAIT_INVERT))
            {
                // Same cast and 0/1 mapping as the landscape case, applied to the portrait
                // location.
                boolean invert = ((DynamicBarcodeLocation) barcodeMarkingFormat.getDynamicPageOperationLocationPortrait()).isInvertOrientation();
                return (invert ? 0 : 1);
            }
            if (id.equals(BarcodeProperties.CODE_TYPE.toString()))
            {
                // The inherited valueToIndex turns the stored code type string into its position
                // in CODE_TYPE_VALUES for the combo.
                return valueToIndex(barcodeMarkingFormat.getBarcodeMetadata().getCodeType(), CODE_TYPE_VALUES);
            }
            if (id.equals(BarcodeProperties.DATA_COLUMNS.toString()))
            {
                Integer columns = barcodeMarkingFormat.getBarcodeMetadata().getDataColumns();
                // A missing column count is shown as empty text rather than a number.
                return columns == null ? "" : columns.toString();
            }
            if (id.equals(BarcodeProperties.ENCODING.toString()))
            {
                int value = barcodeMarkingFormat.getBarcodeMetadata().getEncoding();
                // Encoding 0 is shown as empty text, mirroring the setter, which turns empty text
                // back into 0. For example, stored 3 shows "3" and stored 0 shows "".
                return value == 0 ? "" : Integer.toString(value);
            }
            if (BarcodeProperties.QR_ENCODING.toString().equals(id))
            {
                int value = barcodeMarkingFormat.getBarcodeMetadata().getEncoding();
                // The shared encoding number is returned unchanged as the combo index into the
                // list from getQRCodeEncodings().
                return value;
            }
            if (id.equals(BarcodeProperties.RESOLUTION.toString()))
            {
                return Integer.valueOf(barcodeMarkingFormat.getBarcodeMetadata().getResolution()).toString();
            }
            if (id.equals(BarcodeProperties.CODE_ECC200_SIZE.toString()))
            {
                // Linear search for the stored code size in CODE_ECC200_SIZE_VALUES; with no match
                // nothing is returned here and control reaches the superclass call at the end.
                for (int i = 0; i < CODE_ECC200_SIZE_VALUES.length; i++)
                {
                    if (CODE_ECC200_SIZE_VALUES[i].equals(barcodeMarkingFormat.getBarcodeMetadata().getCodeSize()))
                    {
                        return i;
                    }
                }

            }
            else if (id.equals(BarcodeProperties.CODE_QR_SIZE.toString()))
            {
                // Same search against CODE_QR_SIZE_VALUES, since both size rows read the one
                // stored code size.
                for (int i = 0; i < CODE_QR_SIZE_VALUES.length; i++)
                {
                    if (CODE_QR_SIZE_VALUES[i].equals(barcodeMarkingFormat.getBarcodeMetadata().getCodeSize()))
                    {
                        return i;
                    }
                }

            }
            else if (id.equals(BarcodeProperties.TILESIZE_X.toString()))
            {
                Integer value = barcodeMarkingFormat.getBarcodeMetadata().getTileSizeX();
                // Both null and 0 show as empty text, so a stored 0 cannot be told apart from an
                // unset tile size in the view.
                return value == null || value == 0 ? "" : value.toString();
            }
            else if (id.equals(BarcodeProperties.TILESIZE_Y.toString()))
            {
                Integer value = barcodeMarkingFormat.getBarcodeMetadata().getTileSizeY();
                return value == null || value == 0 ? "" : value.toString();
            }
            else if (id.equals(BarcodeProperties.WIDTH.toString()))
            {
                Integer width = barcodeMarkingFormat.getBarcodeMetadata().getWidth();
                // Width is held as an integer in MGRAF_UNIT and returned wrapped in a UnitValue of
                // that unit; an unset width shows as empty text.
                return width == null ? "" : new UnitValue(width.intValue(), UnitValue.MGRAF_UNIT);
            }
            else if (id.equals(BarcodeProperties.HEIGHT.toString()))
            {
                Integer height = barcodeMarkingFormat.getBarcodeMetadata().getHeight();
                // Same as width: integer MGRAF_UNIT height wrapped in a UnitValue, or empty text
                // when unset.
                return height == null ? "" : new UnitValue(height.intValue(), UnitValue.MGRAF_UNIT);
            }
            else if (id.equals(BarcodeProperties.ERROR_LEVEL.toString()))
            {
                // The stored error level is returned as decimal text.
                return Integer.valueOf(barcodeMarkingFormat.getBarcodeMetadata().getErrorLevel()).toString();
            }
            else if (id.equals(BarcodeProperties.COLOR_INVERTED.toString()))
            {
                // Inverted colours true gives 0 and false gives 1.
                return barcodeMarkingFormat.getBarcodeMetadata().isInvertColors() ? 0 : 1;
            }
            else if (id.equals(BarcodeProperties.CONTINUATION.toString()))
            {
                Boolean value = barcodeMarkingFormat.getBarcodeMetadata().getContinuation();
                // Continuation is a Boolean that may be null; null and false both show as 1, and
                // only true shows as 0.
                return value != null && value ? 0 : 1;
            }
            else if (id.equals(BarcodeProperties.TEXT_POSITION.toString()))
            {
                // The stored position is returned as the index into TEXTPOSITION_LABELS.
                return barcodeMarkingFormat.getBarcodeMetadata().getTextPosition();
            }
            else if (id.equals(BarcodeProperties.FONT_NAME.toString()))
            {
                // value can be null if not set
                String font = barcodeMarkingFormat.getBarcodeMetadata().getTextFont();
                return  font != null ? font : "";
            }
            else if (id.equals(BarcodeProperties.FONT_SIZE.toString()))
            {
                // value can be null if not set
                Integer textFontSize = barcodeMarkingFormat.getBarcodeMetadata().getTextFontSize();
                // textFontSize / 1000 is integer division, so the fraction is dropped before
                // Math.floor. For example, stored 10500 shows "10" and stored 999 shows "0".
                return textFontSize == null ? "" : String.valueOf((int) Math.floor(textFontSize / 1000));
            }
        }

        // Reached for non-barcode formats, for ids not handled above, and for code sizes that
        // match no array entry.
        return super.getPropertyValue(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPropertyValue(Object id, Object value)
    {
        // Writes happen only for a BarcodeMarkingFormat; for any other format this method changes
        // nothing and does not call the superclass.
        BarcodeMarkingFormat barcodeMarkingFormat = null;

        if (getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat() instanceof BarcodeMarkingFormat)
        {
            barcodeMarkingFormat = (BarcodeMarkingFormat) getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat();
        }

        if (barcodeMarkingFormat != null)
        {
            // The value is parsed from its string form, so both Integer 0 and the string "0"
            // switch inversion on, and any other number switches it off.
            if (id.equals(PROPERTY_LANDSCAPE_INVERT))
            {
                ((DynamicBarcodeLocation) barcodeMarkingFormat.getDynamicPageOperationLocationLandscape()).setInvertOrientation(Integer.valueOf(value.toString()).equals(0));
            }
            else if (id.equals(PROPERTY_PORTRAIT_INVERT))
            {
                ((DynamicBarcodeLocation) barcodeMarkingFormat.getDynamicPageOperationLocationPortrait()).setInvertOrientation(Integer.valueOf(value.toString()).equals(0));
            }
            else if (id.equals(BarcodeProperties.CODE_TYPE.toString()))
            {
                // The combo index is turned back into a code type string by the inherited
                // indexToValue.
                barcodeMarkingFormat.getBarcodeMetadata().setCodeType(indexToValue(Integer.valueOf(value.toString()), CODE_TYPE_VALUES));
            }
            else if (id.equals(BarcodeProperties.DATA_COLUMNS.toString()))
            {
                // Null or empty text clears the column count; other text must parse as an int, or
                // Integer.valueOf throws NumberFormatException.
                Integer columns = (value == null || value.toString().length() == 0) ? null : Integer.valueOf(value.toString());
                barcodeMarkingFormat.getBarcodeMetadata().setDataColumns(columns);
            }
            else if (id.equals(BarcodeProperties.ENCODING.toString()))
            {
                // Null or empty text stores 0, the reverse of the getter showing 0 as empty.
                int intValue = value == null || StringUtilities.isEmpty(value.toString()) ? 0 : Integer.valueOf(value.toString());
                barcodeMarkingFormat.getBarcodeMetadata().setEncoding(intValue);

            }
            else if (id.equals(BarcodeProperties.QR_ENCODING.toString()))
            {
                // The combo supplies an Integer index, which is stored as the shared encoding
                // number and replaces what the ENCODING row shows.
                int intValue = value == null ? 0 : ((Integer) value);
                barcodeMarkingFormat.getBarcodeMetadata().setEncoding(intValue);
            }
            else if (id.equals(BarcodeProperties.RESOLUTION.toString()))
            {
                barcodeMarkingFormat.getBarcodeMetadata().setResolution(Integer.valueOf(value.toString()));
            }
            else if (id.equals(BarcodeProperties.CODE_ECC200_SIZE.toString()))
            {
                // value is a combo index. Integer.decode parses its string form, and the result
                // picks the stored size from CODE_ECC200_SIZE_VALUES; for example, index 2 stores
                // CODE_ECC200_SIZE_VALUES[2], replacing the shared code size.
                barcodeMarkingFormat.getBarcodeMetadata().setCodeSize(
                        CODE_ECC200_SIZE_VALUES[(Integer.decode(value.toString()))]);
            }
            else if (id.equals(BarcodeProperties.CODE_QR_SIZE.toString()))
            {
                // Same index lookup against CODE_QR_SIZE_VALUES, writing the same code size field
                // as the ECC200 row.
                barcodeMarkingFormat.getBarcodeMetadata().setCodeSize(
                        CODE_QR_SIZE_VALUES[(Integer.decode(value.toString()))]);
            }
            else if (id.equals(BarcodeProperties.TILESIZE_X.toString()))
            {
                // Null or empty text clears tile size X to null; otherwise the text must parse as
                // an int.
                Integer intValue = value == null || StringUtilities.isEmpty(value.toString()) ? null : Integer.valueOf(value.toString());
                barcodeMarkingFormat.getBarcodeMetadata().setTileSizeX(intValue);
                // set width to null since both properties are mutually exclusive
                barcodeMarkingFormat.getBarcodeMetadata().setWidth(null);
            }
            else if (id.equals(BarcodeProperties.TILESIZE_Y.toString()))
            {
                // Same parsing as tile size X, applied to Y.
                Integer intValue = value == null || StringUtilities.isEmpty(value.toString()) ? null : Integer.valueOf(value.toString());
                barcodeMarkingFormat.getBarcodeMetadata().setTileSizeY(intValue);
                // set height to null since both properties are mutually exclusive
                barcodeMarkingFormat.getBarcodeMetadata().setHeight(null);
            }
            else if (id.equals(BarcodeProperties.WIDTH.toString()))
            {
                // Only a UnitValue sets a width: it is converted to MGRAF_UNIT, rounded to the
                // nearest integer, and tile size X is cleared. Any other value, such as the empty
                // text the getter returns for no width, clears the width but leaves the tile size
                // as it is.
                if (value instanceof UnitValue)
                {
                    barcodeMarkingFormat.getBarcodeMetadata().setWidth((int) Math.round(((UnitValue) value).getValue(UnitValue.MGRAF_UNIT)));
                    barcodeMarkingFormat.getBarcodeMetadata().setTileSizeX(null);
                }
                else
                {
                    barcodeMarkingFormat.getBarcodeMetadata().setWidth(null);
                }
            }
            else if (id.equals(BarcodeProperties.HEIGHT.toString()))
            {
                // Same rule as width: a UnitValue sets the rounded MGRAF_UNIT height and clears
                // tile size Y, and anything else only clears the height.
                if (value instanceof UnitValue)
                {
                    barcodeMarkingFormat.getBarcodeMetadata().setHeight((int) Math.round(((UnitValue) value).getValue(UnitValue.MGRAF_UNIT)));
                    barcodeMarkingFormat.getBarcodeMetadata().setTileSizeY(null);
                }
                else
                {
                    barcodeMarkingFormat.getBarcodeMetadata().setHeight(null);
                }
            }
            else if (id.equals(BarcodeProperties.ERROR_LEVEL.toString()))
            {
                // Error level text is parsed with Integer.valueOf, so empty text throws
                // NumberFormatException.
                barcodeMarkingFormat.getBarcodeMetadata().setErrorLevel(Integer.valueOf(value.toString()));
            }
            else if (id.equals(BarcodeProperties.COLOR_INVERTED.toString()))
            {
                // Only 0 stores inverted colours as true; any other number stores false.
                barcodeMarkingFormat.getBarcodeMetadata().setInvertColors(Integer.valueOf(value.toString()).equals(0));
            }
            else if (id.equals(BarcodeProperties.CONTINUATION.toString()))
            {
                // Continuation is written as true only for 0 and false otherwise, so it is never
                // written back as null.
                barcodeMarkingFormat.getBarcodeMetadata().setContinuation(Integer.valueOf(value.toString()).equals(0));
            }
            else if (id.equals(BarcodeProperties.TEXT_POSITION.toString()))
            {
                // The combo index is stored as the text position number.
                barcodeMarkingFormat.getBarcodeMetadata().setTextPosition(Integer.valueOf(value.toString()));
            }
            else if (id.equals(BarcodeProperties.FONT_NAME.toString()))
            {
                // A null edit is stored as an empty font name rather than null.
                barcodeMarkingFormat.getBarcodeMetadata().setTextFont(value == null ? "" : value.toString());
            }
            else if (id.equals(BarcodeProperties.FONT_SIZE.toString()))
            {
                // The entered size is multiplied by 1000 before storing, so 12 becomes 12000; null
                // or empty text stores null.
                Integer size = (value == null || StringUtilities.isEmpty(value.toString())) ? null : Integer.valueOf(Integer.valueOf(value.toString()) * 1000);
                barcodeMarkingFormat.getBarcodeMetadata().setTextFontSize(size);
            }

            // The superclass is called after every write in this block, including ids already
            // handled above, so it sees each change after the barcode metadata is updated.
            super.setPropertyValue(id, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        // The list stays empty when the format is not a barcode format, so the view then shows no
        // properties at all.
        List<IPropertyDescriptor> result = new ArrayList<IPropertyDescriptor>();

        BarcodeMarkingFormat barcodeMarkingFormat = null;

        if (getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat() instanceof BarcodeMarkingFormat)
        {
            barcodeMarkingFormat = (BarcodeMarkingFormat) getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat();
        }

        if (barcodeMarkingFormat != null)
        {
            String codeType = barcodeMarkingFormat.getBarcodeMetadata().getCodeType();
            // Code type and engine are read on each call, so the listed rows follow the current
            // code type whenever the view asks again.
            BarcodeEngine barcodeEngine = UI.getInstance().getBarcodeEngine();
            for (Object[] property : mPropertiesTable)
            {
                String propertyName = ((String) property[0]);
                // Rows that isBarcodeProperty recognises are kept only if isValidProperty accepts
                // them for this engine and code type; all other rows are always listed.
                if (isBarcodeProperty(propertyName)
                        && !isValidProperty(propertyName, barcodeEngine, codeType))
                {
                    continue;
                }
                String category = (String) property[1];
                PropertyDescriptor descriptor = (PropertyDescriptor) property[2];
                // The row's category is set on the shared descriptor each time before it is added,
                // and rows keep their table order.
                descriptor.setCategory(category);
                result.add(descriptor);
            }
        }

        return result.toArray(new IPropertyDescriptor[result.size()]);
    }
}
