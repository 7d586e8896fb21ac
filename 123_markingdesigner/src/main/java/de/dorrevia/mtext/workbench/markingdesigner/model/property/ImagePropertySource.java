/*
 * Exposes an image designer object's settings as editable properties: file name, width, height,
 * keep-ratio, centering and target pages, all in the metadata category. The constructor adds one
 * descriptor row per property to the inherited mPropertiesTable. getPropertyValue and
 * setPropertyValue then read and write the object's ImageConfigurationWrapper. Along the way they
 * convert sizes between UnitValue and integer millipoints, and booleans to and from the 0/1
 * indexes the boolean descriptors use. Unhandled ids, and every set call, also reach the parent
 * DesignerObjectPropertySource, while the landscape and portrait location getters read the same
 * image configuration.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.SetImageFileNameCommand;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.swt.widgets.Display;

public class ImagePropertySource extends DesignerObjectPropertySource {

    public ImagePropertySource(MomsConfigurationHandler handler, AbstractDesignerObject model) {
        super(handler, model);

        // Each row is an array of property id, category and descriptor; the file dialog is limited
        // to the image resource type.
        mPropertiesTable.add(new Object[] { PROPERTY_IMAGE_URL, CATEGORY_METADATA,
                new FileDialogPropertyDescriptor(PROPERTY_IMAGE_URL, Messages.getString("ImagePropertySource.FileName"),
                        true, new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, false) });

        // Width and height accept 0 mm up to Double.MAX_VALUE cm in the editor, but
        // setPropertyValue stores them as whole millipoints.
        mPropertiesTable.add(new Object[] { PROPERTY_WIDTH, CATEGORY_METADATA, new UnitValuePropertyDescriptor(
                PROPERTY_WIDTH, Messages.getString("ImagePropertySource.Width"), new UnitValue(0.0, UnitValue.MM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM), true) }); //$NON-NLS-1$
        mPropertiesTable.add(new Object[] { PROPERTY_HEIGHT, CATEGORY_METADATA, new UnitValuePropertyDescriptor(
                PROPERTY_HEIGHT, Messages.getString("ImagePropertySource.Height"), new UnitValue(0.0, UnitValue.MM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM), true) }); //$NON-NLS-1$

        mPropertiesTable.add(new Object[] { PROPERTY_KEEP_RATIO, CATEGORY_METADATA, new BooleanPropertyDescriptor(
                PROPERTY_KEEP_RATIO, Messages.getString("ImagePropertySource.KeepRatio")) });

        mPropertiesTable.add(new Object[] { PROPERTY_CENTER, CATEGORY_METADATA, new BooleanPropertyDescriptor(
                PROPERTY_CENTER, Messages.getString("ImagePropertySource.Center")) });

        // target pages property
        TargetPagesPropertyHelper.addPropertyDescriptors(mPropertiesTable);
    }

    /**
     * Walks from the designer object to its image configuration and returns its dynamic landscape
     * location, or null when the wrapper or its configuration is missing.
     */
    protected PageOperationLocation getLocationLandscape() {
        ImageConfigurationWrapper imageWrapper = getImageDesignerObject().getImageConfigurationWrapper();
        if (imageWrapper != null && imageWrapper.getImageConfiguration() != null) {
            return imageWrapper.getImageConfiguration().getDrawImageDynamicLocationLandscape();
        }
        return null;
    }

    /**
     * Same path as the landscape getter, returning the portrait location instead.
     */
    protected PageOperationLocation getLocationPortrait() {
        ImageConfigurationWrapper imageWrapper = getImageDesignerObject().getImageConfigurationWrapper();
        if (imageWrapper != null && imageWrapper.getImageConfiguration() != null) {
            return imageWrapper.getImageConfiguration().getDrawImageDynamicLocationPortrait();
        }
        return null;
    }

    /**
     * Precondition: mModel must be an ImageDesignerObject, since the constructor accepts any
     * AbstractDesignerObject and this cast throws ClassCastException otherwise.
     */
    private ImageDesignerObject getImageDesignerObject() {
        return (ImageDesignerObject) mModel;
    }

    /**
     * {@inheritDoc}
     */
    public Object getPropertyValue(Object id) {
        ImageDesignerObject model = (ImageDesignerObject) mModel;
        ImageConfigurationWrapper configurationWrapper = model.getImageConfigurationWrapper();
        // Without a configuration wrapper, every id, including the image ones, is answered by the
        // parent.
        if (configurationWrapper != null) {
            if (id.equals(PROPERTY_IMAGE_URL)) {
                return configurationWrapper.getImageFileName();
            } else if (id.equals(PROPERTY_WIDTH)) {
                Integer width = configurationWrapper.getWidth();
                // An unset width comes back as the empty string rather than a UnitValue; a set one
                // is read as millipoints, so 1000 is one point.
                return width == null ? "" : new UnitValue(width.intValue(), UnitValue.MILLIPOINT);
            } else if (id.equals(PROPERTY_HEIGHT)) {
                Integer height = configurationWrapper.getHeight();
                return height == null ? "" : new UnitValue(height.intValue(), UnitValue.MILLIPOINT);
            } else if (id.equals(PROPERTY_CENTER)) {
                // Booleans are returned as combo indexes: true gives 0 and false gives 1, and
                // setPropertyValue decodes them the same way.
                return configurationWrapper.isCenter() ? 0 : 1;
            } else if (id.equals(PROPERTY_KEEP_RATIO)) {
                return configurationWrapper.isKeepRatio() ? 0 : 1;
            } else if (TargetPagesPropertyHelper.isValidPageOccurencesId(id)) {
                // Target page ids are answered by the helper from the wrapper's page position
                // configuration.
                return TargetPagesPropertyHelper.getPropertyValue(id, configurationWrapper.getPagePositionConfiguration());
            }
        }
        return super.getPropertyValue(id); 
    }

    /**
     * {@inheritDoc}
     */
    public void setPropertyValue(Object id, Object value) {
        ImageDesignerObject model = (ImageDesignerObject) mModel;
        ImageConfigurationWrapper configurationWrapper = model.getImageConfigurationWrapper();
        if (configurationWrapper != null) {
            if (id.equals(PROPERTY_IMAGE_URL)) {
                // A null value becomes the empty file name; the change is applied through
                // SetImageFileNameCommand, executed at once.
                String file = "";
                if (value != null) {
                    file = (String) value;
                }
                SetImageFileNameCommand cmd = new SetImageFileNameCommand(model, file);
                cmd.execute();
            } else if (id.equals(PROPERTY_WIDTH)) { //$NON-NLS-1$
                if (value instanceof UnitValue) {
                    // The UnitValue is converted to millipoints and truncated to int; at 72 points
                    // to the inch, 10 mm is about 28346.46 millipoints and is stored as 28346.
                    configurationWrapper.setWidth((int) ((UnitValue) value).getValue(UnitValue.MILLIPOINT));
                }
                else {
                    // Any value that is not a UnitValue, such as the empty string returned for an
                    // unset width, clears the width to null.
                    configurationWrapper.setWidth(null);
                }
            } else if (id.equals(PROPERTY_HEIGHT)) { //$NON-NLS-1$
                if (value instanceof UnitValue) {
                    configurationWrapper.setHeight((int) ((UnitValue) value).getValue(UnitValue.MILLIPOINT));
                }
                else {
                    configurationWrapper.setHeight(null);
                }
            } else if (id.equals(PROPERTY_CENTER)) { //$NON-NLS-1$
                // The value is parsed from its string form, so it may be an Integer index or
                // numeric text; 0 sets true, any other number false, and null throws
                // NullPointerException.
                configurationWrapper.setCenter(Integer.valueOf(value.toString()).equals(0));
            } else if (id.equals(PROPERTY_KEEP_RATIO)) { //$NON-NLS-1$
                configurationWrapper.setKeepRatio(Integer.valueOf(value.toString()).equals(0));
            } else if (TargetPagesPropertyHelper.isValidPageOccurencesId(id)) {
                TargetPagesPropertyHelper.setPropertyValue(id, configurationWrapper.getPagePositionConfiguration(), value);
                // If the image can no longer be displayed on the editor's current page after the
                // target pages change, the model is rebuilt later on the UI thread.
                // Display.getCurrent() is non-null only on a UI thread, so this setter must run on
                // one.
                if (!mHandler.canDisplayImage(configurationWrapper, mHandler.getEditor().getCurrentPageIndex()))
                    Display.getCurrent().asyncExec(new Runnable() {
                        public void run() {
                            mHandler.recreateModel();
                        }
                    });
            }
        }
        // The parent sees every id and value, including those already applied above.
        super.setPropertyValue(id, value);
    }

    /**
     * Dispatch is by equals, and these ids are tested before the parent's, so they must stay
     * distinct from the parent's ids and the target pages helper's ids.
     */
    private static final String PROPERTY_IMAGE_URL = "image_url"; //$NON-NLS-1$
    private static final Object PROPERTY_WIDTH = "image_width";
    private static final Object PROPERTY_HEIGHT = "image_height";
    private static final Object PROPERTY_KEEP_RATIO = "image_keep_ratio";
    private static final Object PROPERTY_CENTER = "image_center";
}
