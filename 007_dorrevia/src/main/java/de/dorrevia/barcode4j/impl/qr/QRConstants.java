package de.dorrevia.barcode4j.impl.qr;

/**
 * Constants of the QR Code symbology.
 */
public interface QRConstants {

    /**
     * Indexed by any char value: the character's value in QR alphanumeric mode (0 to 44), or -1
     * where alphanumeric mode cannot hold the character.
     */
    byte[] ALPHANUMERIC_TABLE = alphanumericTable();

    private static byte[] alphanumericTable() {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
        byte[] table = new byte[Character.MAX_VALUE + 1];
        java.util.Arrays.fill(table, (byte) -1);
        for (int i = 0; i < chars.length(); i++) {
            table[chars.charAt(i)] = (byte) i;
        }
        return table;
    }
}
