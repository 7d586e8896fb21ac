package de.dorrevia.mtext.pclbox.tools.filter;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A special filter handler which is called by a parser for handling raw data.
 *
 */
public final class PCLRawHandlerFilter implements PCLRawHandler {
    /**
     * Both sets are used as given, not copied. Changing them during a parse changes what is
     * filtered.
     */
    private final PCLRawHandler mRawHandler;
    private final Set<PCLFilterCommand> mPCLCommands;
    private final Set<String> mHPGLCommands;
    private int mRemovedCommands = 0;

    /**
     * Constructor
     *
     * @param rawHandler a handler which receives the data of the source document
     *                   filtered by the removeCommands lists.
     * @param pclCommandsToRemove a list of all PCL commands which should be removed
     * @param hpglCommandsToRemove a list of all HPGL commands which should be removed
     */
    public PCLRawHandlerFilter(PCLRawHandler rawHandler, Set<PCLFilterCommand> pclCommandsToRemove, Set<String> hpglCommandsToRemove) {
        mRawHandler = rawHandler;
        mPCLCommands = pclCommandsToRemove;
        mHPGLCommands = hpglCommandsToRemove;
    }

    /**
     * Returns the removed commands (PCL commands and HPGL commands).
     *
     * This results are only valid after the document has been parsed.
     *
     * @return the removed command count
     */
    public int getRemovedCommands() {
        return mRemovedCommands;
    }

    @Override
    public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) throws IOException {
        // PJL, raw text, raw bytes, UEL and eof always pass through unchanged. Only PCL and HPGL
        // commands can be dropped.
        mRawHandler.pjlCommand(command, words, commandModifier, modifierValue, options);
    }

    @Override
    public void pclCommand(String group, String value, char terminator, byte[] data) throws IOException {
        // A match uses the group and terminator only. Every command with that pair is dropped
        // whatever its value, together with any attached data.
        if (mPCLCommands.contains(new PCLFilterCommand(group, terminator))) {
            // Each dropped occurrence is counted, so ten identical commands add 10, not 1.
            mRemovedCommands++;
            return;
        }
        mRawHandler.pclCommand(group, value, terminator, data);
    }

    @Override
    public void pclRawText(byte[] data) throws IOException {
        mRawHandler.pclRawText(data);
    }

    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
        // HPGL commands match by exact, case-sensitive mnemonic. Their parameters are ignored.
        if (mHPGLCommands.contains(mnemonic)) {
            mRemovedCommands++;
            return;
        }
        mRawHandler.hpglCommand(mnemonic, parameters);
    }

    @Override
    public void rawBytes(byte[] rawBytes) throws IOException {
        mRawHandler.rawBytes(rawBytes);
    }

    @Override
    public void universalExitLanguage() throws IOException {
        mRawHandler.universalExitLanguage();
    }

    @Override
    public void eof() throws IOException {
        mRawHandler.eof();
    }
}
