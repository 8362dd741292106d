/*
 * Maps layout resource ids and root-view tags to the data-binding classes that bind those layouts,
 * and maps binding-variable ids back to their names. getDataBinder switches on the layout id,
 * reads the tag on the inflated root view and builds the binding class for the resource variant
 * named in that tag (default, land, sw600dp-land or sw720dp-land), passing it the binding
 * component and view. getLayoutId goes the other way, from a tag string to its layout id, with a
 * hash-code switch followed by an exact equals check. convertBrIdToString indexes a fixed table of
 * variable names. The class keeps no instance state; the only shared data is that static table.
 */
package android.databinding;

import android.view.View;

import com.nordenia.level.R;
import com.nordenia.level.databinding.PaymentBindingImpl;
import com.nordenia.level.databinding.PaymentBindingSw600dpLandImpl;
import com.nordenia.level.databinding.PaymentBindingSw720dpLandImpl;
import com.nordenia.stencil.lib.databinding.AutohipBindingImpl;
import com.nordenia.stencil.lib.databinding.AutohipBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.AutohipBindingSw720dpLandImpl;
import com.nordenia.stencil.lib.databinding.AutohipInfoBindingImpl;
import com.nordenia.stencil.lib.databinding.AutohipInfoBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.AutohipInfoBindingSw720dpLandImpl;
import com.nordenia.stencil.lib.databinding.AutoshipPaymentBindingImpl;
import com.nordenia.stencil.lib.databinding.AutoshipPaymentBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.AutoshipSummaryBindingImpl;
import com.nordenia.stencil.lib.databinding.AutoshipSummaryBindingLandImpl;
import com.nordenia.stencil.lib.databinding.AutoshipSummaryBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.AutoshipSummaryBindingSw720dpLandImpl;
import com.nordenia.stencil.lib.databinding.CheckoutInfoBindingImpl;
import com.nordenia.stencil.lib.databinding.CheckoutInfoBindingLandImpl;
import com.nordenia.stencil.lib.databinding.CheckoutPaymentBindingImpl;
import com.nordenia.stencil.lib.databinding.CheckoutPaymentBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.CheckoutSummaryBindingImpl;
import com.nordenia.stencil.lib.databinding.CheckoutSummaryBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.CheckoutSummaryBindingSw720dpLandImpl;
import com.nordenia.stencil.lib.databinding.MyOrderInfoBindingImpl;
import com.nordenia.stencil.lib.databinding.MyOrderInfoBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.MyOrderInfoBindingSw720dpLandImpl;
import com.nordenia.stencil.lib.databinding.MyOrdersSummaryBindingImpl;
import com.nordenia.stencil.lib.databinding.MyOrdersSummaryBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.MyOrdersSummaryBindingSw720dpLandImpl;
import com.nordenia.stencil.lib.databinding.ProductBindingImpl;
import com.nordenia.stencil.lib.databinding.ProductBindingSw600dpLandImpl;
import com.nordenia.stencil.lib.databinding.PromoItemBinding;
import com.nordenia.stencil.lib.databinding.TotalBindingImpl;
import com.nordenia.stencil.lib.databinding.TotalBindingSw600dpLandImpl;

