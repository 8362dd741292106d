package com.nordenia.stencil.lib.ui.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ValidatorUtils {
    private static final String INVALIDCHARACTERS = "!$@#%*()[]{};:\"/?.><,~|`√Π£¢€•°×÷^=™®©§¶…&_\\π";

    private ValidatorUtils() {
    }

    public static boolean isValidStringName(String value) {
        // Allows letters with Spanish accents, digits, '@', '.', apostrophe and space; null or
        // empty never matches.
        String regex = "^[A-Za-z@.0-9ñÑáéíóúÁÉÍÓÚüÜ' ]+$";

        if (value != null) {
            return value.matches(regex);
        }
        return false;
    }

    /**
     * Same as isValidStringName but ASCII letters only.
     */
    public static boolean isValidStringUserName(String value) {
        String regex = "^[A-Za-z@.0-9' ]+$";

        if (value != null) {
            return value.matches(regex);
        }
        return false;
    }

    public static boolean isValidEmail(String value) {
        return Validator.isValidMail(value);
    }

    /**
     * Replace special character from string
     *
     * @param str
     * @return
     */
    public static String replaceChar(String str) {
        str = str.replaceAll("'", "");
        String nfdNormalizedString = Normalizer.normalize(str.replaceAll("\ufffd", "a").replaceAll("\ufffd", "\ufffd"), Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");

    }

    /**
     * Performs a validation of all fields that are sent
     *
     * @param views       List of components that are validated
     * @param necessarily Indicates that if a view recover the focus
     * @return True: if not a valid data is sent. False otherwise
     */
    public static boolean check(PopupEditText[] views, boolean necessarily) {
        int i;
        boolean b = true;

        // Stops at the first invalid view, leaving i one past it.
        for (i = 0; i < views.length && b; i++)
            b = views[i].validate();

        if (!b) {
            if (necessarily)
                views[i - 1].requestFocus();
            // Validates the remaining views too, so each shows its own state.
            for (; i < views.length; i++)
                views[i].validate();

        }

        // This array version returns true when a field is invalid, the opposite of the List
        // versions. An empty array gives false.
        return !b;
    }

    /**
     * Performs a validation of all fields that are sent
     *
     * @param views       List of components that are validated
     * @param necessarily Indicates that if a view recover the focus
     * @return True: if all data sent is valid. False otherwise
     */
    public static boolean check(List<PopupEditText> views, boolean necessarily, boolean info) {
        int i;
        boolean b = true;

        // Stops at the first invalid view, leaving i one past it; an empty list returns true.
        for (i = 0; i < views.size() && b; i++)
            b = views.get(i).validate(info);

        if (!b) {
            if (necessarily)
                views.get(i - 1).requestFocus();
            // Validates the remaining views too, so each shows its own state.
            for (; i < views.size(); i++) {
                views.get(i).validate(info);
            }

        }

        return b;
    }

    /**
     * Performs a validation of all fields that are sent
     *
     * @param views       List of components that are validated
     * @param necessarily Indicates that if a view recover the focus
     * @return True: if all data sent is valid. False otherwise
     */
    public static boolean check(List<PopupEditText> views, boolean necessarily) {
        int i;
        boolean b = true;

        // Stops at the first invalid view, leaving i one past it; an empty list returns true.
        for (i = 0; i < views.size() && b; i++)
            b = views.get(i).validate();

        if (!b) {
            if (necessarily)
                views.get(i - 1).requestFocus();
            for (; i < views.size(); i++) {
                views.get(i).validate();
            }
        }

        return b;
    }

    public static boolean isValidateFields(List<PopupEditText> views) {
        for (PopupEditText popupEditText : views) {
            // Views that are not focusable are skipped. This reads isValid() without calling
            // validate().
            if (popupEditText.isFocusable()) {
                if (!popupEditText.isValid()) {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Function that creates an array with all popupEditText inside the view received
     *
     * @param v
     * @return
     */
    public static List<PopupEditText> getAllPopupEditTextFromView(View v) {
        // Every TextView visited has its typeface replaced, mapped by style to the ApplicationBack
        // typefaces. Styles not listed, and a null typeface, get mTypefaceNormal.
        if (v instanceof TextView) {
            TextView textView = ((TextView) v);
            if (textView.getTypeface() != null) {
                if (textView.getTypeface().getStyle() == Typeface.BOLD)
                    textView.setTypeface(ApplicationBack.mTypefaceMedium);
                else if (textView.getTypeface().getStyle() == Typeface.ITALIC)
                    textView.setTypeface(ApplicationBack.mTypefaceLight);
                else if (textView.getTypeface().getStyle() == Typeface.BOLD_ITALIC)
                    textView.setTypeface(ApplicationBack.mTypefaceMediumItalic);
                else
                    textView.setTypeface(ApplicationBack.mTypefaceNormal);
            } else
                textView.setTypeface(ApplicationBack.mTypefaceNormal);

        }

        List<PopupEditText> viewArrayList;
        if (!(v instanceof ViewGroup)) {
            viewArrayList = new ArrayList<>();
            if (v instanceof PopupEditText) {
                viewArrayList.add((PopupEditText) v);
            }
        } else {
            List<PopupEditText> result = new ArrayList<>();
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                viewArrayList = new ArrayList<>();

                if (v instanceof PopupEditText) {
                    viewArrayList.add((PopupEditText) v);
                }

                // Depth-first, so results follow the order of the layout tree.
                viewArrayList.addAll(getAllPopupEditTextFromView(child));

                result.addAll(viewArrayList);
            }
            return result;
        }
        return viewArrayList;
    }
}
