package de.dorrevia.mtext.editor.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Status bar of the document list window
 * 
 *
 */
public class SwingDocumentListStatusBar 
                extends SwingStatusLine 
                implements IDocumentListStatusBar
{
    // Attributes
    private final DocumentListWindow mDocumentListWindow;
    /**
     * Message i and message i+1 are split by separator i, giving three messages and two
     * separators.
     */
    private final SwingStatusLineMessage[] mMessages;
    private final SwingStatusLineSeparator[] mSeparators;
    
    // Number of messages that can be displayer on this status bar in column
    private static final int INFO_COUNT = 3;
    
    // Index to address these messages
    private static final int FILTER_IDX = 1;
    /**
     * Index order equals the order the constructor adds the parts: count, filter, then main
     * message.
     */
    private static final int DOCUMENT_COUNT_IDX = 0;
    private static final int MESSAGE_IDX = 2;
    

    /**
     * Ctor with a JComponent as parent
     * 
     * @param parent the parent component
     */
    SwingDocumentListStatusBar(DocumentListWindow documentListWindow, 
                             JComponent parent) 
    {
        super(parent);
        mDocumentListWindow = documentListWindow;
        
        mMessages = new SwingStatusLineMessage[INFO_COUNT];
        // One separator fewer than messages, one between each neighboring pair.
        mSeparators = new SwingStatusLineSeparator[INFO_COUNT -1];
        
        // Document Count at left margin
        mMessages[DOCUMENT_COUNT_IDX] = createDocumentCount();
        // The order of the addComponent calls sets the left-to-right order on the bar.
        createSeparator(0);
        
        // Filter Info next to it
        mMessages[FILTER_IDX] = createFilterInfo();
        createSeparator(1);
        
        // One main Messaging line at the right side, with grab excess space
        mMessages[MESSAGE_IDX] = createMessage();
    }
    
    /**
     * Add the status message bar - eating up the rest of the row
     */
    private SwingStatusLineMessage createMessage() {
        // Create the message, real expandable and with text from left
        SwingStatusLineMessage statusMessage 
            = new SwingStatusLineMessage(this, -1, true);
        
        addComponent(statusMessage);
        return statusMessage;
    }

    /**
     * Add the document count at bottom status bar
     */
    private SwingStatusLineMessage createDocumentCount() {
        // Create the message, fixed size with text at left
        SwingStatusLineMessage documentCount = new SwingStatusLineMessage(this, 90, true);

        addComponent(documentCount);
        return documentCount;
    }
    
    /**
     * Add the status for filter mode at bottom status bar.
     * Double clicking leads to cancel the filter
     */
    private SwingStatusLineMessage createFilterInfo() {
        // Create the message for filter info, fixed size with text at left
        SwingStatusLineMessage filterInfo = new SwingStatusLineMessage(this, 180, true);
        
        addComponent(filterInfo);
        
        filterInfo.getSwingComponent().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Single clicks are ignored; a double click (or more) drops the filter.
                if (e.getClickCount() > 1) {
                    mDocumentListWindow.cancelFilter();
                }
            }
        });
        
        return filterInfo;
    }
    
    /**
     * Adds a seperator for particular INFO_IDX
     */
    private void createSeparator(int idx) {
        // Add a hidden separator
        mSeparators[idx] = new SwingStatusLineSeparator(this);
        // Separators start hidden; checkSeparatorVisible shows them once both sides have a visible
        // message.
        mSeparators[idx].setVisible(false);
        addComponent(mSeparators[idx]);
    }

    /**
     * Return the filter info message
     */
    @Override
    public String getFilterInfoMessage() {
        return mMessages[FILTER_IDX].getText();
    }
    
    /**
     * Set message for filter info field
     * 
     * @param message the message
     */
    @Override
    public void setFilterInfoMessage(final String message) {
        mMessages[FILTER_IDX].setText(message);
        checkSeparatorVisible();
    }
    
    /**
     * Return the main message of the status bar
     */
    @Override
    public String getMessage() {
        return mMessages[MESSAGE_IDX].getText();
    }
    
    /*
     * Check if there is a neighbor message for an separator -> keep it visible 
     */
    private void checkSeparatorVisible() {
        // Separator i is shown only if message i is visible and some later message is too.
        // Example: count visible, filter hidden, message visible → separator 0 shown, separator 1
        // hidden, so one separator stands between count and message.
        for (int i=0; i < INFO_COUNT - 1; i++) {
            mSeparators[i].setVisible(mMessages[i].isVisible() 
                                        && nextMessageVisible(i + 1));
        }
    }
    
    /*
     * Is one of the next messages visible?
     */
    private boolean nextMessageVisible(int idx) {
        for (int i= idx; i < INFO_COUNT; i++) {
            if (mMessages[i].isVisible()) return true;
        }
        return false;
    }
    
    /**
     * Set the main message of the status bar
     * 
     * @param value the message
     */
    @Override
    public void setMessage(String value) {
        // Now just set the message up in main status message
        mMessages[MESSAGE_IDX].setText(value);        
        checkSeparatorVisible();
    }
    
    /**
     * Set the document count info
     * 
     * @param info the document count text
     */
    @Override
    public void setDocumentCountInfo(final String info) {
        mMessages[DOCUMENT_COUNT_IDX].setText(info);
        checkSeparatorVisible();
    }
}
