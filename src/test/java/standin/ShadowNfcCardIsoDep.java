/*
 * Replaces IsoDep's transceive under Robolectric, so each APDU goes to an NfcCard that answers
 * from the card ReaderCard holds. A null answer means no card, and it surfaces as a lost tag. tag
 * builds a Tag that lists IsoDep as its technology. dispatch delivers that tag the way foreground
 * dispatch does, so the activity must enable foreground dispatch before dispatch is called.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the phone's NFC hardware under Robolectric: the IsoDep tag of a card in the field. Each IsoDep
 * talks to its own {@link NfcCard} session, so the answers come from the card that {@link ReaderCard} holds;
 * with no card there the tag is lost. {@link #dispatch} hands a tag to the activity that enabled foreground
 * dispatch, as the NFC service does: its PendingIntent, filled with the tag, arrives in onNewIntent.
 */
@Implements(IsoDep.class)
public class ShadowNfcCardIsoDep extends ShadowIsoDep {

    /**
     * The technology code listed in the mock tag; createMockTag pairs it with the one Bundle at
     * the same index.
     */
    private static final int ISO_DEP = 3;
    /**
     * One session per shadow, so each IsoDep object keeps its own card state across transceive
     * calls.
     */
    private final NfcCard card = new NfcCard();

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        // Bytes go to the card as hex, and the answer comes back as hex and is turned into bytes
        // again.
        String answer = card.transmit(CardCrypto.hex(data));
        if (answer == null) {
            // TagLostException is an IOException, so callers handle it as a real tag taken out of
            // the field.
            throw new TagLostException();
        }
        return CardCrypto.hex(answer);
    }

    /** A tag with IsoDep, as the NFC service reports one. */
    public static Tag tag() throws Exception {
        // A random 4-byte id makes every tag distinct.
        byte[] id = CardCrypto.random(4);
        // createMockTag is not public, so it is reached by reflection. The tech array and the
        // extras array must have the same length.
        return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, id, new int[] {ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
    }

    /** The tag discovered: the activity's foreground-dispatch intent, filled with it, to onNewIntent. */
    public static void dispatch(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        // This is the PendingIntent the activity gave to enableForegroundDispatch.
        PendingIntent pending = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        Tag tag = tag();
        // The Intent copy constructor puts the extras on a copy, so the saved intent stays
        // unchanged.
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        // Delivers the intent to the activity's onNewIntent.
        controller.newIntent(intent);
    }
}
