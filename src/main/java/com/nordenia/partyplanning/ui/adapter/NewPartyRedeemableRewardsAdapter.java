/*
 * Shows a list of rewards whose rows are either RewardProduct items, from the first constructor,
 * or Reward items, from the second, and the runtime type of each item picks its row layout.
 * getView reuses or inflates a row and caches its views in a ViewHolder tag. It then fills the
 * title, SKU and image, and splits each price into whole and fractional labels with NumberUtils.
 * RewardProduct rows in an editable cart get add and remove buttons that report to the listener
 * and redraw the list. Reward rows work out their reward price from type and discount.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.RewardProduct;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class NewPartyRedeemableRewardsAdapter extends BaseAdapter {
  /**
   * Row view types; getItemViewType returns one of these, and both must stay between 0 and
   * getViewTypeCount() - 1.
   */
  public final static int REWARD_IEP = 0;
  public final static int REWARD = 1;
  private LayoutInflater mLayoutInflater;
  /**
   * Each constructor fills this list with a single element type and nothing else adds to it, so
   * one adapter instance holds only one kind of row. The list is new, but its elements are the
   * caller's objects, so quantity changes here show up in them.
   */
  private List<Object> items = new ArrayList<>();
  private Context ctx;
  private OnItemSelectedListener mOnItemSelectedListener;
  private boolean isEditableCart;
  /**
   * Percentage off, read only when type is "Discount"; the first constructor leaves it at 0.
   */
  private int discount = 0;
  /**
   * Read only when binding Reward rows, which only the second constructor supplies, so the first
   * constructor leaves it null.
   */
  private String type;

  public NewPartyRedeemableRewardsAdapter(Context ctx, List<RewardProduct> products,
      boolean isEditable) {
    this.ctx = ctx;
    mLayoutInflater = LayoutInflater.from(ctx);
    this.items.addAll(products);
    this.isEditableCart = isEditable;
  }

  public NewPartyRedeemableRewardsAdapter(Context ctx, List<Reward> products,
      boolean isEditable, int discount, String type) {
    this.ctx = ctx;
    mLayoutInflater = LayoutInflater.from(ctx);
    this.items.addAll(products);
    this.isEditableCart = isEditable;
    this.discount = discount;
    this.type = type;
  }

  public OnItemSelectedListener getmOnItemSelectedListener() {
    return mOnItemSelectedListener;
  }

  public void setmOnItemSelectedListener(OnItemSelectedListener mOnItemSelectedListener) {
    this.mOnItemSelectedListener = mOnItemSelectedListener;
  }

  @Override public int getCount() {
    return items.size();
  }

  /**
   * With two types, a recycled convertView always comes from a row of the same layout, so the tag
   * cast below matches.
   */
  @Override public int getViewTypeCount() {
    return 2;
  }

  @Override public int getItemViewType(int position) {
    Object item = getItem(position);
    return item instanceof RewardProduct ? REWARD_IEP : REWARD;
  }

  @Override public Object getItem(int position) {
    return items.get(position);
  }

  @Override public long getItemId(int position) {
    // The id is only the position, so it is not stable when the list changes.
    return position;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    if (getItemViewType(position) == REWARD_IEP) {
      ViewHolder mViewHolder;
      // A null convertView means there is no row to recycle; otherwise the ViewHolder stored on it
      // is reused instead of calling findViewById again.
      if (convertView == null) {
        convertView =mLayoutInflater.inflate(R.layout.stencil__view_reward_item, parent, false);
        mViewHolder = new ViewHolder(convertView);

        convertView.setTag(mViewHolder);
      } else {
        mViewHolder = (ViewHolder) convertView.getTag();
      }

      final RewardProduct rewardProduct = (RewardProduct) getItem(position);
      mViewHolder.labTitle.setText(rewardProduct.Description);
      //This is to load the image from the file when it is available
      if (rewardProduct.Path != null && !rewardProduct.Path.isEmpty()) {
        Bitmap bitmap = BitmapFactory.decodeFile(rewardProduct.Path);
        mViewHolder.imgPicture.setImageBitmap(bitmap);
      } else {
        mViewHolder.imgPicture.setImageDrawable(null);
      }
      mViewHolder.labSku.setText(ctx.getString(R.string.stencil_item_sku, rewardProduct.Sku));
      // Pads the quantity to two digits, so 3 shows as "03" and 12 as "12".
      mViewHolder.labQuantity.setText(
          String.format("%02d", rewardProduct.QtySelected));

      // Index 0 of the result goes to the whole-number label and index 1 to the cents label, for
      // the reward price here and the normal price below.
      String[] decimalParts = NumberUtils.getDecimalNumberParts(String.valueOf(rewardProduct.RewardPrice));
      String decimalPart = decimalParts[0];
      String fractionalPart = decimalParts[1];
      mViewHolder.labRewardPrice.setText(decimalPart);
      mViewHolder.labRewardCents.setText(fractionalPart);

      decimalParts = NumberUtils.getDecimalNumberParts(String.valueOf(rewardProduct.Price));
      decimalPart = decimalParts[0];
      fractionalPart = decimalParts[1];
      mViewHolder.labPrice.setText(decimalPart);
      mViewHolder.labCents.setText(fractionalPart);

      if (isEditableCart) {
        // The listeners capture this row's product and position. Rebinding a recycled row replaces
        // them, so a click always acts on the item currently shown.
        mViewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Decrements only when the quantity is above zero, so it never goes negative. The
            // listener is told after the decrement, and nothing happens without a listener.
            if (mOnItemSelectedListener != null && rewardProduct.QtySelected > 0) {
              rewardProduct.QtySelected--;
              mOnItemSelectedListener.OnItemRemoved(rewardProduct, position);
              notifyDataSetChanged();
            }
          }
        });

        mViewHolder.imgAdd.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            if (mOnItemSelectedListener != null) {
              // The add click leaves QtySelected unchanged; incrementing goes through addSelected.
              mOnItemSelectedListener.OnItemAdded(rewardProduct, position);
              // Redraws all rows so the quantity label shows the new count.
              notifyDataSetChanged();
            }
          }
        });
      }
    } else if (getItemViewType(position) == REWARD) {
      ViewHolder mViewHolder;
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.stencil__view_item, parent, false);
        mViewHolder = new ViewHolder(convertView);
        convertView.setTag(mViewHolder);
      } else {
        mViewHolder = (ViewHolder) convertView.getTag();
      }

      Reward reward = (Reward) getItem(position);
      mViewHolder.labTitle.setText(reward.name);
      if (reward.Path != null && !reward.Path.isEmpty()) {
        Bitmap bitmap = BitmapFactory.decodeFile(reward.Path);
        mViewHolder.imgPicture.setImageBitmap(bitmap);
      } else {
        mViewHolder.imgPicture.setImageDrawable(null);
      }
      mViewHolder.labSku.setText(ctx.getString(R.string.stencil_item_sku, reward.sku));

      // reward.price is a string, and it must be numeric because the switch below parses it with
      // Double.parseDouble.
      String[] decimalParts = NumberUtils.getDecimalNumberParts(reward.price);
      String decimalPart = decimalParts[0];
      String fractionalPart = decimalParts[1];
      mViewHolder.labPrice.setText(decimalPart);
      mViewHolder.labCents.setText(fractionalPart);

      double rewardPrice = 0;
      // Matching is case-sensitive. For example, "Discount" with discount 20 and price "50" gives
      // 0.8 × 50 = 40.0, while "Free" gives 0. Any other value keeps the full price.
      switch (type) {
        case "Discount":
          // The difference goes into a double before dividing, so 80 / 100 gives 0.8 and not the
          // integer 0.
          double disc = (100-discount);
          disc /= 100;
          rewardPrice = disc * Double.parseDouble(reward.price);
          break;
        case "Free":
          rewardPrice = 0 * Double.parseDouble(reward.price);
          break;
        case "Product":
          rewardPrice = Double.parseDouble(reward.price);
          break;
        case "Credit":
          rewardPrice = Double.parseDouble(reward.price);
          break;
        default:
          rewardPrice = Double.parseDouble(reward.price);
          break;
      }

      // String.valueOf turns the double into text such as "40.0" before it is split for display.
      decimalParts = NumberUtils.getDecimalNumberParts(String.valueOf(rewardPrice));
      decimalPart = decimalParts[0];
      fractionalPart = decimalParts[1];
      mViewHolder.labRewardPrice.setText(decimalPart);
      mViewHolder.labRewardCents.setText(fractionalPart);
    }

    return convertView;
  }

  /**
   * Increments the quantity of the item at position, whichever type it is. It does not redraw the
   * list, so the caller must call notifyDataSetChanged to show the change.
   */
  public void addSelected(int position) {
    Object item = getItem(position);
    if (item instanceof RewardProduct) {
      RewardProduct product = (RewardProduct) getItem(position);
      product.QtySelected++;
    } else {
      Reward reward = (Reward) getItem(position);
      reward.QtySelected++;
    }
  }

  /**
   * Callbacks receive the item itself as an Object, RewardProduct or Reward, along with its
   * position.
   */
  public interface OnItemSelectedListener {
    void OnItemRemoved(Object rewardProduct, int position);

    void OnItemAdded(Object rewardProduct, int position);
  }

  /**
   * Both layouts share this holder. findViewById returns null for ids a layout lacks, and Reward
   * rows never touch imgAdd, imgRemove or labQuantity.
   */
  private class ViewHolder {
    LinearLayout linearParentLayout;
    ImageView imgPicture;
    ImageView imgRemove;
    ImageView imgAdd;
    TextView labTitle;
    TextView labPriceTitle;
    TextView labRewardPrice;
    TextView labRewardCents;
    TextView labPrice;
    TextView labCents;
    TextView labSku;
    TextView labQuantity;

    public ViewHolder(View v) {
      imgPicture = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
      imgRemove = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_delete);
      imgAdd = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_add);
      labTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
      labPriceTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
      labRewardPrice = (TextView) v.findViewById(R.id.stencil__reward_price);
      labRewardCents = (TextView) v.findViewById(R.id.stencil__reward_cents);
      labPrice = (TextView) v.findViewById(R.id.stencil__item_price);
      labCents = (TextView) v.findViewById(R.id.stencil__item_cents);
      labSku = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
      labQuantity = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
      linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
    }
  }
}
