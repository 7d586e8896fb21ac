package de.dorrevia.fontbox.otfhelper;

import java.io.DataOutputStream;
import java.io.IOException;

class OTFUtil {

    public static final class RangeDesc {
        /**
         * used in sfnt styles for binary search
         */
        public final int searchRange;

        /**
         * used in sfnt styles for binary search
         */
        public final int entrySelector;

        /**
         * used in sfnt styles for binary search
         */
        public final int rangeShift;
        
        /**
         * entrySelector is floor(log2 n) and searchRange is 2^entrySelector * size. For n = 5 and
         * size 2 this gives searchRange 8, entrySelector 2 and rangeShift 10 - 8 = 2.
         */
        public RangeDesc(int n, int sizeOfElement) {
            int tmpEntrySelector = 0;
            int tmpPowerOfTwo = 1;
            for (int tmp = n; tmp > 1; tmp >>= 1) {
                tmpPowerOfTwo <<= 1;
                tmpEntrySelector++;
            }

            searchRange = tmpPowerOfTwo * sizeOfElement;
            entrySelector = tmpEntrySelector;
            rangeShift = n * sizeOfElement - searchRange;
        }
        
        public void write(DataOutputStream out) throws IOException {
            out.writeShort(searchRange);
            out.writeShort(entrySelector);
            out.writeShort(rangeShift);
        }
    }
}
