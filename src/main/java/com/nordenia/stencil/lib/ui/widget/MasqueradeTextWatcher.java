/*
 * Formats the text of a PopupEditText against a character mask, where '#' is a slot for a typed
 * character and any other character is a literal inserted automatically. onKey flags a delete key
 * press, so the next afterTextChanged removes a trailing literal instead of inserting one.
 * updateText detaches the watcher while it rewrites the text, so its own setText does not re-enter
 * afterTextChanged, and it moves the cursor to the end. The default mask is four slots, a hyphen
 * and six slots.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

public class MasqueradeTextWatcher implements
        View.OnKeyListener, TextWatcher {

    private PopupEditText phonePopupEditText;
    /**
     * Length 11, with the only literal at index 4.
     */
    private char[] mask = new char[]{'#', '#', '#', '#', '-', '#', '#', '#', '#', '#', '#'};
    private boolean isDelete;

    public MasqueradeTextWatcher(PopupEditText phone) {
        phonePopupEditText = phone;
        phonePopupEditText.setOnKeyListener(this);
        phonePopupEditText.addTextChangedListener(this);
    }

    public void setMask(String mask) {
        this.mask = mask.toCharArray();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            isDelete = true;
        }
        // Returning false lets the view still handle the key normally.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String val = s.toString();
        if (isDelete) {
            isDelete = false;
            // Position of the first literal at or after the last character; -1 for empty text is
            // clamped to 0 by findNextIndex.
            int markIndex = findNextIndex(val.length() - 1);
            if (mask[0] != '#' && val.length() <= 1) {
                // por si se tiene un mark al inicio
                updateText("");
            } else if (markIndex == val.length()) {
                // encontramos el mark y le quitamos ese mark
                val = val.substring(0, markIndex - 1);
                // For example, deleting the hyphen of "1234-" leaves "1234", whose length equals
                // markIndex 4, so the text becomes "123": the digit before the hyphen goes too.
                updateText(val);
            }
        } else {
            int markIndex;
            String head = "", tail = "";
            // Text as long as the mask, or longer, is left unchanged.
            if (val != null && val.length() < mask.length) {
                // For example, typing "1234" gives markIndex 4 and a head of "1234", which fills
                // every slot before the hyphen, so the text becomes "1234-".
                markIndex = findNextIndex(val.length());
                if (val.length() >= markIndex) {
                    head = val.substring(0, markIndex);
                } else if (val.length() < markIndex) {
                    head = val.substring(0, val.length());
                }
                if (val.length() >= markIndex + 1) {
                    tail = val.substring(markIndex, val.length());
                }
                StringBuffer stringBuffer = new StringBuffer();
                if (head != null && head.length() > 0) {
                    // For a mask with a leading literal such as "(###)", typing "5" as the first
                    // character produces "(5".
                    if (mask[0] != '#' && val.length() == 1)
                        stringBuffer.append(mask[0]);
                    stringBuffer.append(head);
                    if (head.length() == markIndex) {
                        stringBuffer.append(mask[markIndex]);
                    }
                }
                if (tail != null && tail.length() > 0) {
                    stringBuffer.append(tail);
                }

                updateText(stringBuffer.toString());
            }
        }
    }

    /**
     * Actualiza el texto en el EditText
     *
     * @param s texto nuevo
     */
    private void updateText(String s) {
        // Detaching first keeps setText from triggering this watcher again.
        phonePopupEditText.removeTextChangedListener(this);
        phonePopupEditText.setText(s);
        phonePopupEditText.setSelection(phonePopupEditText.getText()
                .toString().length());
        phonePopupEditText.addTextChangedListener(this);
    }

    /**
     * Devuelve el index en el que se encuentra la siguiente mascara
     *
     * @param currentPosition posicion desde la que se busca
     * @return index del siguiente caracter que no es '#', o la longitud de la mascara
     */
    private int findNextIndex(int currentPosition) {
        int i = currentPosition;
        if (i < 0)
            i = 0;
        // Returns mask.length when no literal remains at or after the position.
        while (i < mask.length && mask[i] == '#') {
            i++;
        }
        return i;
    }

}
