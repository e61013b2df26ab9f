/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype;

public enum ModuleType {
    COMMON_CARDREADER, COMMON_EMV, COMMON_ICCARD, COMMON_KEYBOARD, COMMON_LCD, COMMON_NCCARD, COMMON_PININPUT, COMMON_PRINTER, COMMON_QPBOC, COMMON_SWIPER
}
