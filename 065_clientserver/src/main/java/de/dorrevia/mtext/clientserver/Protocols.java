/*
 * Groups four public byte-array constants, two of four bytes and two of three bytes; the class has
 * no behaviour of its own.
 */
package de.dorrevia.mtext.clientserver;

public class Protocols
{
  public static final byte[] C_CSGREETING = {0x4d, 0x58, 0x43, 0x53};
  public static final byte[] C_SCGREETING = {0x4d, 0x58, 0x53, 0x43};
  public static final byte[] C_STRPROTOCOL = {0x53, 0x54, 0x52};
  public static final byte[] C_STRPROTOCOLVERSION = {0x30, 0x30, 0x34};

}
