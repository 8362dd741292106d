/*
 * Binds a contact row that shows the first and last name and the payout level name, and passes
 * taps to an OnContactItemClickListener along with the bound contact. The showArrow flag is fixed
 * at construction and decides, in the two-argument bind, whether the children icon is visible. A
 * private helper bolds matches of a search string in a TextView's current text.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.twilio.twiliochat.models.services.Contact;

import java.util.Locale;

public class ContactsViewHolder extends RecyclerView.ViewHolder {

    private TextView contactName;
    private TextView level;
    private ImageView contactChildren;

    /**
     * Only the two-argument bind reads this, and the three-argument bind leaves the icon's
     * visibility as it was.
     */
    private boolean showArrow;

    public ContactsViewHolder(View itemView, boolean showArrow) {
        super(itemView);

        ValidatorUtils.getAllPopupEditTextFromView(itemView);

        contactName = itemView.findViewById(R.id.contact_item_name);
        level = itemView.findViewById(R.id.contact_item_level);
        contactChildren = itemView.findViewById(R.id.contact_item_children);

        this.showArrow = showArrow;
    }

    /**
     * Sets the same name, level and click listener as the two-argument bind but does not touch the
     * children icon's visibility.
     */
    public void setDataFromContact(@NonNull Contact contact, String textToHighlight, @NonNull OnContactItemClickListener onContactItemClickListener) {
        String fullName = String.format(Locale.getDefault(), "%s %s", contact.getFirstName(), contact.getLastName());
        contactName.setText(String.format(Locale.getDefault(), "%s %s", contact.getFirstName(), contact.getLastName()));
        level.setText(contact.getPayoutLevelName());
        itemView.setOnClickListener(v -> onContactItemClickListener.onContactItemClick(contact));
    }

    public void setDataFromContact(@NonNull Contact contact, @NonNull OnContactItemClickListener onContactItemClickListener) {
        contactName.setText(String.format(Locale.getDefault(), "%s %s", contact.getFirstName(), contact.getLastName()));
        level.setText(contact.getPayoutLevelName());
        // INVISIBLE rather than GONE keeps the icon's space, so the row's layout stays the same
        // with or without the arrow.
        if (!showArrow)
            contactChildren.setVisibility(View.INVISIBLE);
        else
            contactChildren.setVisibility(View.VISIBLE);
        itemView.setOnClickListener(v -> onContactItemClickListener.onContactItemClick(contact));
    }

    public interface OnContactItemClickListener {
        void onContactItemClick(@NonNull Contact contact);
    }

    private void highlightString(String input, TextView mTextView) {
        // Get the text from text view and create a spannable string
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());

        // Get the previous spans and remove them
        BackgroundColorSpan[] backgroundSpans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);

        for (BackgroundColorSpan span : backgroundSpans) {
            spannableString.removeSpan(span);
        }

        // Search for all occurrences of the keyword in the string
        int indexOfKeyword = spannableString.toString().toLowerCase().indexOf(input);

        while (indexOfKeyword >= 0) {
            // Make the keyword bold
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), indexOfKeyword, indexOfKeyword + input.length(), 33);

            // Get the next index of the keyword
            indexOfKeyword = spannableString.toString().indexOf(input, indexOfKeyword + input.length());
        }

        // Set the final text on TextView
        mTextView.setText(spannableString);
    }
}
