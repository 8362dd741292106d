/*
 * Binds one order item into a recycler row. The constructor looks up the image, name, SKU and
 * count widgets once, and setDataFromOrderItem fills them on each bind. The description is
 * rendered as HTML, and the image is loaded from a local file path. The count widget gets the
 * item's quantity, is capped at the item's sample limit, and receives the caller's listener.
 */
package com.nordenia.level.app.adapter.viewholder;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.ui.widget.ItemCountView;

import java.io.File;

public class EligibleSampleVH extends RecyclerView.ViewHolder {
    private ImageView productImage;
    private TextView productName;
    private TextView productSku;
    private ItemCountView itemCountView;

    public EligibleSampleVH(View itemView) {
        super(itemView);
        productImage = (ImageView) itemView.findViewById(R.id.stencil__product_image);
        productName = (TextView) itemView.findViewById(R.id.stencil__product_name);
        productSku = (TextView) itemView.findViewById(R.id.stencil__product_sku);
        itemCountView = (ItemCountView) itemView.findViewById(R.id.item_count_samples);
    }

    /**
     * Holders are reused across items, so this sets every widget again on each bind, including the
     * count listener, to keep values from a previous item from staying on screen.
     */
    public void setDataFromOrderItem(@NonNull OrderItem orderItem, @NonNull ItemCountView.OnItemCountListener onItemCountListener) {
        productName.setText(Html.fromHtml(orderItem.Description));
        productSku.setText(orderItem.Sku);
        Uri uri = Uri.fromFile(new File(orderItem.Path));
        productImage.setImageURI(uri);
        itemCountView.setQuantityItems(orderItem.Qty);
        itemCountView.setMaximumItem(orderItem.getSampleLimit());
        itemCountView.setOnItemCountMaxListener(onItemCountListener);
    }
}