/**
 * Package-private and stateless, so one instance can serve every lookup, and the three lookups can
 * be called in any order. Every tag string accepted by getDataBinder also appears in getLayoutId,
 * so a tag that getLayoutId resolves to a layout id will also be accepted by getDataBinder for
 * that id (the promo row layout needs no tag at all there). Any layout or qualifier variant added
 * to one method has to be added to the other, or one direction of the lookup will fail.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 19;

    /**
     * No fields to set up; the constructor exists only so callers can create an instance.
     */
    public DataBinderMapper() {
    }

    /**
     * Returns a new binding object for a view inflated from layoutId, or null when layoutId is not
     * one of the thirteen layouts listed. For all but one layout the view's tag decides which
     * class is built, because each qualifier directory compiles to its own binding class with its
     * own view references. For example, layoutId cashcarry__layout_check_out_summary with tag
     * "layout-sw720dp-land/cashcarry__layout_check_out_summary_0" gives a
     * CheckoutSummaryBindingSw720dpLandImpl.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Each case is its own block so it can declare its own local tag variable. Every case
        // either returns or throws, so none falls through to the next case or to the null at the
        // end.
        switch(layoutId) {
            case R.layout.cashcarry__layout_check_out_summary: {
                // The tag is read as an Object and compared with String.equals on the literal, so
                // a tag that is not a String simply matches no branch and reaches the
                // IllegalArgumentException below, not a ClassCastException.
                final Object tag = view.getTag();
                // A missing tag is reported with a plain RuntimeException, kept apart from the
                // IllegalArgumentException used for a tag that is present but wrong.
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                // The tag has the form "<resource directory>/<layout name>_0". The directory part
                // names the qualifier variant, and that is the only part that differs between the
                // branches of a case. Because every comparison is an exact match, at most one
                // branch can succeed, so the order of these checks does not change the result.
                if("layout-sw600dp-land/cashcarry__layout_check_out_summary_0".equals(tag)) {
                    return new CheckoutSummaryBindingSw600dpLandImpl(bindingComponent, view);
                }
                if("layout-sw720dp-land/cashcarry__layout_check_out_summary_0".equals(tag)) {
                    return new CheckoutSummaryBindingSw720dpLandImpl(bindingComponent, view);
                }
                if("layout/cashcarry__layout_check_out_summary_0".equals(tag)) {
                    return new CheckoutSummaryBindingImpl(bindingComponent, view);
                }
                // Reached when the tag is non-null but names no variant this layout has. The
                // message carries the tag that was received so the layout it came from can be
                // traced.
                throw new IllegalArgumentException("The tag for cashcarry__layout_check_out_summary is invalid. Received: " + tag);
            }
            // Three variants: default, sw600dp-land and sw720dp-land. A tag such as
            // "layout-land/layout_myorder_shippig_information_0" is not listed here, so it throws.
            case R.layout.layout_myorder_shippig_information: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout/layout_myorder_shippig_information_0".equals(tag)) {
                    return new MyOrderInfoBindingImpl(bindingComponent, view);
                }
                if("layout-sw600dp-land/layout_myorder_shippig_information_0".equals(tag)) {
                    return new MyOrderInfoBindingSw600dpLandImpl(bindingComponent, view);
                }
                if("layout-sw720dp-land/layout_myorder_shippig_information_0".equals(tag)) {
                    return new MyOrderInfoBindingSw720dpLandImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for layout_myorder_shippig_information is invalid. Received: " + tag);
            }
            // Same three variants as above, tested in a different order. As noted, the order has
            // no effect because each tag matches at most one literal.
            case R.layout.networkbuilder__fragment_autoship_order: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout/networkbuilder__fragment_autoship_order_0".equals(tag)) {
                    return new AutohipBindingImpl(bindingComponent, view);
                }
                if("layout-sw720dp-land/networkbuilder__fragment_autoship_order_0".equals(tag)) {
                    return new AutohipBindingSw720dpLandImpl(bindingComponent, view);
                }
                if("layout-sw600dp-land/networkbuilder__fragment_autoship_order_0".equals(tag)) {
                    return new AutohipBindingSw600dpLandImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for networkbuilder__fragment_autoship_order is invalid. Received: " + tag);
            }
            case R.layout.networkbuilder__fragment_autoship_shippig_information: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout-sw600dp-land/networkbuilder__fragment_autoship_shippig_information_0".equals(tag)) {
                    return new AutohipInfoBindingSw600dpLandImpl(bindingComponent, view);
                }
                if("layout-sw720dp-land/networkbuilder__fragment_autoship_shippig_information_0".equals(tag)) {
                    return new AutohipInfoBindingSw720dpLandImpl(bindingComponent, view);
                }
                if("layout/networkbuilder__fragment_autoship_shippig_information_0".equals(tag)) {
                    return new AutohipInfoBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for networkbuilder__fragment_autoship_shippig_information is invalid. Received: " + tag);
            }
            // The only layout with four variants, and one of two that has a plain "layout-land"
            // version beside the width-qualified ones. Each of the four maps to its own class.
            case R.layout.networkbuilder__fragment_autoship_summary: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout/networkbuilder__fragment_autoship_summary_0".equals(tag)) {
                    return new AutoshipSummaryBindingImpl(bindingComponent, view);
                }
                if("layout-land/networkbuilder__fragment_autoship_summary_0".equals(tag)) {
                    return new AutoshipSummaryBindingLandImpl(bindingComponent, view);
                }
                if("layout-sw720dp-land/networkbuilder__fragment_autoship_summary_0".equals(tag)) {
                    return new AutoshipSummaryBindingSw720dpLandImpl(bindingComponent, view);
                }
                if("layout-sw600dp-land/networkbuilder__fragment_autoship_summary_0".equals(tag)) {
                    return new AutoshipSummaryBindingSw600dpLandImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for networkbuilder__fragment_autoship_summary is invalid. Received: " + tag);
            }
            // Only the default and sw600dp-land variants exist, so an sw720dp-land tag for this
            // layout ends in the exception.
            case R.layout.networkbuilder__fragment_myorder_products: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout/networkbuilder__fragment_myorder_products_0".equals(tag)) {
                    return new ProductBindingImpl(bindingComponent, view);
                }
                if("layout-sw600dp-land/networkbuilder__fragment_myorder_products_0".equals(tag)) {
                    return new ProductBindingSw600dpLandImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for networkbuilder__fragment_myorder_products is invalid. Received: " + tag);
            }
            case R.layout.networkbuilder__fragment_myorder_summary: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout-sw600dp-land/networkbuilder__fragment_myorder_summary_0".equals(tag)) {
                    return new MyOrdersSummaryBindingSw600dpLandImpl(bindingComponent, view);
                }
                if("layout-sw720dp-land/networkbuilder__fragment_myorder_summary_0".equals(tag)) {
                    return new MyOrdersSummaryBindingSw720dpLandImpl(bindingComponent, view);
                }
                if("layout/networkbuilder__fragment_myorder_summary_0".equals(tag)) {
                    return new MyOrdersSummaryBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for networkbuilder__fragment_myorder_summary is invalid. Received: " + tag);
            }
            // The one case that never reads the tag. It hands off to PromoItemBinding.bind, which
            // chooses the binding itself, so a view with a null tag does not throw here as it
            // would in the other cases.
            case R.layout.networkbuilder__promo_row:
                return PromoItemBinding.bind(view, bindingComponent);
            // Default and plain land variants only. There is no smallest-width variant for this
            // layout.
            case R.layout.partyplanning__fragment_check_out_cart_info: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout/partyplanning__fragment_check_out_cart_info_0".equals(tag)) {
                    return new CheckoutInfoBindingImpl(bindingComponent, view);
                }
                if("layout-land/partyplanning__fragment_check_out_cart_info_0".equals(tag)) {
                    return new CheckoutInfoBindingLandImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for partyplanning__fragment_check_out_cart_info is invalid. Received: " + tag);
            }
            // Two variants, default and sw600dp-land, each with its own class.
            case R.layout.stencil__fragment_autoship_payment: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout/stencil__fragment_autoship_payment_0".equals(tag)) {
                    return new AutoshipPaymentBindingImpl(bindingComponent, view);
                }
                if("layout-sw600dp-land/stencil__fragment_autoship_payment_0".equals(tag)) {
                    return new AutoshipPaymentBindingSw600dpLandImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for stencil__fragment_autoship_payment is invalid. Received: " + tag);
            }
            case R.layout.stencil__fragment_checkout_payment: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout-sw600dp-land/stencil__fragment_checkout_payment_0".equals(tag)) {
                    return new CheckoutPaymentBindingSw600dpLandImpl(bindingComponent, view);
                }
                if("layout/stencil__fragment_checkout_payment_0".equals(tag)) {
                    return new CheckoutPaymentBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for stencil__fragment_checkout_payment is invalid. Received: " + tag);
            }
            // Three variants. The default one maps to PaymentBindingImpl, a class that comes from
            // a different package than the other bindings imported above.
            case R.layout.stencil__fragment_checkout_payment_totals: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout-sw720dp-land/stencil__fragment_checkout_payment_totals_0".equals(tag)) {
                    return new PaymentBindingSw720dpLandImpl(bindingComponent, view);
                }
                if("layout-sw600dp-land/stencil__fragment_checkout_payment_totals_0".equals(tag)) {
                    return new PaymentBindingSw600dpLandImpl(bindingComponent, view);
                }
                if("layout/stencil__fragment_checkout_payment_totals_0".equals(tag)) {
                    return new PaymentBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for stencil__fragment_checkout_payment_totals is invalid. Received: " + tag);
            }
            // Two variants, default and sw600dp-land.
            case R.layout.view_totals: {
                final Object tag = view.getTag();
                if(tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if("layout/view_totals_0".equals(tag)) {
                    return new TotalBindingImpl(bindingComponent, view);
                }
                if("layout-sw600dp-land/view_totals_0".equals(tag)) {
                    return new TotalBindingSw600dpLandImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for view_totals is invalid. Received: " + tag);
            }
        }
        // Reached only when layoutId matched no case. Callers get null rather than an exception
        // and must check for it.
        return null;
    }

    /**
     * Overload for a layout bound from several root views. It returns null for every input,
     * whatever views or layoutId are given.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Reverse lookup from a tag string to its layout resource id. Returns 0 when the tag is null
     * or matches none of the 33 known tags. Several tags lead to the same id, one for each
     * qualifier variant: for example, "layout-land/networkbuilder__fragment_autoship_summary_0"
     * and "layout/networkbuilder__fragment_autoship_summary_0" both give
     * R.layout.networkbuilder__fragment_autoship_summary.
     */
    int getLayoutId(String tag) {
        // Checked first because calling hashCode on a null tag would throw a NullPointerException.
        if (tag == null) {
            return 0;
        }
        // Switching on the hash code narrows the search to at most one candidate string with a
        // single integer switch, instead of comparing the tag with all 33 strings one by one.
        final int code = tag.hashCode();
        switch(code) {
            // Every case has the same shape: a hash code followed by the one tag string expected
            // to produce it. The equals check is still needed because different strings can share
            // a hash code, and a colliding string must not be taken for a known tag.
            case -1914577187: {
                if(tag.equals("layout/networkbuilder__fragment_myorder_summary_0")) {
                    return R.layout.networkbuilder__fragment_myorder_summary;
                }
                // When the hash matches but the string does not, the break leaves the switch and
                // the method falls through to return 0. It does not go on to try other cases.
                break;
            }
            case -1806379747: {
                if(tag.equals("layout/cashcarry__layout_check_out_summary_0")) {
                    return R.layout.cashcarry__layout_check_out_summary;
                }
                break;
            }
            case -1729353427: {
                if(tag.equals("layout-sw600dp-land/stencil__fragment_checkout_payment_totals_0")) {
                    return R.layout.stencil__fragment_checkout_payment_totals;
                }
                break;
            }
            case -1712814552: {
                if(tag.equals("layout-sw600dp-land/stencil__fragment_autoship_payment_0")) {
                    return R.layout.stencil__fragment_autoship_payment;
                }
                break;
            }
            case -1579914363: {
                if(tag.equals("layout/partyplanning__fragment_check_out_cart_info_0")) {
                    return R.layout.partyplanning__fragment_check_out_cart_info;
                }
                break;
            }
            case -1448724529: {
                if(tag.equals("layout/networkbuilder__fragment_myorder_products_0")) {
                    return R.layout.networkbuilder__fragment_myorder_products;
                }
                break;
            }
            // Maps the promo row tag to its layout id, although getDataBinder never compares that
            // tag for this layout.
            case -1049382391: {
                if(tag.equals("layout/networkbuilder__promo_row_0")) {
                    return R.layout.networkbuilder__promo_row;
                }
                break;
            }
            case -1021020861: {
                if(tag.equals("layout-sw600dp-land/stencil__fragment_checkout_payment_0")) {
                    return R.layout.stencil__fragment_checkout_payment;
                }
                break;
            }
            case -944794437: {
                if(tag.equals("layout-sw600dp-land/networkbuilder__fragment_autoship_order_0")) {
                    return R.layout.networkbuilder__fragment_autoship_order;
                }
                break;
            }
            case -924354688: {
                if(tag.equals("layout/networkbuilder__fragment_autoship_summary_0")) {
                    return R.layout.networkbuilder__fragment_autoship_summary;
                }
                break;
            }
            case -847443250: {
                if(tag.equals("layout-sw720dp-land/stencil__fragment_checkout_payment_totals_0")) {
                    return R.layout.stencil__fragment_checkout_payment_totals;
                }
                break;
            }
            case -544309413: {
                if(tag.equals("layout/stencil__fragment_autoship_payment_0")) {
                    return R.layout.stencil__fragment_autoship_payment;
                }
                break;
            }
            case -512755569: {
                if(tag.equals("layout-sw720dp-land/layout_myorder_shippig_information_0")) {
                    return R.layout.layout_myorder_shippig_information;
                }
                break;
            }
            // Like the land variant of the autoship summary layout, this plain land tag resolves
            // to the same id as its default tag.
            case -475329527: {
                if(tag.equals("layout-land/partyplanning__fragment_check_out_cart_info_0")) {
                    return R.layout.partyplanning__fragment_check_out_cart_info;
                }
                break;
            }
            case -328572830: {
                if(tag.equals("layout-sw600dp-land/networkbuilder__fragment_myorder_products_0")) {
                    return R.layout.networkbuilder__fragment_myorder_products;
                }
                break;
            }
            case -117000432: {
                if(tag.equals("layout-sw600dp-land/layout_myorder_shippig_information_0")) {
                    return R.layout.layout_myorder_shippig_information;
                }
                break;
            }
            case 110901205: {
                if(tag.equals("layout/view_totals_0")) {
                    return R.layout.view_totals;
                }
                break;
            }
            case 147484278: {
                if(tag.equals("layout/stencil__fragment_checkout_payment_0")) {
                    return R.layout.stencil__fragment_checkout_payment;
                }
                break;
            }
            case 170639980: {
                if(tag.equals("layout-sw600dp-land/networkbuilder__fragment_autoship_shippig_information_0")) {
                    return R.layout.networkbuilder__fragment_autoship_shippig_information;
                }
                break;
            }
            case 195797011: {
                if(tag.equals("layout-sw600dp-land/networkbuilder__fragment_autoship_summary_0")) {
                    return R.layout.networkbuilder__fragment_autoship_summary;
                }
                break;
            }
            case 265960077: {
                if(tag.equals("layout-sw720dp-land/networkbuilder__fragment_autoship_shippig_information_0")) {
                    return R.layout.networkbuilder__fragment_autoship_shippig_information;
                }
                break;
            }
            case 542413736: {
                if(tag.equals("layout-sw600dp-land/view_totals_0")) {
                    return R.layout.view_totals;
                }
                break;
            }
            case 624666608: {
                if(tag.equals("layout-sw600dp-land/cashcarry__layout_check_out_summary_0")) {
                    return R.layout.cashcarry__layout_check_out_summary;
                }
                break;
            }
            case 708077828: {
                if(tag.equals("layout-land/networkbuilder__fragment_autoship_summary_0")) {
                    return R.layout.networkbuilder__fragment_autoship_summary;
                }
                break;
            }
            case 1051504707: {
                if(tag.equals("layout/layout_myorder_shippig_information_0")) {
                    return R.layout.layout_myorder_shippig_information;
                }
                break;
            }
            case 1077707188: {
                if(tag.equals("layout-sw720dp-land/networkbuilder__fragment_autoship_summary_0")) {
                    return R.layout.networkbuilder__fragment_autoship_summary;
                }
                break;
            }
            case 1198046761: {
                if(tag.equals("layout-sw720dp-land/networkbuilder__fragment_myorder_summary_0")) {
                    return R.layout.networkbuilder__fragment_myorder_summary;
                }
                break;
            }
            case 1241159249: {
                if(tag.equals("layout-sw720dp-land/cashcarry__layout_check_out_summary_0")) {
                    return R.layout.cashcarry__layout_check_out_summary;
                }
                break;
            }
            case 1445462170: {
                if(tag.equals("layout/stencil__fragment_checkout_payment_totals_0")) {
                    return R.layout.stencil__fragment_checkout_payment_totals;
                }
                break;
            }
            case 1585240042: {
                if(tag.equals("layout-sw600dp-land/networkbuilder__fragment_myorder_summary_0")) {
                    return R.layout.networkbuilder__fragment_myorder_summary;
                }
                break;
            }
            case 1596382809: {
                if(tag.equals("layout/networkbuilder__fragment_autoship_shippig_information_0")) {
                    return R.layout.networkbuilder__fragment_autoship_shippig_information;
                }
                break;
            }
            case 2090756764: {
                if(tag.equals("layout-sw720dp-land/networkbuilder__fragment_autoship_order_0")) {
                    return R.layout.networkbuilder__fragment_autoship_order;
                }
                break;
            }
            case 2128896872: {
                if(tag.equals("layout/networkbuilder__fragment_autoship_order_0")) {
                    return R.layout.networkbuilder__fragment_autoship_order;
                }
                break;
            }
        }
        // Shared "not found" result for hash misses and hash collisions. Callers have to treat 0
        // as no match, not as a layout id.
        return 0;
    }

    /**
     * Converts a binding-variable id into its name by using the id as an index into
     * InnerBrLookup.sKeys. With the 32 names listed, id 0 gives "_all", id 31 gives
     * "showAutoshipSection", and id 32 or any negative id gives null.
     */
    String convertBrIdToString(int id) {
        // The range check keeps out-of-range ids from causing an ArrayIndexOutOfBoundsException,
        // so callers get null instead. Both ends are checked because the id is a signed int.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        // No copy or lookup structure is involved; the id is the array position itself. Inserting
        // a name in the middle of the table shifts every later id by one.
        return InnerBrLookup.sKeys[id];
    }

    /**
     * Nested holder for the name table, so the table is created only when the lookup class is
     * first used rather than when the mapper itself is loaded.
     */
    private static class InnerBrLookup {
        /**
         * Position in this array is the binding-variable id that convertBrIdToString takes, so
         * entries must stay in step with the id constants they stand for. Names differ in case
         * only in the sense shown here (for example "ShipCost" and "ShippingCost" are separate
         * entries at 17 and 19), and String.equals comparisons against them are case-sensitive.
         */
        static String[] sKeys = new String[]{
            "_all"
            ,"Adjustment"
            ,"AppliedCredits"
            ,"ApplyCredits"
            ,"AutoshipAppliedCredits"
            ,"AutoshipApplyCredits"
            ,"AutoshipAvailableCredits"
            ,"AutoshipDonations"
            ,"AutoshipShipCost"
            ,"AutoshipShippingCost"
            ,"AutoshipSubtotalAmount"
            ,"AutoshipTaxAmount"
            ,"AutoshipTotalAmount"
            ,"AutoshipTotalPV"
            ,"AvailableCredits"
            ,"Discount"
            ,"Donations"
            ,"ShipCost"
            ,"ShipTaxPercent"
            ,"ShippingCost"
            ,"ShippingTax"
            ,"SubtotalAmount"
            ,"TaxAmount"
            ,"TaxPercent"
            ,"TotalAmount"
            ,"TotalPV"
            ,"TotalUV"
            ,"codePromotion"
            ,"orderTotal"
            ,"promotion"
            ,"showAppliedCredits"
            ,"showAutoshipSection"
        };
    }
}
