package com.nordenia.networkbuilder.ui.validators;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the payment screens accept as a card number and a name on the card, and the brand they see. */
@RunWith(RobolectricTestRunner.class)
public class CardValidatorsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void cardNumberMustBeGivenAndPassTheChecksum() {
        CreditCardNumberValidator validator = new CreditCardNumberValidator(res,
                R.string.stencil__enroll_payment_card_number_required, R.string.stencil__enroll_payment_card_number_invalid);
        PopupEditText field = new PopupEditText(context);

        assertFalse(validator.validate(field, "   ", true));
        assertEquals(res.getString(R.string.stencil__enroll_payment_card_number_required), String.valueOf(field.getError()));
        // one digit off a good number fails the check digit
        assertFalse(validator.validate(field, "4111111111111112", true));
        assertEquals(res.getString(R.string.stencil__enroll_payment_card_number_invalid), String.valueOf(field.getError()));
        assertFalse(validator.validate(field, "0000000000000000", false));
        assertTrue(validator.validate(field, "4111111111111111", true));
        assertTrue(validator.validate(field, "378282246310005", true));
    }

    @Test
    public void nameOnCardMustBeGivenAndBeAName() {
        CardNameValidator validator = new CardNameValidator(res,
                R.string.stencil__enroll_payment_name_oncard_required, R.string.stencil__enroll_payment_name_oncard_invalid);
        PopupEditText field = new PopupEditText(context);

        assertFalse(validator.validate(field, "", true));
        assertEquals(res.getString(R.string.stencil__enroll_payment_name_oncard_required), String.valueOf(field.getError()));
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

        number.setText("41111111");
        assertTrue(brands.isEmpty());
        number.setText("4111111111111111");
        number.setText("378282246310005");
        number.setText("5555555555554444");
        number.setText("6011111111111117");
        number.setText("9111111111111111");
        assertEquals(java.util.Arrays.asList("VISA", "AMEX", "MASTERCARD", "DISCOVER"), brands);
    }
}
