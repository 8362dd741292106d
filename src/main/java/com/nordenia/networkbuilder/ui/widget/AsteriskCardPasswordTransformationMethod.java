/*
 * Masks a card number for display so that each character reads 'X' unless the first digit names a
 * card type whose last digits may show. getTransformation wraps the source in a
 * PasswordCharSequence without copying it, and charAt decides the masking for each index at read
 * time, so it follows the text as it changes.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AsteriskCardPasswordTransformationMethod extends PasswordTransformationMethod {
	
	private static final int PREFIX_AMEX = 3;
	private static final int PREFIX_VISA = 4;
	private static final int PREFIX_MASTER = 5;
	private static final int PREFIX_DESCOVER = 6;
	
	/**
	 * When true, every character is masked whatever the prefix is.
	 */
	private boolean maskAll = false;
	
	public AsteriskCardPasswordTransformationMethod(){	}
	
	public AsteriskCardPasswordTransformationMethod(boolean maskAll){
		this.maskAll = maskAll;
	}
	
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return  new PasswordCharSequence(source, maskAll);
    }

    private class PasswordCharSequence implements CharSequence {
        private CharSequence mSource;
        private boolean maskAll = false;
        
        public PasswordCharSequence(CharSequence source, boolean maskAll) {
            mSource = source;
            this.maskAll = maskAll;
        }

        public char charAt(int index) {        	
        	char character = 'X';
        	try{
	        	if(!maskAll){
		        	// The first character picks the rule; a non-digit there throws
		        	// NumberFormatException, and the whole number stays masked.
		        	int prefix = Integer.parseInt(String.valueOf( mSource.charAt(0) ));
		        	switch (prefix) {
					// Prefixes 4, 5 and 6 reveal index 12 onward, so in a 16-digit number indexes
					// 0 to 11 read 'X' and the last four show.
					case PREFIX_VISA:						
					case PREFIX_MASTER:						
					case PREFIX_DESCOVER:
						//mask numbers except the last four
						if(index >= 12){
				            character = mSource.charAt(index);
				        }							
						break;
					// Prefix 3 reveals index 11 onward, which is the last four digits of a
					// 15-digit number.
					case PREFIX_AMEX:
						//mask numbers except the last four
						if(index >= 11){
				            character = mSource.charAt(index);
				        }							
						break;
					// Any other leading digit leaves every character masked.
					default:
						break;
				}
	        	}
        	}catch (NumberFormatException e) {
				//can't identify any prefix
        		character = 'X';
			}        	
        	        
            return character;
        }

        public int length() {
            return mSource.length() ;
        }

        public CharSequence subSequence(int start, int end) {
            return mSource.subSequence(start, end);
        }
    }

}
