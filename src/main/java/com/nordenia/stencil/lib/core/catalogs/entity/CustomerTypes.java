/*
 * Assigns each buyer-type name a number in the order it is first seen, and persists the whole
 * table as text through Utils. Lookups by name parse that text back to find the number, then map
 * it to a drawable resource. The two static Hashtables hold this state for the whole process and
 * are shared by every caller. The fill methods split pipe-separated discriminator strings and
 * build one view or radio button for each type name longer than one character.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.catalogs.widget.BuyerTypeView;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

public class CustomerTypes {

    /**
     * Type name to id, starting at 1 and growing by one per new name.
     */
    private static final Hashtable<String, Integer> CUSTOMER_TYPES = new Hashtable<String, Integer>();
    /**
     * Id to the first character of the type name, kept in step with CUSTOMER_TYPES.
     */
    private static final Hashtable<Integer,String> CUSTOMER_CHARS = new Hashtable<Integer,String>();

    /**
     * Private so the class is used only through its static methods.
     */
    private CustomerTypes() {}

    /**
     * Skips names already stored and names of length 0 or 1, so a one-character type never gets an
     * id and its lookups fall back to the default drawable. Hashtable.containsKey throws on null,
     * so buyerType must be non-null.
     */
    private static void addCustomerType(Context context, final String buyerType) {
        if (!CUSTOMER_TYPES.containsKey(buyerType) &&  buyerType.length() > 1 ) {
            // Ids are only added and never removed, so size + 1 is always unused; with two types
            // stored, a third gets 3.
            final Integer currentId = CUSTOMER_TYPES.size() + 1;

            CUSTOMER_TYPES.put(buyerType, currentId);
            CUSTOMER_CHARS.put(currentId, buyerType.substring(0, 1));
            // Stores the table in Hashtable.toString form, such as "{Retail=1, Bulk=2}", which the
            // lookup methods below parse back.
            Utils.setCustomerTypes(context, CUSTOMER_TYPES.toString());
        }
    }

    /**
     * Ids 1 through 10 each get their own drawable. Any other value, including the -1 returned for
     * an unknown type, uses the type_0 drawable.
     */
    public static int getResourceIdForCustomerType(final int id) {
        int resourceId;

        switch (id) {
            case 1:
                resourceId = R.drawable.check_product_client_type_1;
                break;
            case 2:
                resourceId = R.drawable.check_product_client_type_2;
                break;
            case 3:
                resourceId = R.drawable.check_product_client_type_3;
                break;
            case 4:
                resourceId = R.drawable.check_product_client_type_4;
                break;
            case 5:
                resourceId = R.drawable.check_product_client_type_5;
                break;
            case 6:
                resourceId = R.drawable.check_product_client_type_6;
                break;
            case 7:
                resourceId = R.drawable.check_product_client_type_7;
                break;
            case 8:
                resourceId = R.drawable.check_product_client_type_8;
                break;
            case 9:
                resourceId = R.drawable.check_product_client_type_9;
                break;

            case 10:
                resourceId = R.drawable.check_product_client_type_10;
                break;
            default:
                resourceId = R.drawable.check_product_client_type_0;
                break;
        }

        return resourceId;
    }


    /**
     * Covers ids 0 through 9 and returns null for any other id, so callers must cope with a
     * missing drawable.
     */
    public static Drawable getDrawableIdForCustomerType(final Context context, final int id) {
    	Drawable dr ;
        switch (id) {
    	case 0:
    		dr = context.getResources().getDrawable(R.drawable.check_product_client_0); 
    		break;
        case 1:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_1);
            break;
        case 2:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_1);
            break;
        case 3:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_2);
            break;
        case 4:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_3);
            break;
        case 5:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_4);
            break;
        case 6:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_5);
            break;
        case 7:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_6);
            break;
        case 8:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_7);
            break;
        case 9:
            dr = context.getResources().getDrawable(R.drawable.check_product_client_9);
            break;
        default:
        	dr = null ;
            break;
        }


        return dr;
    }


    /**
     * Never returns null: unknown ids, including -1, fall back to the type_0 selector.
     */
    public static Drawable getDrawableForCustomerType(final Context context, final int id) {

        Drawable drawable;

        switch (id) {
            case 0:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_0);
                break;
            case 1:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_1);
                break;
            case 2:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_2);
                break;
            case 3:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_3);
                break;
            case 4:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_4);
                break;
            case 5:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_5);
                break;
            case 6:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_6);
                break;
            case 7:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_7);
                break;
            case 8:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_8);
                break;
            case 9:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_9);
                break;
            default:
                drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_0);
                break;
        }

        return drawable;

    }


    /**
     * Registers the type first, so a new name longer than one character is found by the parse
     * below.
     */
    public static int getResourceIdForCustomerType(final Context context, final String buyerType) {
        addCustomerType(context, buyerType);

        // Rebuilds the map from stored text. "{Retail=1, Bulk=2}" becomes "Retail=1, Bulk=2",
        // splits into "Retail=1" and " Bulk=2", and the key is trimmed so "Bulk" matches with id
        // 2. Names containing ',', '=' or braces would not survive this parse.
        final String customerTypes = Utils.getCustomerTypes(context)
                .replace("{", "")
                .replace("}", "");

        final String[] typeList = customerTypes.split(",");
        int id = -1;

        for (int index = 0; index < typeList.length; index++) {
            final String[] values = typeList[index].split("=");
                final String type = values[0].trim();
                if (type.equals(buyerType)) {
                    id = Integer.parseInt(values[1]);
                    break;
                }
        }

        return getResourceIdForCustomerType(id);
    }

    /**
     * Same registration and parse as the int overload, but resolves the id to a selector drawable.
     */
    public static Drawable getDrawableForCustomerType(final Context context, final String buyerType) {
        addCustomerType(context, buyerType);

        final String customerTypes = Utils.getCustomerTypes(context)
                .replace("{", "")
                .replace("}", "");

        final String[] typeList = customerTypes.split(",");

        int id = -1;

        for (int index = 0; index < typeList.length; index++) {
            final String[] values = typeList[index].split("=");

            final String type = values[0].trim();

            if (type.equals(buyerType)) {
                id = Integer.parseInt(values[1]);
                break;
            }
        }

        return getDrawableForCustomerType(context, id);
    }
    
    /**
     * The layout is cleared and made visible even when discriminators is null, which leaves it
     * shown but empty.
     */
    public static void fillBuyerTypeLinearlayout(LinearLayout layout, String discriminators) {
        layout.removeAllViews();

        layout.setVisibility(View.VISIBLE);
        if (discriminators == null) {
            return;
        }

        // "[|]" is a character class matching a literal pipe; a bare "|" in a regex would be an
        // empty alternation.
        final String[] list = discriminators.split("[|]");
        for (final String buyerType : list) {
            // Uses the same length rule as addCustomerType, so one-character entries get no view.
            if (buyerType.length() > 1) {
                final BuyerTypeView buyerTypeView = new BuyerTypeView(layout.getContext());
                buyerTypeView.setBuyerType(buyerType);
                layout.addView(buyerTypeView);
            }
        }

    }
    
	/**
	 * Rebuilds the radio group from the pipe-separated list, one button per type name longer than
	 * one character.
	 */
	public static void fillBuyerTypeLinearlayout( final Context context,final RadioGroup radio_types, String discriminators) {
        radio_types.removeAllViews();

       
        if (discriminators == null) {
            return;
        }
        final String[] list = discriminators.split("[|]");
        // Counts only accepted entries, so each button's id is its 1-based position among kept
        // types. The same number picks its check drawable, not the id stored in CUSTOMER_TYPES.
        int i=1;
        // One LayoutParams instance with 10-pixel left, top and bottom margins is shared by every
        // button.
        RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params_rb.setMargins(10, 10, 0, 10);

        for (final String buyerType : list) {
            if (buyerType.length() > 1) {
                RadioButton rb = new RadioButton(radio_types.getContext());
                // Tests the length of the list before filtering, so a single entry is preselected
                // only when the input holds exactly one item.
                if(list.length==1){
                	rb.setChecked(true);

                }
                rb.setId(i);
                rb.setButtonDrawable(getDrawableIdForCustomerType(context,i));
                rb.setText(context.getResources().getString(R.string.stencil__catalog_buyer_type, buyerType));
                rb.setTag(buyerType);
                XmlResourceParser xpp = null;
				// The colour selector XML is parsed again for each button and the parser is closed
				// in finally. A parse error is printed and leaves the button's default text
				// colour.
				try {
					xpp = context.getResources().getXml(R.color.radio_button_textcolor_selector);
					ColorStateList csl = ColorStateList.createFromXml(context.getResources(), xpp); 
					 rb.setTextColor(csl);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (xpp != null) {
						xpp.close();
					}
				}
               
                // The dimension is cast to int, so any fraction of a pixel is dropped.
                int paddin_radio_button= (int)context.getResources().getDimension(R.dimen.stencil__paddin_radio_button);
                rb.setPadding(paddin_radio_button, 0, 0, 0);
                radio_types.addView(rb, params_rb);
                i+=1;

            }
        }
        

	}
}
