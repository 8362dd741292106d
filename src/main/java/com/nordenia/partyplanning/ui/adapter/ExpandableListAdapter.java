/*
 * Shows a list of party carts as expandable groups, each with the cart's items as child rows. The
 * cart list is passed in at construction and replaced through refreshCarts, and groups and
 * children are addressed by their positions in it. The group header's styling, text and action
 * buttons depend on the bit flags in the cart's syncronized field. Its taps either open other
 * screens directly or go to the OnCheckoutListener set through setListener. Child rows are either
 * column-title header rows or CartItem rows with price, quantity and line total.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.ui.ExpandableSingleOrdersFragment;
import com.nordenia.partyplanning.ui.PartyCartsExpandableFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.catalogs.widget.BuyerTypeView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {


    /**
     * Optional; the checkout, offline and track taps check it for null and do nothing when it is
     * unset.
     */
    private OnCheckoutListener listener;
    private List<Cart> carts;
    private BaseFragmentActivity context;
    private final LayoutInflater infalInflater;
    /**
     * Read once from a boolean resource in the constructor, so it cannot change while the adapter
     * lives.
     */
    private boolean showTrackOrder;

    public ExpandableListAdapter(BaseFragmentActivity context, List<Cart> carts) {
        this.context = context;
        this.carts = carts;
        // The inflater from the activity's system service is used for group headers, while child
        // rows use the activity's own getLayoutInflater().
        infalInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showTrackOrder = context.getResources().getBoolean(R.bool.STENCIL_SHOW_TRACK_ORDER);
    }

    /**
     * Swaps the whole list reference rather than copying it, then asks the list view to rebuild
     * every group and child from the new data.
     */
    public void refreshCarts(List<Cart> carts) {
        this.carts = carts;
        notifyDataSetChanged();
    }

    public void setListener(OnCheckoutListener listener) {
        this.listener = listener;
    }


    @Override
    public int getGroupCount() {
        return carts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The items list can hold table header objects as well as CartItem entries, so this count
        // includes any header rows.
        return carts.get(groupPosition).items.size();


    }

    @Override
    public Object getGroup(int groupPosition) {
        return carts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return carts.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they change when carts are added or removed, which is why
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        // get the parent title name
        // and set the text view

        final Cart cart = (Cart) getGroup(groupPosition);

        // Recycled header views keep the colours, visibility and listeners of whichever cart they
        // showed before, so every branch below sets them again instead of relying on layout
        // defaults.
        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.party_cart_expandable_header, null);
        }
        ValidatorUtils.getAllPopupEditTextFromView(convertView);

        TextView name = (TextView) convertView.findViewById(R.id.party_cart_expandable_name);
        final TextView pendingPaymentText = (TextView) convertView.findViewById(R.id.party_cart_expandable_pending_payment);
        final TextView orderViewText = (TextView) convertView.findViewById(R.id.party_cart_expandable_order_view);

        final ImageView sendListImage = (ImageView) convertView.findViewById(R.id.party_cart_expandable_sendlist);
        final ImageView updateImage = (ImageView) convertView.findViewById(R.id.party_cart_expandable_order_update);
        final ImageView creditImage = (ImageView) convertView.findViewById(R.id.party_cart_expandable_order_credit);
        final TextView checkoutText = (TextView) convertView.findViewById(R.id.party_cart_expandable_checkout);
        final TextView trackText = (TextView) convertView.findViewById(R.id.party_cart_expandable_track);
        BuyerTypeView type = (BuyerTypeView) convertView.findViewById(R.id.stencil__view_listorder_type);

        ImageView expandImage = (ImageView) convertView.findViewById(R.id.party_cart_expandable_expand);
        // Both branches set the arrow, background and title colour, so a recycled header never
        // keeps the expanded look of another group.
        if (isExpanded) {
            expandImage.setImageResource(R.drawable.ic_sort_arrow_up_on);
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__greydark));
            name.setTextColor(convertView.getResources().getColor(R.color.stencil__blue));
        } else {
            expandImage.setImageResource(R.drawable.ic_arrow_down);
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__greyversion));
            name.setTextColor(convertView.getResources().getColor(R.color.stencil__white));
        }
        trackText.setTextColor(convertView.getResources().getColor(R.color.stencil__blue));
        // The listener captures isExpanded from this bind; it stays correct because the list view
        // calls getGroupView again after each expand or collapse, which installs a new listener.
        expandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    ((ExpandableListView) parent).collapseGroup(groupPosition);
                } else {
                    ((ExpandableListView) parent).expandGroup(groupPosition,true);
                }

            }
        });


        /** It will show the host type **/
        if (cart.buyerType.equals("Host")) {
            type.setBuyerType("Host");
            type.setVisibility(View.VISIBLE);
        } else {
            type.setVisibility(View.GONE);
        }

        // Splits the total into two parts that fill the format string's placeholders after the
        // currency symbol. The second part is the one that gets the trailing marker below.
        String[] numberParts = NumberUtils.getDecimalNumberParts(cart.total);
        String numberFloat = numberParts[0];
        String numberDecimal = numberParts[1];

        // Bit value 1 of the flags marks the cart variant that gets an asterisk after the decimal
        // part and, further down, the order-view buttons instead of update and checkout.
        if ((cart.syncronized & 1) > 0) {
            name.setText(Html.fromHtml(context.getResources().getString(R.string.sup_number_total_family, cart.name,
                    context.getString(R.string.stencil__currency_symbol),
                    numberFloat,
                    numberDecimal + "*")));

        } else {
            name.setText(Html.fromHtml(context.getResources().getString(R.string.sup_number_total_family, cart.name,
                    context.getString(R.string.stencil__currency_symbol),
                    numberFloat,
                    numberDecimal)));
        }

        //check now if it's releasable credit, or not, otherwise, doesn't show the info.
        if ((cart.syncronized & 0xa) > 0) {

            // The mask 0xa is true when bit value 2 or 8 is set. Example: credit "50" with
            // pendingPayment 20 gives 30, which is shown; an empty credit counts as 0, so 0 - 20
            // is negative and the text is hidden.
            double fullAmount = cart.credit.length() > 0 ? Double.parseDouble(cart.credit) : 0;
            double totalPending = fullAmount - cart.pendingPayment;
            if (totalPending > 0) {
                pendingPaymentText.setVisibility(View.VISIBLE);
                numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalPending));
                numberFloat = numberParts[0];
                numberDecimal = numberParts[1];
                pendingPaymentText.setText(Html.fromHtml(context.getResources().getString(R.string.sup_number_total_receivable,
                        context.getString(R.string.stencil__currency_symbol), numberFloat, numberDecimal)));
            } else {
                // INVISIBLE rather than GONE keeps the text's space in the header, so the layout
                // does not shift between carts.
                pendingPaymentText.setVisibility(View.INVISIBLE);
            }

        } else {
            pendingPaymentText.setVisibility(View.INVISIBLE);
        }

        // The send-list button shows for every cart, whatever its flags.
        sendListImage.setVisibility(View.VISIBLE);

        //now compare to see if open, or already buyed on cart.
        if ((cart.syncronized & 1) > 0) {

            updateImage.setVisibility(View.GONE);
            checkoutText.setVisibility(View.GONE);

            orderViewText.setVisibility(View.VISIBLE);

            //now be sure if there's a credit to be visible or not.
            creditImage.setVisibility((cart.syncronized & 0xa) > 0 ? View.VISIBLE : View.GONE);
            if(showTrackOrder){
                trackText.setVisibility(View.VISIBLE);
            }else{
                trackText.setVisibility(View.GONE);
            }
        } else {

            updateImage.setVisibility(View.VISIBLE);
            checkoutText.setVisibility(View.VISIBLE);

            orderViewText.setVisibility(View.GONE);
            creditImage.setVisibility(View.GONE);
            trackText.setVisibility(View.GONE);

        }

        // Listeners are re-created on every bind so each one captures the cart now at this
        // position. Without that, a recycled view would act on the cart it last showed.
        creditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cartLocalId = String.valueOf(cart.id);
                String cartName = cart.name;
                String cartTotal = cart.total;
                // Empty carts are ignored here, and in the update and checkout taps as well.
                if (cart.items.size() > 0) {
                    OrderDetailInfo.openCreditCart(context, cartLocalId, cartName, cartTotal);
                }
            }
        });


        orderViewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Host carts go to the listener's checkout callback. Other carts open the checkout
                // screen directly, with the cart's extraData and isRemote in a Bundle.
                if (cart.buyerType.equals("Host")) {
                    listener.checkoutListenerCart(cart);
                } else {
                    Bundle b = new Bundle();
                    b.putString("extraData", cart.extraData);
                    b.putBoolean("extraBar", true);
                    b.putInt("extraIsRemote", cart.isRemote);
                    CheckOutCartFragment.viewCheckOutCart(context,b);
                }
            }
        });

        updateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cartLocalId = String.valueOf(cart.id);
                String partyLocalId = String.valueOf(cart.partyId);
                String cartName = cart.name;
                String cartTotal = String.valueOf(cart.total);
                if (cart.items.size() > 0) {
                    com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart.openCart(cartLocalId, partyLocalId, cartName, cartTotal, null, context);
                }
            }
        });

        checkoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps ask the listener to show a dialog, even for an empty cart. Online
                // taps reach checkoutListenerCart only when the cart has items.
                if(DeviceConnection.networkReachable()){
                    if (cart.items.size() > 0) {

                        if (listener != null) {
                            listener.checkoutListenerCart(cart);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.showDialogCart();
                    }
                }
            }
        });

        trackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTrack(v, cart);
                }
            }
        });

        sendListImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds a new SendCartFragment over content_frame and puts the transaction on the
                // back stack, so Back removes it. The cart is passed as its local id string with
                // fromCatalogs false and sendCart 4.
                SendCartFragment sendCartFragment = new SendCartFragment();
                FragmentManager fm = context.getSupportFragmentManager();
                Bundle bundle = new Bundle();
                String cartLocalId = String.valueOf(cart.id);
                bundle.putString("cartId", cartLocalId);
                bundle.putBoolean("fromCatalogs", false);
                bundle.putInt("sendCart", 4);
                sendCartFragment.setArguments(bundle);
                fm.beginTransaction().add(R.id.content_frame, sendCartFragment)
                        .addToBackStack(null).commit();
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.party_cart_expandable_item, null);
        }

        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.party_cart_expandable_container);
        TextView sku = (TextView) convertView.findViewById(R.id.party_cart_expandable_sku);
        TextView name = (TextView) convertView.findViewById(R.id.party_cart_expandable_name);
        TextView price = (TextView) convertView.findViewById(R.id.party_cart_expandable_price);
        TextView quantity = (TextView) convertView.findViewById(R.id.party_cart_expandable_quantity);
        TextView total = (TextView) convertView.findViewById(R.id.party_cart_expandable_total);

        // Returned as Object because the items list mixes two table header types with CartItem.
        // Anything that is neither header type is cast to CartItem and would throw
        // ClassCastException if it were not one.
        Object item = getChild(groupPosition, childPosition);

        // Both header types render the same localized column titles on a grey background. The
        // header objects themselves carry no data that is read here.
        if (item instanceof PartyCartsExpandableFragment.TableHeader) {
            PartyCartsExpandableFragment.TableHeader header = (PartyCartsExpandableFragment.TableHeader) item;
            sku.setText(context.getResources().getString(R.string.stencil_product_sku));
            name.setText(context.getResources().getString(R.string.stencil_product_name));
            price.setText(context.getResources().getString(R.string.stencil_product_price));
            quantity.setText(context.getResources().getString(R.string.stencil_product_quantity));
            total.setText(context.getResources().getString(R.string.stencil_product_total));
            container.setBackgroundColor(parent.getResources().getColor(R.color.stencil__gray80));
        } else if (item instanceof ExpandableSingleOrdersFragment.TableHeader) {
            ExpandableSingleOrdersFragment.TableHeader header = (ExpandableSingleOrdersFragment.TableHeader) item;
            sku.setText(context.getResources().getString(R.string.stencil_product_sku));
            name.setText(context.getResources().getString(R.string.stencil_product_name));
            price.setText(context.getResources().getString(R.string.stencil_product_price));
            quantity.setText(context.getResources().getString(R.string.stencil_product_quantity));
            total.setText(context.getResources().getString(R.string.stencil_product_total));
            container.setBackgroundColor(parent.getResources().getColor(R.color.stencil__gray80));
        } else {
            CartItem cartItem = (CartItem) item;

            sku.setText(cartItem.sku);
            name.setText(cartItem.name);

            String[] numberParts = NumberUtils.getDecimalNumberParts(cartItem.basePrice);
            String numberFloat = numberParts[0];
            String numberDecimal = numberParts[1];

            price.setText(Html.fromHtml(context.getResources().getString(R.string.sup_number, numberFloat, numberDecimal)));
            quantity.setText(String.valueOf(cartItem.quantity));

            // Line total is computed here from the base price string and quantity, not read from
            // the item. Example: basePrice "2.5" × quantity 4 gives 10.0, which is turned back
            // into the string "10.0" and split for display.
            double totalFloat = Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalFloat));
            numberFloat = numberParts[0];
            numberDecimal = numberParts[1];
            total.setText(Html.fromHtml(context.getResources().getString(R.string.sup_number, numberFloat, numberDecimal)));
            // White is set explicitly so a row that last showed a grey header row does not keep
            // that colour.
            container.setBackgroundColor(parent.getResources().getColor(R.color.stencil__white));

        }


        return convertView;
    }


    /**
     * Callbacks for the host screen: checkout of a cart (also used by order view for host carts),
     * the offline dialog when checkout is tapped without network, and the track tap with its view
     * and cart.
     */
    public interface OnCheckoutListener {
        void checkoutListenerCart(Cart cart);

        void showDialogCart();

        void onTrack(View v, Cart cart);
    }
}
