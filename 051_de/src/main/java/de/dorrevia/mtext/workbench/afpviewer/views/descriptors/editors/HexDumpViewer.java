/*
 * Shows raw bytes as a hex dump in a modal dialog opened from a cell editor: each row has a
 * hexadecimal offset, sixteen bytes in four groups, and the same bytes decoded with a charset
 * chosen in a combo. updateText builds the whole dump from mData. It pairs every 48 characters of
 * hex text with one line from createDecodedText and one offset from createAddress. The text widget
 * stays read-only through a DenyEditListener whose flag is raised only while the dump is being
 * written, at creation and on each charset change.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class HexDumpViewer extends DecodableMetadataValueEditor {

    /**
     * Constructs a editor with a Hex Dump dialog which shows the byte data of a {@link TLVHexadecimalValue}.
     * 
     * @param parent
     * @param originalCharset the original charset as in the {@link DDTypeDescriptor} referenced
     * @param data
    **/
    public HexDumpViewer(Composite parent, Charset originalCharset, byte[] data) {
        super(parent, originalCharset, data);
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        // A new dialog is built on each call, and its value is set to an empty string because
        // updateText builds the dump from mData rather than from this value; the method returns an
        // empty string however the dialog is closed.
        HexDumpValueDialog dialog = new HexDumpValueDialog(cellEditorWindow.getShell());
        dialog.setValue(""); //$NON-NLS-1$
        dialog.open();
        return ""; //$NON-NLS-1$
    }

    /**
     * Vetoes every text change while mAllowChange is false, which is its default; callers set it
     * true only around their own writes, so typing is rejected but programmatic setText goes
     * through.
     */
    static class DenyEditListener implements VerifyListener {
        private boolean mAllowChange;

        @Override
        public void verifyText(VerifyEvent event) {
            event.doit = mAllowChange;
        }
    }

    /**
     * Lays out, top to bottom, the charset row, a column-header label and the dump text;
     * createByteText must have run before getInitialSize, because the width is measured on mText.
     */
    class HexDumpValueDialog extends DecodableMetadataValueEditor.DecodedValueDialog {

        private DenyEditListener verifyListener;

        /**
         * @param parentShell
         */
        protected HexDumpValueDialog(Shell parentShell) {
            super(parentShell);
        }

        /**
         * {@inheritDoc}
         * <p>
         * Make the dialog large enough to contain most values
         * 
         * @see #getInitialSize()
         */
        @Override
        protected Point getInitialSize() {
            // Width is 90 character widths of the text font and height is a fixed 600 pixels;
            // getCharacterSize draws on mText, so the text widget must already exist.
            return new Point(getCharacterSize().x * 90, 600);
        }

        /**
         * To allow the dialog to be resized - even on windows the default
         * behaviour is a non-sizable dialog - override and return true.
         * 
         * @see #isResizable()
         */
        @Override
        protected boolean isResizable() {
            return true;
        }

        @Override
        protected Control createLayout(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new RowLayout(SWT.HORIZONTAL));

            createCharsetComponents(composite);
            // The header label is added to the parent before the text composite, so it sits above
            // the dump rows.
            createTopAddresses(parent);

            Composite compositeTexts = new Composite(parent, SWT.NONE);
            compositeTexts.setLayout(GridLayoutFactory.fillDefaults().numColumns(1).create());
            compositeTexts.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

            createByteText(compositeTexts);

            return parent;

        }

        protected void createByteText(Composite parent) {
            // No SWT.WRAP here, unlike the plain value dialog, so a dump row is never broken
            // across lines.
            mText = new StyledText(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
            GridData gridData = GridDataFactory.fillDefaults().grab(true, true).create();

            mText.setLayoutData(gridData);
            // The header label and the width measurement use this same font, so their character
            // widths match the dump.
            mText.setFont(JFaceResources.getTextFont());

            // only allow change for the text if the text was recreated
            verifyListener = new DenyEditListener(); // Deny edit text as default
            mText.addVerifyListener(verifyListener);

            // StyledText.setText passes through verify listeners, so the flag is raised for the
            // first dump and lowered right after to lock the text again.
            verifyListener.mAllowChange = true;
            updateText(mOriginalCharset.toString());
            verifyListener.mAllowChange = false;
        }

        private Point getCharacterSize() {
            // A GC holds a native resource, so it is disposed in finally even if measuring fails;
            // the extent of "a" serves as the width of one character.
            GC gc = new GC(mText);
            Point oneCharacterSize;
            try {
                gc.setFont(JFaceResources.getTextFont());
                oneCharacterSize = gc.textExtent("a"); //$NON-NLS-1$
            }
            finally {
                gc.dispose();
            }
            return oneCharacterSize;
        }

        @Override
        protected SelectionAdapter registerListenerForCharsetCombo(final Combo charsetCombo) {
            return new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Re-renders with the name shown in the combo; the same raise-and-lower of the
                    // flag lets this programmatic write through.
                    verifyListener.mAllowChange = true;
                    updateText(charsetCombo.getText());
                    verifyListener.mAllowChange = false;
                }
            };
        }

        @Override
        protected void updateText(String nameOfCharset) {
            // Charset.forName throws for an unknown or illegal name, and then no text is written.
            Charset charset = Charset.forName(nameOfCharset);
            String hexaDumpText = HexDataUtil.bytesToHex(mData, mData.length);
            String[] decodedText = createDecodedText(charset, mData);

            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder gap = new StringBuilder();
            gap.append("  ");

            // 48 is the length of input hexadecimal characters per line
            int numOfCharsOnLine = 48;
            int startTextIndex = 0;
            // For display of four successive bytes (two input hexadecimal characters)
            int fourBytesSeparator = 12;
            int lineIndex = 0;

            String address;

            // The strict comparison leaves the final stretch, even a full 48 characters, to the
            // last-row code below, which always emits one row. For a 95-character hex text only
            // the row at 0 is built here, since 48 is not below 47.
            while (startTextIndex < hexaDumpText.length() - numOfCharsOnLine) {
                address = createAddress(startTextIndex / numOfCharsOnLine);
                StringBuilder sub = new StringBuilder();
                // Copies four 12-character groups, each followed by a space, so every four bytes
                // form a separate block; the address advances by 16 for every 48 characters, so
                // one group stands for four bytes.
                for (int i = 0; i < numOfCharsOnLine; i += fourBytesSeparator) {
                    sub.append(hexaDumpText.substring(i + startTextIndex, i + fourBytesSeparator + startTextIndex) + " "); //$NON-NLS-1$
                }
                // Full rows use the two-space gap, because gap is widened only after this loop
                // ends.
                stringBuilder.append(address + sub.toString() + gap.toString() + decodedText[lineIndex] + System.lineSeparator());
                startTextIndex += numOfCharsOnLine;
                lineIndex += 1;
            }

            // Last line of the input test
            StringBuilder sub = new StringBuilder();
            int countOfSeparators = 0;
            // Copies only the groups that end before the end of the text. Because startTextIndex
            // is a multiple of 12, the absolute index used next starts at the last group boundary.
            // For 95 characters from 48, groups 48, 60 and 72 are copied here, then the 11
            // characters from 84.
            for (int i = 0; i + fourBytesSeparator + startTextIndex < hexaDumpText.length(); i += fourBytesSeparator) {
                sub.append(hexaDumpText.substring(i + startTextIndex, i + fourBytesSeparator + startTextIndex) + " "); //$NON-NLS-1$
                countOfSeparators += 1;
            }
            sub.append(hexaDumpText.substring(hexaDumpText.length() - hexaDumpText.length() % fourBytesSeparator));

            // The gap after the last row grows as its hex part shrinks: 48 plus its separators,
            // minus its length, plus 2. In the 95-character example, 50 characters and 3
            // separators give 3 extra spaces.
            int lastGap = numOfCharsOnLine + countOfSeparators - sub.length() + 2;
            for (int i = 0; i < lastGap; i++) {
                gap.append(" ");
            }

            address = createAddress(startTextIndex / numOfCharsOnLine);

            // if decodedText is empty then return
            if (decodedText.length == 0) {
                return;
            }

            stringBuilder.append(address + sub.toString() + gap.toString() + decodedText[lineIndex] + System.lineSeparator());

            // This flag is separate from the DenyEditListener flag, which the callers of
            // updateText raise themselves.
            mTextChangeEnabled = true;
            mText.setText(stringBuilder.toString());
            mTextChangeEnabled = false;
        }

        /**
         * Creates the decoded text for a charset and a byte data which is to be included in the decoded text
         * 
         * @param the charset selected
         * @param byte data
         * @return the decoded text
         */
        private String[] createDecodedText(Charset charset, byte[] data) {
            // each line with 16 symbols
            String[] decodedText = new String[(int) Math.ceil(data.length / 16.0)];
            // Holds the leading bytes of a character that is not yet complete; they carry over
            // into the next row.
            List<Byte> previousBytes = new ArrayList<Byte>();
            StringBuilder line = new StringBuilder();
            int lineIndex = 0;

            // Each byte adds exactly one symbol, so full rows have 16 symbols and the decoded
            // column stays aligned with the bytes.
            for (int i = 0; i < data.length; i++) {
                byte[] oneChar = new byte[1 + previousBytes.size()];

                for (int j = 0; j < previousBytes.size(); j++) {
                    oneChar[j] = previousBytes.get(j);
                }
                oneChar[previousBytes.size()] = data[i];

                // Incomplete or malformed input decodes to U+FFFD, which is how the check below
                // detects an unfinished multi-byte sequence.
                String c = new String(oneChar, charset);
                int lastChar = c.length() - 1;
                if (!(c.length() == 0) && ('\uFFFD' != c.charAt(lastChar))) {
                    // Control characters and anything outside the Basic Latin, Latin-1 Supplement
                    // and Latin Extended-A and -B blocks show as a dot.
                    if (Character.toString(c.charAt(lastChar)).matches("[\\p{Cntrl}\\p{Cc}]") || //$NON-NLS-1$
                            !(Character.UnicodeBlock.of(c.charAt(lastChar)) == Character.UnicodeBlock.BASIC_LATIN
                                    || Character.UnicodeBlock.of(c.charAt(lastChar)) == Character.UnicodeBlock.LATIN_1_SUPPLEMENT
                                    || Character.UnicodeBlock.of(c.charAt(lastChar)) == Character.UnicodeBlock.LATIN_EXTENDED_A
                                    || Character.UnicodeBlock.of(c.charAt(lastChar)) == Character.UnicodeBlock.LATIN_EXTENDED_B)) {
                        line.append('.');
                        previousBytes.clear();
                    }
                    else {
                        line.append(c.charAt(lastChar));
                        previousBytes.clear();
                    }
                }
                else {
                    // Keeps the byte pending under a dot placeholder. In UTF-8, C3 alone gives
                    // U+FFFD and is kept; C3 A9 then decodes to é, so the row shows ".é".
                    previousBytes.add(data[i]);
                    line.append('.');
                }

                // A line is stored after every 16th byte and after the last byte, so the final
                // line may be shorter.
                if (i % 16 == 15 || i + 1 >= data.length) {
                    decodedText[lineIndex] = line.toString();
                    line.setLength(0);
                    lineIndex += 1;
                }
            }
            return decodedText;
        }

        /**
         * Creates the address for a line of input data in the dialog
         * 
         * @param the line number
         * @return the address of the line position
         */
        protected String createAddress(int line) {
            byte[] lineAddress = ByteBuffer.allocate(Integer.BYTES).putInt(line * 16).array();
            String address = HexDataUtil.bytesToHex(lineAddress, 8);

            // Spaces are removed so the offset reads as one run, and two trailing spaces separate
            // it from the hex groups.
            address = address.replace(" ", ""); //$NON-NLS-1$
            address += "  ";
            return address;
        }

        /**
         * Creates the top addresses string for the dialog
         * 
         * @param composite
         */
        protected void createTopAddresses(Composite composite) {
            GridData gridData = GridDataFactory.fillDefaults().grab(false, false).create();
            gridData.minimumHeight = 20;

            Label topAddresses = new Label(composite, SWT.NONE);
            topAddresses.setFont(JFaceResources.getTextFont());
            topAddresses.setLayoutData(gridData);
            // Numbers the byte positions of a row in four groups, matching the hex blocks, and
            // ends with the total byte count.
            topAddresses.setText("\t  00 01 02 03  04 05 06 07  08 09 0a 0b  0c 0d 0e 0f" + "\t      " + mData.length + " Bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }
}
