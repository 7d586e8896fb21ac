package org.apache.fop.afp.fonts.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.fop.afp.AFPConstants;
import org.apache.fop.afp.util.StructuredFieldReader;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * an AFP code page read from its resource: the code page descriptor (CPD), control (CPC) and index
 * (CPI). The characters of the code points are those of the Java charset of the code page's
 * global id (CPGID, e.g. 500 gives Cp500).
 */
public class CodePage {

    private static final byte[] CPD_SF = {(byte) 0xD3, (byte) 0xA6, (byte) 0x87};
    private static final byte[] CPC_SF = {(byte) 0xD3, (byte) 0xA7, (byte) 0x87};
    private static final byte[] CPI_SF = {(byte) 0xD3, (byte) 0x8C, (byte) 0x87};

    private final int cpgid;
    private final List<CodePageIndex.IndexEntry> characters = new ArrayList<CodePageIndex.IndexEntry>();

    /**
     * @param in the code page resource
     * @throws IOException if the resource cannot be read or is no code page
     */
    public CodePage(InputStream in) throws IOException {
        StructuredFieldReader reader = new StructuredFieldReader(in);
        byte[] cpd = reader.getNext(CPD_SF);
        byte[] cpc = reader.getNext(CPC_SF);
        byte[] cpi = reader.getNext(CPI_SF);
        if (cpd == null || cpc == null || cpi == null) {
            throw new IOException("No AFP code page (descriptor, control or index missing)");
        }
        // after the 3 bytes of flags and sequence number: description (32), GCGID length (2),
        // number of code points (4), GCSGID (2), CPGID (2)
        cpgid = ((cpd[3 + 40] & 0xFF) << 8) | (cpd[3 + 41] & 0xFF);
        int groupLength = cpc[3 + 9] & 0xFF;
        boolean doubleByte = groupLength >= 11;
        Charset charset = charsetOf(cpgid);
        for (int i = 3; i + groupLength <= cpi.length; i += groupLength) {
            String gcgid = new String(cpi, i, 8, AFPConstants.EBCIDIC_ENCODING).trim();
            byte[] code = doubleByte ? new byte[] {cpi[i + 9], cpi[i + 10]} : new byte[] {cpi[i + 9]};
            int codepoint = doubleByte ? ((code[0] & 0xFF) << 8) | (code[1] & 0xFF) : code[0] & 0xFF;
            String decoded = new String(code, charset);
            if (decoded.length() == 1) {
                characters.add(new CodePageIndex.IndexEntry(gcgid, codepoint, decoded.charAt(0)));
            }
        }
    }

    private static Charset charsetOf(int cpgid) {
        for (String name : new String[] {"Cp" + cpgid, "IBM" + cpgid, "IBM0" + cpgid, "x-IBM" + cpgid}) {
            try {
                return Charset.forName(name);
            } catch (IllegalArgumentException e) {
                // try the next name
            }
        }
        return Charset.forName(AFPConstants.EBCIDIC_ENCODING);
    }

    /** @return the code page global id */
    public int getCPGID() {
        return cpgid;
    }

    /** @return the characters of the code page, by code point as the index lists them */
    public Iterator<CodePageIndex.IndexEntry> getCharacters() {
        return characters.iterator();
    }
}
