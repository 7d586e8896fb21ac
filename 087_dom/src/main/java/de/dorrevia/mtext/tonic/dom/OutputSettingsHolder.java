package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

/**
 * Interface which objects implement which may have output settings set.
 *
 * As there are different options to set the output settings of an object e.g. a document the
 * settings may be set as inline settings or as references.
 */
public interface OutputSettingsHolder
{
    /**
     * The output settings of the object.
     *
     * \note If there are inline settings and settings references the inline settings are used.
     *
     * @return
     *          The settings or null if no output settings are set.
     */
    OutputSettings getOutputSettings();


    /**
     * The inline output settings of the object.
     *
     * @return
     *          The output settings or null if no inline output settings are set.
     */
    OutputSettings getOutputSettingsInline();


    /**
     * The reference to the output settings of the object.
     *
     * @return
     *          The reference to the output settings or null if no references are set.
     */
    OutputSettingsRef getOutputSettingsRef();


    /**
     * Sets the inline value of output settings of the object. If the references of output
     * settings are set they will be overridden.
     *
     * The method does not create an undo-able operation.
     *
     * @param settings
     *              The inline output settings or null
     */
    void setOutputSettingsInline(OutputSettings settings);


    /**
     * Sets the reference to the output settings of the object. If inline output settings are set
     * they will be overridden.
     *
     * The method does not create an undo-able operation.
     *
     * @param ref
     *              The reference to the output settings or null
     */
    void setOutputSettingsRef(OutputSettingsRef ref);


    /**
     * Inserts the inline output settings of the object and replaces existing inline settings.
     * The insert is undo-able.
     *
     * If the object has output settings references they will be deleted.
     *
     * @param settings
     *          The inline output settings
     *
     * @return
     *          The insert operation.
     */
    Operation insertOutputSettingsInline(OutputSettings settings);


    /**
     * Inserts the reference to the output settings of the object and replaces existing references.
     * The insert is undo-able.
     *
     * If there are inline output settings they will be deleted.
     *
     * @param ref
     *          The reference to the output settings.
     *
     * @return
     *          The insert operation.
     */
    Operation insertOutputSettingsRef(OutputSettingsRef ref);


    /**
     * Deletes the inline output settings which are set for this object. If mOutputSettingsRef are set they
     * will become settings of this object afterwards (no operation will be created for
     * that).
     *
     * The delete cannot be undone.
     */
    void deleteOutputSettingsInline();


    /**
     * Deletes the reference to the output settings which are set for this object. If inline output
     * settings are set they will remain. No operation will be created.
     *
     * The delete cannot be undone.
     */
    void deleteOutputSettingsRef();


    /**
     * Deletes the inline output settings which are set for this object. If output settings references
     * are set they will become settings of this object afterwards (no explicit operation will be created.
     *
     * This method does directly delete the output settings which means that no other objects (running
     * blocks, paragraphs etc.) will be connected to the old output settings of this object.
     *
     * The deletion is undo-able.
     *
     * @param settings
     *          The inline output settings which should be deleted.
     *
     * @return
     *          The delete operation.
     *
     * @see #deleteOutputSettingsInline()
     */
    Operation deleteOutputSettingsInline(OutputSettings settings);


    /**
     * Deletes the reference to the output settings which are set for this object. If inline output
     * settings are set they will remain. No operation will be created for that.
     *
     * This method does not cleanup content if the (not existing) output settings definitions is
     * referenced somewhere. Such references will remain untouched. They must be resolved in stored files.
     *
     * The deletion is undo-able.
     *
     * @param ref
     *          The reference which should be deleted
     *
     * @return
     *          The delete operation.
     *
     * @see #deleteOutputSettingsRef()
    */
    Operation deleteOutputSettingsRef(OutputSettingsRef ref);
}
