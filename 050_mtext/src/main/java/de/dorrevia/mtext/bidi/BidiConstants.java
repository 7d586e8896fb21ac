package de.dorrevia.mtext.bidi;

public interface BidiConstants {
  /**
   * Types are numbered 1 to 23 without gaps, so FIRST through LAST covers every type.
   */
  byte FIRST = 1; // explicit constant for L = 1.

  byte
    L = 1,     // explicit constants for bidi types
    LRE = 2,
    LRO = 3,
    R = 4,
    AL = 5,
    RLE = 6,
    RLO = 7,
    PDF = 8,
    EN = 9,
    ES = 10,
    ET = 11,
    AN = 12,
    CS = 13,
    NSM = 14,
    BN = 15,
    B = 16,
    S = 17,
    WS = 18,
    ON = 19,
    LRI = 20,
    RLI = 21,
    FSI = 22,
    PDI = 23,
    LAST = 23; // last bidi type

  byte MAX_LEVELS = 61;
}
