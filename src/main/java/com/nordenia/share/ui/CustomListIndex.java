/*
 * Builds a vertical strip of letter views from contact-title initials and maps a vertical touch on
 * that strip to a letter. The strip's touch listener records the touch point and the strip height
 * and passes the event to mGestureDetector, which the subclass supplies. displayListItem, run by
 * onClicked, turns the recorded Y into a letter and a list position. Letters keep the order in
 * which they first appear in userVector, so the strip reads alphabetically only if userVector is
 * sorted.
 */
package com.nordenia.share.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.share.entity.Contact;
import com.nordenia.share.entity.ContactPhone;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * A contact list with an alphabetic side index: touching or dragging over a letter shows it in
 * selectedIndex and scrolls the list (R.id.booksLV) to the first contact with that initial. The
 * subclass fills userVector and calls getDisplayListOnChange after each load.
 */
public abstract class CustomListIndex extends BaseFragmentActivity {
    protected ArrayList<Contact> userVector = new ArrayList<Contact>();
    protected Hashtable<ContactPhone, Contact> selectedVector;
    protected Hashtable<Contact, Contact> selectedVectorInvitation;
    protected TextView selectedIndex;
    protected int sideIndexHeight;
    protected float sideIndexX;
    protected float sideIndexY;
    /**
     * Caps the scroll search in displayListItem to the first totalListSize contacts; while it is 0
     * the list never scrolls.
     */
    protected int totalListSize;
    protected GestureDetector mGestureDetector;
    private final List<String> indexLetters = new ArrayList<String>();

    protected View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayListItem();
        }
    };

    /** Rebuilds the side index from the initials of userVector. */
    protected void getDisplayListOnChange() {
        LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
        // Repeated initials are skipped, so "Anna, Ann, Bob" gives the letters A and B.
        indexLetters.clear();
        for (Contact contact : userVector) {
            String letter = initial(contact);
            if (!indexLetters.contains(letter)) {
                indexLetters.add(letter);
            }
        }
        sideIndex.removeAllViews();
        for (String letter : indexLetters) {
            TextView tv = new TextView(this);
            tv.setText(letter);
            // Zero height with weight 1 gives every letter an equal share of the strip, which the
            // equal-band arithmetic in displayListItem assumes.
            sideIndex.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
        }
        // This can still be 0 before layout; the touch listener refreshes it on every touch.
        sideIndexHeight = sideIndex.getHeight();
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                sideIndexHeight = v.getHeight();
                if (mGestureDetector != null) {
                    mGestureDetector.onTouchEvent(event);
                }
                // The event is left unconsumed, so the strip's own touch handling still runs.
                return false;
            }
        });
    }

    /** Shows the letter under sideIndexY and scrolls to its first contact. */
    protected void displayListItem() {
        if (indexLetters.isEmpty() || sideIndexHeight <= 0) {
            return;
        }
        // Each letter owns an equal band. With a 260-pixel strip and 13 letters a band is 20
        // pixels, so Y 45 gives 2, the third letter. The clamp maps touches above or below the
        // strip to the first or the last letter.
        int itemPosition = (int) (sideIndexY / ((float) sideIndexHeight / indexLetters.size()));
        itemPosition = Math.max(0, Math.min(itemPosition, indexLetters.size() - 1));
        String letter = indexLetters.get(itemPosition);
        if (selectedIndex != null) {
            selectedIndex.setText(letter);
        }
        for (int i = 0; i < userVector.size() && i < totalListSize; i++) {
            // The first contact whose initial matches is selected, using the same initial rule
            // that built the letters.
            if (initial(userVector.get(i)).equals(letter)) {
                ((ListView) findViewById(R.id.booksLV)).setSelection(i);
                break;
            }
        }
    }

    private static String initial(Contact contact) {
        String title = contact.getTitle();
        // A null or empty title files under "#". Upper-casing uses the device locale, so the
        // letters follow the device language.
        return title == null || title.length() == 0 ? "#" : title.substring(0, 1).toUpperCase(Locale.getDefault());
    }
}
