/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.printer;

import android.graphics.Bitmap;

import com.newland.mtype.Module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The reader's printer; the paper is a list that a run reads. */
public class Printer implements Module {

    /** Each printed text, a blank entry for each line of paper thrown, "[bitmap WxH]" for an image. */
    public static final List<String> PRINTED = new CopyOnWriteArrayList<String>();

    private int lineSpace;
    private FontType fontType = FontType.NORMAL;

    public void init() {
        lineSpace = 0;
        fontType = FontType.NORMAL;
    }

    public PrinterStatus getStatus() {
        return PrinterStatus.NORMAL;
    }

    public void print(String text, long timeout, TimeUnit unit) {
        PRINTED.add(text);
    }

    public void print(int offset, Bitmap bitmap, long timeout, TimeUnit unit) {
        PRINTED.add("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }

    public void paperThrow(ThrowType type, int lines) {
        for (int i = 0; i < lines; i++) {
            PRINTED.add("");
        }
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public void setFontType(LiteralType literal, FontSettingScope scope, FontType fontType) {
        this.fontType = fontType;
    }
}
