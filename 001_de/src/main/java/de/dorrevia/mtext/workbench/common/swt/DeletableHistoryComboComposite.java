/*
 * Wraps an SWT combo in a composite so that the combo holds a value history that can be saved to
 * Properties, restored from them and edited by deleting entries with CONTROL+DEL. On CONTROL+DEL
 * the key listener records the selected index, and the modify listener then removes that entry and
 * selects a neighbour. saveState writes the current text first, followed by the other items, under
 * the property name plus an index. loadState reads these keys back behind the optional default
 * value. Disposing the combo also disposes the composite.
 */
package de.dorrevia.mtext.workbench.common.swt;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

public class DeletableHistoryComboComposite extends Composite
{
    // the size of the shown path history
    private final static int HISTORY_LENGTH = 10;

    
    private Combo mCombo;
    
    /**
     * Index recorded by the CONTROL+DEL handler and used up by the next modify event; null means
     * no removal is pending.
     */
    private Integer mRemoveSelectionEntry = null;
    
    private String mDefaultValue;
    
    /**
     * Prefix of the property keys, with the history index appended: prefix p gives keys p0 to p9.
     */
    private String mProperty;
    
    /**
     * @param parent
     * @param property
     * @param defaultValue
     * @param style
     */
    public DeletableHistoryComboComposite(Composite parent, String property, String defaultValue, int style)
    {
        super(parent, style);

        mProperty = property;
        mDefaultValue = defaultValue;
        
        setupCombo();
    };
    
    
    /**
     * Returns true only when the composite is disposed and the combo is null or disposed; while
     * either is still alive the result is false.
     */
    @Override
    public boolean isDisposed ()
    {
        if ((mCombo != null && !mCombo.isDisposed()) || !super.isDisposed()) {
            return false;
        }
        return true;
    };
    
    
    /**
     * Setup the combo box instance and the combo-listener
     * to support deleting of entries by a simple CONTROL + DEL
     *
     */
    private void setupCombo()
    {
        mCombo = new Combo(this, SWT.NONE);
        
        GridLayout comboLayout = new GridLayout();
        comboLayout.marginHeight = 0;
        comboLayout.marginWidth = 0;
        mCombo.setLayout(comboLayout);
        
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalIndent = 0;
        gd.horizontalIndent = 0;
        mCombo.setLayoutData(gd);
        
        attachComboListeners();
    };	
    
    
    private void attachComboListeners()
    {
        mCombo.addModifyListener(new ModifyListener() 
        {
            @Override
            public void modifyText(ModifyEvent e) 
            {
                if (mRemoveSelectionEntry != null) {
                    // Every modify listener, this one included, is detached so that remove and
                    // select below do not fire modify events back into this code; the saved array
                    // restores them afterwards.
                    Listener[] modifyListeners = mCombo.getListeners(SWT.Modify);
                    
                    // access all listeners and remove them !
                    for (Listener listener : modifyListeners) {
                        mCombo.removeListener(SWT.Modify, listener);
                    }
                    
                    mCombo.remove(mRemoveSelectionEntry);
                    int size = mCombo.getItemCount();
                    if (size > 0) {
                        // The selection stays at the removed index, or moves to the last item when
                        // the removed one was last: removing index 2 of three items leaves two, so
                        // index 1 is selected.
                        int newSelection = mRemoveSelectionEntry < size ? mRemoveSelectionEntry : (size - 1);
                        mCombo.select(newSelection);
                    }
                    
                    mRemoveSelectionEntry = null;
                    
                    // Re-add all old listeners
                    for (Listener listener : modifyListeners) {
                        mCombo.addListener(SWT.Modify, listener);
                    }
                }
            }
        });

        
        mCombo.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e)
            {
                if (e.stateMask == SWT.CONTROL && e.keyCode == SWT.DEL) {
                    // Acts only while the drop-down list is closed and an item is selected;
                    // getSelectionIndex gives -1 when nothing is selected, and then nothing is
                    // recorded.
                    if (!mCombo.getListVisible()) {
                        int selection = mCombo.getSelectionIndex();
                        if (selection > -1) {
                            mRemoveSelectionEntry = selection;
                        }
                    }
                }
            }
        });
        
        // Disposing the combo disposes this composite as well, unless the combo goes because this
        // composite is being disposed.
        DisposeListener disposeComposite = new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                DeletableHistoryComboComposite.this.dispose();
            }
        };
        mCombo.addDisposeListener(disposeComposite);
        // When the composite itself is disposed, the combo's listener is removed first, so the
        // combo's own disposal does not call dispose on this composite again.
        addDisposeListener(e -> mCombo.removeDisposeListener(disposeComposite));
    };

    
    public void saveState(Properties properties)
    {
        /*
         * Save the paths into the properties
         */
        List<String>items = getComboValues();
        
        // Writes at most HISTORY_LENGTH entries, under keys mProperty followed by 0, 1 and so on.
        for (int i = 0; i < items.size() && i < HISTORY_LENGTH; i++) {
            properties.put(mProperty + String.valueOf(i), items.get(i));
        }
    }
    
    
    private List<String> getComboValues()
    {
        // The current text, typed or selected, is moved to the front: items [a, b, c] with text b
        // give [b, a, c], and text d gives [d, a, b, c]; text that StringUtilities.isEmpty reports
        // as empty leaves the items unchanged.
        String currentValue = mCombo.getText();
        
        List<String> items = new ArrayList<String>(Arrays.asList(mCombo.getItems()));
        if (!StringUtilities.isEmpty(currentValue)) {
            if (items.contains(currentValue)) {
                items.remove(currentValue);
            }
            items.add(0, currentValue);
        }
        
        return items;
    }
    
    public void loadState(Properties properties)
    {
        List<String>items = new ArrayList<String>();
        // When a default value is given it heads the list. Stored values follow in key order,
        // skipping missing keys and values already present, so the list can hold HISTORY_LENGTH
        // plus one entries.
        if (mDefaultValue != null) {
            items.add(mDefaultValue);
        }
        
        for (int i = 0; i < HISTORY_LENGTH; i++) {
            String value = properties.getProperty(mProperty + String.valueOf(i));
            if (value != null && !items.contains(value)) {
                items.add(value);
            }
        }
        if (mCombo != null) {
            mCombo.setItems(items.toArray(new String[items.size()]));
            // Index 0 is the default value if one was given, otherwise the first stored value.
            mCombo.select(0);
        }
    };
    
    
    public Combo getCombo()
    {
        return mCombo;
    }
}
