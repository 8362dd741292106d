/*
 * Exercises the card-entry pieces of the payment screens one at a time, without an activity. Each
 * validator writes its message into the field's error, and the number watcher reports a brand
 * through its listener. PaymentCard parses a swiped track string into a Card, a PopupEditText made
 * unfocusable keeps its text, and MoneyValueFilter drops keys an amount can't take. Fields are
 * built on the application context and, where the watcher or geometry needs it, placed in a
 * LinearLayout.
 */
package com.nordenia.networkbuilder.ui.validators;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.payment.PaymentCard;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the payment screens take from the card entry: the number and name on the card they accept,
 * the brand they see while a number is typed, the card a swiped track gives, and the amount a card
 * pays.
 */
@RunWith(RobolectricTestRunner.class)
public class CardEntryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void cardNumberMustBeGivenAndPassTheChecksum() {
        CreditCardNumberValidator validator = new CreditCardNumberValidator(res,
                R.string.stencil__enroll_payment_card_number_required, R.string.stencil__enroll_payment_card_number_invalid);
        PopupEditText field = new PopupEditText(context);

        // Blank input counts as missing: three spaces give the required message, not the invalid
        // one.
        assertFalse(validator.validate(field, "   ", true));
        assertEquals(res.getString(R.string.stencil__enroll_payment_card_number_required), String.valueOf(field.getError()));
        // one digit off a good number fails the check digit
        assertFalse(validator.validate(field, "4111111111111112", true));
        assertEquals(res.getString(R.string.stencil__enroll_payment_card_number_invalid), String.valueOf(field.getError()));
        // An all-zero number is rejected even with the third argument false.
        assertFalse(validator.validate(field, "0000000000000000", false));
        assertTrue(validator.validate(field, "4111111111111111", true));
        // A 15-digit number passes too, so the length is not fixed at 16.
        assertTrue(validator.validate(field, "378282246310005", true));
    }

    @Test
    public void nameOnCardMustBeGivenAndBeAName() {
        CardNameValidator validator = new CardNameValidator(res,
                R.string.stencil__enroll_payment_name_oncard_required, R.string.stencil__enroll_payment_name_oncard_invalid);
        PopupEditText field = new PopupEditText(context);

        assertFalse(validator.validate(field, "", true));
        assertEquals(res.getString(R.string.stencil__enroll_payment_name_oncard_required), String.valueOf(field.getError()));
        // Angle brackets make a name invalid, while an accent, an apostrophe and spaces around the
        // name are accepted.
        assertFalse(validator.validate(field, "Ana <Lopez>", true));
        assertEquals(res.getString(R.string.stencil__enroll_payment_name_oncard_invalid), String.valueOf(field.getError()));
        assertTrue(validator.validate(field, " José O'Neil ", true));
    }

    @Test
    public void typedNumberNamesTheBrandOnceItIsComplete() {
        LinearLayout screen = new LinearLayout(context);
        PopupEditText number = new PopupEditText(context);
        screen.addView(number);
        final List<String> brands = new ArrayList<>();
        CreditCardsNumberWatcher watcher = new CreditCardsNumberWatcher(screen);
        watcher.setOnTradeMarkCardListener(brands::add);
        number.addTextChangedListener(watcher);

        // Eight digits are not a complete number, so no brand is reported yet.
        number.setText("41111111");
        assertTrue(brands.isEmpty());
        number.setText("4111111111111111");
        number.setText("378282246310005");
        number.setText("5555555555554444");
        number.setText("6011111111111117");
        // A number starting with 9 reports no brand, so the list ends with just the four brands,
        // in the order they were typed.
        number.setText("9111111111111111");
        assertEquals(Arrays.asList("VISA", "AMEX", "MASTERCARD", "DISCOVER"), brands);
    }

    @Test
    public void swipedTrackGivesNumberNameOnCardAndExpiry() {
        // The track is split on ^: the number follows %B, the slash in the name becomes a space,
        // and the four digits after the second ^ read as year then month, the year gaining a 20
        // prefix.
        Card card = PaymentCard.getCardFromData("%B4111111111111111^LOPEZ/ANA^2709101000000000000?");
        assertEquals("4111111111111111", card.Number);
        assertEquals("LOPEZ ANA", card.CardName);
        assertEquals("09", card.ExpirationMonth);
        assertEquals("2027", card.ExpirationYear);
    }

    @Test
    public void billingCityFilledByTheZipLookupKeepsItsTextOnATapAtItsRightEdge() {
        LinearLayout screen = new LinearLayout(context);
        PopupEditText city = new PopupEditText(context);
        screen.addView(city, 300, 48);
        city.setText("Provo");
        // the zip lookup fills the city, which then is not focusable and shows no clear button
        city.setPoputEditFocusable(false);
        // Without measure and layout the field has no width, so a touch at x 299, one pixel inside
        // its 300-pixel right edge, would not land on it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 300, 48);
        long t = SystemClock.uptimeMillis();
        city.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 299, 10, 0));
        assertEquals("Provo", city.getText().toString());
    }

    @Test
    public void amountPaidByACardTakesOnePointAndTwoDecimals() {
        PopupEditText amount = new PopupEditText(context);
        amount.setKeyListener(new MoneyValueFilter());
        amount.requestFocus();
        // Trace: 1 and 2 give 12, the letter is dropped, the first period gives 12., 5 gives 12.5,
        // the second period is dropped, 0 gives 12.50, and 9 would be a third decimal, so it is
        // dropped.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_PERIOD,
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9}) {
            // Each key is sent as a down and up pair, as a keyboard sends it.
            amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("12.50", amount.getText().toString());
    }
}
