package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;

/**
 * Generic interface for a part selector group.
 *
 * @param <C> type of the component returned by {@link #getComponent()}
 * @param <T> type of the content returned by {@link #getContent()}
 */
public interface IPartSelectorGroup<C, T> {
    /**
     * Receives the field along with both its new value and its value before the change.
     */
    interface PartSelectorListener {
        void groupValueChanged(AbstractFieldAdapter<?> field, Object value, Object originalValue);
    }

    PartSelectorListener getPartSelectorGroupListener();

    AbstractPartInstance getPartSelectorInstance();

    T getContent();

    C getComponent();

    String getGroupTitle();

    String getGroupId();

    void addError(String errorMessage);

    void clearErrorContainer();

    boolean hasError();
}
