/*
 * Holds one promotion code as a bindable field for data binding.
 */
package com.nordenia.promotion.entity;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

public class Promotion extends BaseObservable{
    @Bindable
    public String codePromotion;
}
