package de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.preferences.AFPViewerPreferences;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.NOP;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A special editor that permits the decoding of an AFP string encoded in a user selectable
 * charset.
 */
public class DecodableMetadataValueEditor extends MetadataValueEditor
{
  /** The original charset. */
  protected final Charset mOriginalCharset;

  /** The data to decode manually. */
  protected final byte[] mData;

  /**
   * Creates a new decodable editor.
   *
   * @param parent the parent composite
   * @param originalCharset the charset of the original data
   * @param data the data itself
   */
  public DecodableMetadataValueEditor(Composite parent, Charset originalCharset, byte[] data)
  {
    super(parent);
    mOriginalCharset = originalCharset;
    mData = data;
  }

  @Override
  protected Object openDialogBox(Control cellEditorWindow)
  {
    // The dialog only shows decodings. The value read here is returned unchanged, so choosing
    // another charset never alters the cell value.
    String value = (String) getValue();
    DecodedValueDialog dialog = new DecodedValueDialog(cellEditorWindow.getShell());
    dialog.setValue(value);
    dialog.open();
    return value;
  }

  /**
   * Internal dialog class.
   */
  class DecodedValueDialog extends ValueDialog
  {
    /**
     * Creates a dialog instance. Does not open the dialog.
     *
     * @param parentShell the parent shell
     */
    protected DecodedValueDialog(Shell parentShell)
    {
      super(parentShell);
    }

    /**
     * Decodes the data with the given charset and shows the result in the text field.
     *
     * @param data the data to decode
     * @param charsetName the name of the charset to use
     */
    protected void updateText(byte[] data, String charsetName)
    {
      String decoded = null;
      try
      {
        // Text changes are enabled only around this programmatic setText.
        mTextChangeEnabled = true;
        // decode

        decoded = NOP.decodeByteArray(data, Charset.forName(charsetName));
        mText.setText(decoded);
        mTextChangeEnabled = false;
      }
      catch (IOException e)
      {
        // On a decoding failure, the error is logged and the text falls back to empty.
        AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
        // fall back to an empty text
        super.updateText("");
      }
    }

    @Override
    protected Control createLayout(Composite parent)
    {
      Composite composite = new Composite(parent, SWT.NONE);
      // The charset row gets its own composite, while the text is created directly on parent below
      // it. parent is returned.
      composite.setLayout(new RowLayout(SWT.HORIZONTAL));

      // create the available character sets
      createCharsetComponents(composite);

      // create the text field showing the content
      createText(parent);

      // done
      return parent;
    }

    /**
     * Creates the components needed to change the current character set.
     *
     * @param composite the parent to hold all these components
     */
    protected void createCharsetComponents(Composite composite)
    {
      // get charset names to show
      int requesetedEncoding = 0; // default the first charset
      // Index 0 stays selected when the original charset is not among the available ones.
      String[] charsets = AFPViewerPreferences.getAvailableCharsetNames();
      if (AFPViewerPreferences.getAvailableCharsets()
          .containsKey(DecodableMetadataValueEditor.this.mOriginalCharset.toString()))
      {
        // The position is looked up by the charset name in the same names array the combo shows.
        requesetedEncoding = Arrays.asList(charsets)
            .indexOf(DecodableMetadataValueEditor.this.mOriginalCharset.toString());
      }

      // create combo
      final Combo combo = new Combo(composite, SWT.READ_ONLY);
      combo.setItems(charsets);
      // A programmatic select sends no selection event, so no decoding happens until the user
      // picks a charset.
      combo.select(requesetedEncoding);

      combo.addSelectionListener(registerListenerForCharsetCombo(combo));

      // create button
      Button addButton = new Button(composite, SWT.NONE);
      addButton.setText(Messages.getString("AFPViewer.Preferences.CharsetAddButton"));

      addButton.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          AFPViewerPreferences preferences = AFPViewerPlugin.getPreferences();
          // The combo is read-only, so the added name is always one of the listed charsets. The
          // preferences are stored at once.
          preferences.addCharset(combo.getText());
          preferences.storePreferences();
        }
      });
    }

    /**
     * Create a new {@link SelectionAdapter} for the combobox to set the new certain charset.
     *
     * @param combo the combobox object
     * @return a new {@link SelectionAdapter} to use for the combobox
     */
    protected SelectionAdapter registerListenerForCharsetCombo(final Combo combo)
    {
      // Each selection decodes the whole data array again with the selected charset name.
      return new SelectionAdapter()
          {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // decode the data with the selected charset
          updateText(DecodableMetadataValueEditor.this.mData, combo.getText());
        }
      };
    }
  }
}
