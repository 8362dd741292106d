/*
 * Shows one order item as a card with two faces. The face holds the title, the price with PV (plus
 * UV unless the member type is Promoter), the image and the quantity, and the back holds the
 * detail text. The add and subtract controls change the quantity through the shared ItemsAdapter,
 * and the quantity label is then read again from the product in the arguments.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.anim.FlipAnimation;
import com.nordenia.networkbuilder.ui.enroll.adapters.ItemsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

public class OrderItemFragment extends BaseFragment implements View.OnClickListener {

    private View rootLayout;
    private View cardFace;
    private View cardBack;
    private TextView qtyTextView;

    private ItemsAdapter mItemsAdapter;
    /**
     * Static, so every instance shares it and each newInstance call overwrites it; onViewCreated
     * reads the argument only when it is null.
     */
    private static String memberType;
    private Button moreDetailsButton;
    /**
     * Read only in onViewCreated, so setEditableProduct must be called before the view is created
     * to affect the buttons.
     */
    private boolean isEditableProduct;

    public static OrderItemFragment newInstance(ItemsAdapter itemsAdapter, OrderItem orderItem, String mMemberType) {
        OrderItemFragment fragment = new OrderItemFragment();

        memberType = mMemberType;

        Bundle args = new Bundle();
        args.putSerializable("Product", orderItem);
        args.putString("MemberType", mMemberType);
        fragment.setArguments(args);

        // The adapter lives only in this field, not in the arguments bundle.
        fragment.setItemsAdapter(itemsAdapter);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        flipCard();
    }

    public void setItemsAdapter(ItemsAdapter itemsAdapter) {
        this.mItemsAdapter = itemsAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__enroll_fragment_order_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final OrderItem product = (OrderItem) getArguments().getSerializable("Product");

        rootLayout = view.findViewById(R.id.main_activity_root);
        cardFace = view.findViewById(R.id.limu__card_face);
        cardBack = view.findViewById(R.id.limu__card_back);

        moreDetailsButton = (Button) view.findViewById(R.id.limu__order_item_more_detail);
        // The more-details button and the back face both flip the card, so either one switches
        // sides.
        moreDetailsButton.setOnClickListener(this);
        cardBack.setOnClickListener(this);

        TextView title = (TextView) view.findViewById(R.id.limu__order_item_title);
        title.setText(Html.fromHtml(product.Description));

        TextView description = (TextView) view.findViewById(R.id.limu__order_item_more_detail_text);
        description.setText(Html.fromHtml(product.ProductDetail));

        // Fixed US format with exactly two decimals: 5 becomes "5.00" and 1234.5 becomes
        // "1,234.50".
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumIntegerDigits(1);

        String output = getString(R.string.stencil__currency_symbol) + ' ' + formatter.format(product.Price);
        if (memberType == null) {
            memberType = getArguments().getString("MemberType");
        }
        // When HIDE_PV is false a Promoter sees only PV; any other member type sees PV and UV.
        if (!getResources().getBoolean(R.bool.HIDE_PV)) {
            if (memberType.equals("Promoter")) {
                output += "\nPV: " + product.PV;
            } else {
                output += "\nPV: " + product.PV + " UV: " + product.UV;
            }
        }
        TextView title2 = (TextView) view.findViewById(R.id.limu__order_item_title2);
        title2.setText(output);
        // With HIDE_PV set, the whole price line is hidden, not just the PV text.
        boolean hidePV = getResources().getBoolean(R.bool.HIDE_PV);
        if(hidePV) {
            title2.setVisibility(View.GONE);
        } else {
            title2.setVisibility(View.VISIBLE);
        }


        ImageView image = (ImageView) view.findViewById(R.id.limu__order_item_detail_image);
        try {
            if (product.Path != null && !product.Path.isEmpty()) {
                // The image path gets "-01" before ".png", so "a/b.png" loads "a/b-01.png";
                // replace changes every ".png" in the path.
                ImageLoader.loadBitmap (getActivity(), product.Path.replace(".png","-01.png"), image);
            }
        } catch (Exception e) {
            // image loading failures are ignored
        }

        ImageButton subtractButton = (ImageButton) view.findViewById(R.id.limu__substract_button);
        if(!isEditableProduct){
            subtractButton.setVisibility(View.INVISIBLE);
        }
        else{
            subtractButton.setVisibility(View.VISIBLE);
        }
        subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setQuantity reads Qty from the product in the arguments, so the label shows the
                // adapter's change only where the adapter updates that same object.
                mItemsAdapter.decreaseQuantity(product);
                setQuantity();
            }
        });

        ImageButton addButton = (ImageButton) view.findViewById(R.id.limu__add_button);
        if(!isEditableProduct){
            addButton.setVisibility(View.INVISIBLE);
        }
        else{
            addButton.setVisibility(View.VISIBLE);
        }
        // One listener serves the add button, the image and the price line, so tapping the image
        // or price raises the quantity even while the add button is invisible.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemsAdapter.increaseQuantity(product);
                setQuantity();
            }
        };
        addButton.setOnClickListener(onClickListener);
        image.setOnClickListener(onClickListener);
        title2.setOnClickListener(onClickListener);


        this.qtyTextView = (TextView) view.findViewById(R.id.limu__order_item_quantity);
        setQuantity();

    }

    private void setQuantity() {
        OrderItem orderItem = (OrderItem) getArguments().getSerializable("Product");
        final NumberFormat format = NumberFormat.getNumberInstance();
        // Uses the default locale and at least two integer digits, so a quantity of 3 shows as
        // "03" and 12 as "12".
        format.setMinimumIntegerDigits(2);
        qtyTextView.setText(format.format(orderItem.Qty));
    }

    private void flipCard() {
        FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);

        // When the face is already gone the back is showing, so the animation runs in reverse to
        // bring the face back.
        if (cardFace.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }

        rootLayout.startAnimation(flipAnimation);
    }

    public void setEditableProduct(boolean isEditableProduct){
        this.isEditableProduct = isEditableProduct;
    }





}
