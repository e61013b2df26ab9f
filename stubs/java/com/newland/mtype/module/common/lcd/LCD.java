/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.lcd;

import android.util.Log;

import com.newland.mtype.Module;

/** The reader's screen: what it shows is logged. */
public class LCD implements Module {

    public void clearScreen() {
    }

    public void draw(String text) {
        Log.i("NewlandLCD", text);
    }

    public void drawWithinTime(String text, int seconds) {
        draw(text);
    }
}
