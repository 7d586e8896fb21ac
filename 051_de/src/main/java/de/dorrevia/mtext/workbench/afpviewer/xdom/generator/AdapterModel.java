/*
 * Describes, for one parser field read through QDox, which adapter class the generated code should
 * use to show it: the adapter's simple name and package, an optional value formatter, whether it
 * is an object adapter, and an optional wrapper class that marks a repeating group. Instances are
 * built only through the static factories, each of which fixes one combination. Leaf and hex-dump
 * leaf models carry a formatter, while object and custom-adapter models carry none. Both group
 * variants set the wrapper to SFRepeatingGroupAdapter. The public getters expose these values as
 * strings for code generation, and the package-private getters return the raw classes.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.model.JavaField;

import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class AdapterModel {


    /**
     * May be null; toString then prints "-" for both the type and the name.
     */
    private final JavaField mField;

    private final Class<? extends ValueFormatter> mFormatter;

    private final String mAdapterClassName;
    private final String mAdapterClassPackage;
    private final boolean mIsObjectAdapter;

    /**
     * Non-null only for the two forGroupNode factories, and getIsGroupAdapter tests exactly this.
     */
    private final Class mAdapterWrapper;

    private AdapterModel(JavaField field, Class<? extends ValueFormatter> formatter, String adapterClassName, String adapterClasspackage, boolean isObjectAdapter, Class<? extends Adapter> wrapperAroundSpecificAdapter) {
        mField = field;
        mFormatter = formatter;
        mAdapterClassName = adapterClassName;
        mAdapterClassPackage = adapterClasspackage;
        mIsObjectAdapter = isObjectAdapter;
        mAdapterWrapper = wrapperAroundSpecificAdapter;
    }

    public static AdapterModel forLeafNode(JavaField field, Class<? extends ValueFormatter> formatter) {
        return new AdapterModel(field, formatter, LeafProperty.class.getSimpleName(), LeafProperty.class.getPackage().getName(), false, null);
    }

    public static AdapterModel forHexDumpLeafNode(JavaField field, Class<? extends ValueFormatter> formatter) {
        return new AdapterModel(field, formatter, HexDumpLeafProperty.class.getSimpleName(), HexDumpLeafProperty.class.getPackage().getName(), false, null);
    }

    /**
     * Name and package come from the ObjectAdapterModel, so the adapter is the generated
     * "<SimpleName>ObjectAdapter" class in its derived package; no formatter is kept.
     */
    public static AdapterModel forObjectNode(JavaField field, ObjectAdapterModel objectAdapter) {
        return new AdapterModel(field, null, objectAdapter.getSimpleName(), objectAdapter.getPackageName(), true, null);
    }

    public static AdapterModel forGroupNode(JavaField field, Class<? extends ValueFormatter> formatter) {
        // A group of plain values still uses LeafProperty with the given formatter, but
        // SFRepeatingGroupAdapter is recorded as the wrapper.
        return new AdapterModel(field, formatter, LeafProperty.class.getSimpleName(), LeafProperty.class.getPackage().getName(), false, SFRepeatingGroupAdapter.class);
    }

    public static AdapterModel forGroupNode(JavaField field, ObjectAdapterModel objectAdapter) {
        return new AdapterModel(field, null, objectAdapter.getSimpleName(), objectAdapter.getPackageName(), true, SFRepeatingGroupAdapter.class);
    }

    public static AdapterModel forCustomAdapter(JavaField field, Class<? extends ObjectAdapter> customAdapter) {
        return new AdapterModel(field, null, customAdapter.getSimpleName(), customAdapter.getPackage().getName(), true, null);
    }

    @Override
    public String toString() {
        // Produces text such as "[type] name => LeafProperty (EnumFormatter)". Type and name are
        // shortened by Utils.shortend, and a missing field or formatter prints as "-".
        return String.format("[%s] %s => %s (%s)",
                mField != null ? Utils.shortend(mField.getType().getGenericFullyQualifiedName()) : "-",
                mField != null ? Utils.shortend(mField.getName()) : "-",
                mAdapterClassName,
                mFormatter == null ? "-" : mFormatter.getSimpleName()
        );

    }

    public boolean getIsObjectAdapter() {
        return mIsObjectAdapter;
    }


    public boolean getIsGroupAdapter() {
        if (mAdapterWrapper != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getAdapterName() {
        return mAdapterClassName;
    }

    public String getAdapterPackage() {
        return mAdapterClassPackage;
    }

    /**
     * Throws NullPointerException unless getIsGroupAdapter is true, so callers must check that
     * first.
     */
    public String getAdapterWrapperSimpleName() {
        return mAdapterWrapper.getSimpleName();
    }

    public String getFormatterName() {
        return mFormatter == null ? null : mFormatter.getSimpleName();
    }

    Class getAdapterWrapper() {
        return mAdapterWrapper;
    }

    Class<? extends ValueFormatter> getFormatter() {
        return mFormatter;
    }
}
