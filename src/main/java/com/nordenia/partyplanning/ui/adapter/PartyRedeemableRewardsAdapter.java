/*
 * Builds one list row per party reward at checkout: a search box for picking items to redeem, a
 * text with the remaining allowance, and the items already picked for that reward. Rows read the
 * PartyReward list copied from the CheckOutPojo and the picked entries in its Order.Rewards,
 * matched by RewardId. Picks and taps on + and − change the reward's Qty and Amount and the picked
 * entry's Qty in place, then report to the OnRewardSelectedListener, which must be set before any
 * such tap on an editable list. Limits come from MaxItems, or from MaxAmount for "Credit"; a
 * change past them only calls OnRewardOutOfLimit.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.partyplanning.core.entity.RewardProduct;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewRewards;

import java.util.ArrayList;
import java.util.List;

public class PartyRedeemableRewardsAdapter extends BaseAdapter {
    /**
     * Receives every pick, count change and over-limit event; the click handlers built in getView
     * call it without a null check.
     */
    private OnRewardSelectedListener onRewardSelectedListener;

    /**
     * Shared checkout data; getView reads Order.Rewards to find each row's picked entries, and the
     * click handlers change those entries' Qty directly.
     */
    private CheckOutPojo data;
    private Context ctx;
    /**
     * Holds PartyReward objects despite the Object type: getItemId and getView cast each element,
     * so anything else given to reloadItems fails there.
     */
    private List<Object> rewards = new ArrayList<>();
    private final LayoutInflater inflater;
    private CommonsService commonModuleManager;
    /**
     * When true, suggestions come from the reward's own Products; when false, from
     * commonModuleManager by category.
     */
    private boolean usesIEPRewardsProducts;
    /**
     * False makes getView disable the search box and attach no + or − handlers, so rows are
     * read-only.
     */
    private boolean isEditableRewards;

    /**
     * Caches the row's three views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        AutoCompleteTextViewRewards txtSearchItem;
        LinearLayout linearSelectedItems;
        TextView labRewardMaxDescription;
    }

    public PartyRedeemableRewardsAdapter(Context context,
                                         CheckOutPojo data,
                                         CommonsService commonModuleManager,
                                         boolean usesIEPRewardsProducts,
                                         boolean editableOrder) {

        this.ctx = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.commonModuleManager = commonModuleManager;
        this.usesIEPRewardsProducts = usesIEPRewardsProducts;
        // The list of rewards is copied, so later changes to data.PartyRewards show only after
        // reloadItems; the PartyReward objects themselves are shared, so Qty and Amount changes
        // made here are visible through data.
        rewards.addAll(data.PartyRewards);
        isEditableRewards = editableOrder;
    }

    public OnRewardSelectedListener getOnItemRemovedListener() {
        return onRewardSelectedListener;
    }

    public void setOnRewardSelectedListener(OnRewardSelectedListener onRewardSelectedListener) {
        this.onRewardSelectedListener = onRewardSelectedListener;
    }

    /**
     * Replaces the row list as a whole and redraws; the items must be PartyReward objects for the
     * casts in getItemId and getView.
     */
    public void reloadItems(List<Object> items) {
        rewards.clear();
        rewards.addAll(items);
        notifyDataSetChanged();
    }

    public int getCount() {
        return rewards.size();
    }

    public Object getItem(int position) {
        return rewards.get(position);
    }

    public long getItemId(int position) {
        // The id is the reward's RewardId read as a number, so a RewardId that is not a plain
        // integer string throws NumberFormatException.
        return Long.parseLong(((PartyReward)rewards.get(position)).RewardId);
    }

    /**
     * Binds a row in three stages: type-specific texts, the search box with its pick handler, then
     * the picked-item views; all of it is redone on each call because views are recycled.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Declared final because the search and + / − listeners below capture it; a recycled row
        // gets the same holder back through the view's tag.
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.partyplanning_redeemable_rewards_item, parent, false);
            holder = new ViewHolder();

            holder.txtSearchItem = (AutoCompleteTextViewRewards) convertView.findViewById(R.id.partyplanning_rewards_search_item);
            // Suggestions open after a single typed character, and the drop-down sits 3 pixels
            // below the box.
            holder.txtSearchItem.setThreshold(1);
            holder.txtSearchItem.setDropDownVerticalOffset(3);
            holder.txtSearchItem.setDropDownBackgroundResource(R.drawable.pinview_edit_text_focused);

            holder.labRewardMaxDescription = (TextView) convertView.findViewById(R.id.partyplanning_rewards_quantity_description);
            holder.linearSelectedItems = (LinearLayout) convertView.findViewById(R.id.partyplanning_rewards_items_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PartyReward reward = (PartyReward) getItem(position);

        // A recycled view may come from a "CreditOnOrder" row whose box and text were hidden, so
        // visibility is reset before the type switch decides again.
        holder.txtSearchItem.setVisibility(View.VISIBLE);
        holder.txtSearchItem.setDropDownBackgroundResource(R.drawable.pinview_edit_text_focused);
        holder.labRewardMaxDescription.setVisibility(View.VISIBLE);
        // Sets the hint and the remaining-allowance text by type; for example a "Discount" reward
        // with MaxItems 5 and Qty 2 shows 3 remaining together with its Discount value followed by
        // %.
        switch(reward.Type) {
            case "Discount":
                holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, String.valueOf(reward.Discount) + "%"));
                holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, String.valueOf(reward.Discount) + "%"));

                break;
            case "Free":
                holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_free_hint));
                holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_free_availability, reward.MaxItems - reward.Qty));

                break;
            // "Product" uses the same discount hint and allowance strings as "Discount".
            case "Product":
                holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, String.valueOf(reward.Discount) + "%"));
                holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, String.valueOf(reward.Discount) + "%"));

                break;
            case "Credit":
                holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_credit_hint));
                // "Credit" counts money rather than items: MaxAmount 50 and Amount 30 show 20
                // remaining.
                holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_credit_availability, reward.MaxAmount - reward.Amount));

                break;
            case "CreditOnOrder":
                // "CreditOnOrder" rows offer no search and no allowance text; their picked items
                // below are still listed.
                holder.txtSearchItem.setVisibility(View.GONE);
                holder.labRewardMaxDescription.setVisibility(View.GONE);

                break;
        }

        // Strip the surrounding brackets of the list's string form
        String listCategories = reward.Categories.toString();
        // For example a two-element list printing as "[Cups, Plates]" becomes "Cups, Plates", the
        // category string passed to getRewards; an empty list gives an empty string.
        listCategories = listCategories.substring(1, listCategories.length() - 1);

        if (isEditableRewards) {
            if (usesIEPRewardsProducts) {
                List<RewardProduct> listAvailableRewards = reward.Products;
                // A new suggestion adapter is built on every bind, so it always matches this row's
                // reward even when the view was recycled from another row.
                AvailableProductsRewardsAdapter adapter = new AvailableProductsRewardsAdapter(ctx, listAvailableRewards);
                holder.txtSearchItem.setAdapter(adapter);
            } else {
                List<Reward> listAvailableRewards = commonModuleManager.getRewards(listCategories);
                // This adapter also gets the reward's Discount and Type, whereas the products
                // adapter gets only the list.
                AvailableRewardsAdapter adapter = new AvailableRewardsAdapter(ctx, listAvailableRewards, reward.Discount, reward.Type);
                holder.txtSearchItem.setAdapter(adapter);
            }

            // Copied because onItemClick's own position parameter, the index in the drop-down,
            // hides getView's position.
            final int rowPosition = position;
            holder.txtSearchItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The search text is cleared before the pick is handled, so the box ends up
                    // empty whether or not the pick is accepted.
                    Utils.hideKeyboard(holder.txtSearchItem);
                    holder.txtSearchItem.setText("");

                    Reward rewardSelected = null;
                    // The drop-down holds Reward or RewardProduct objects depending on which
                    // adapter was set; a RewardProduct is converted to a Reward so the code below
                    // reads sku, name and price the same way.
                    if (parent.getItemAtPosition(position) instanceof Reward) {
                        rewardSelected = (Reward) parent.getItemAtPosition(position);
                    } else {
                        if (parent.getItemAtPosition(position) instanceof RewardProduct) {
                            rewardSelected = RewardProduct.RewardWithObject((RewardProduct) parent.getItemAtPosition(position));
                        }
                    }

                    com.nordenia.partyplanning.core.entity.Reward rewardToIncrease = null;
                    // Looks for an entry already picked for this reward with the same sku; the
                    // loop does not stop early, so with duplicates the last match wins.
                    for (com.nordenia.partyplanning.core.entity.Reward alreadySelectedReward : data.Order.Rewards) {
                        if (alreadySelectedReward.RewardId.equals(reward.RewardId) && rewardSelected.sku.equals(alreadySelectedReward.Sku)) {
                            rewardToIncrease = alreadySelectedReward;
                        }
                    }

                    // A repeat pick raises the existing entry's Qty and reports OnRewardAdded
                    // instead of creating a second entry.
                    if (rewardToIncrease != null) {
                        // This increment is capped at MaxItems, or at MaxAmount for "Credit".
                        boolean isCredit = reward.Type.equals("Credit");
                        // Example: MaxItems 3 and Qty 2 give 1, so the pick is allowed and Qty
                        // becomes 3; the next pick gives 0 and is refused. For "Credit", MaxAmount
                        // 50, Amount 30 and Price 20 give 0, so the total must stay strictly below
                        // MaxAmount.
                        if (isCredit ? reward.MaxAmount - (reward.Amount + rewardToIncrease.Price) > 0 : reward.MaxItems - reward.Qty > 0) {
                            reward.Qty++;
                            if (isCredit) {
                                reward.Amount += rewardToIncrease.Price;
                            }
                            rewardToIncrease.Qty++;
                            onRewardSelectedListener.OnRewardAdded(rewardToIncrease, rowPosition);
                            // Rebinding redraws the allowance text and the picked items' counts
                            // for every visible row.
                            notifyDataSetChanged();
                        } else {
                            onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);
                        }
                    } else {
                        // A new pick creates an entry with Qty 1 and hands it to OnRewardSelected;
                        // the picked-items area is built from data.Order.Rewards, which this code
                        // does not add to.
                        switch (reward.Type) {
                            case "Discount":
                                if (reward.MaxItems - reward.Qty > 0) {
                                    reward.Qty++;
                                    com.nordenia.partyplanning.core.entity.Reward addedReward = new com.nordenia.partyplanning.core.entity. Reward();
                                    addedReward.RewardId = reward.RewardId;
                                    addedReward.Description = rewardSelected.name;
                                    addedReward.Sku = rewardSelected.sku;
                                    addedReward.Qty = 1;
                                    // The suggestion's price is text; a value that is not a number
                                    // throws NumberFormatException here.
                                    addedReward.Price = Double.parseDouble(rewardSelected.price);
                                    // The price charged after the percentage: Price 20.0 with
                                    // Discount 25 gives 20.0 × 0.75 = 15.0.
                                    addedReward.RewardPrice = addedReward.Price * ((100.0 - reward.Discount) / 100.0);

                                    onRewardSelectedListener.OnRewardSelected(addedReward, rowPosition);

                                    // Updated at once for the clicked row; notifyDataSetChanged
                                    // then rebinds all rows.
                                    holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, String.valueOf(reward.Discount) + "%"));

                                    notifyDataSetChanged();
                                } else {
                                    onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);
                                }
                                break;
                            case "Free":
                                if (reward.MaxItems - reward.Qty > 0) {
                                    reward.Qty++;
                                    com.nordenia.partyplanning.core.entity.Reward addedReward = new com.nordenia.partyplanning.core.entity.Reward();
                                    addedReward.RewardId = reward.RewardId;
                                    addedReward.Description = rewardSelected.name;
                                    addedReward.Sku = rewardSelected.sku;
                                    addedReward.Qty = 1;
                                    addedReward.Price = Double.parseDouble(rewardSelected.price);
                                    // "Free" picks keep the list Price for display but are charged
                                    // 0.
                                    addedReward.RewardPrice = addedReward.Price * 0;

                                    onRewardSelectedListener.OnRewardSelected(addedReward, rowPosition);

                                    holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_free_availability, reward.MaxItems - reward.Qty));

                                    notifyDataSetChanged();
                                } else {
                                    onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);
                                }
                                break;
                            case "Product":
                                break;
                            case "Credit":
                                // Credit picks are limited by money, not by count: with MaxAmount
                                // 50 and Amount 35, an item priced 15 gives 0 and is refused,
                                // while one priced 14.99 is accepted.
                                if (reward.MaxAmount - (reward.Amount + Double.parseDouble(rewardSelected.price)) > 0) {
                                    reward.Qty++;
                                    reward.Amount += Double.parseDouble(rewardSelected.price);
                                    com.nordenia.partyplanning.core.entity.Reward addedReward = new com.nordenia.partyplanning.core.entity.Reward();
                                    addedReward.RewardId = reward.RewardId;
                                    addedReward.Description = rewardSelected.name;
                                    addedReward.Sku = rewardSelected.sku;
                                    addedReward.Qty = 1;
                                    addedReward.Price = Double.parseDouble(rewardSelected.price);
                                    // Credit items are charged at full Price, the same value that
                                    // was added to reward.Amount.
                                    addedReward.RewardPrice = addedReward.Price;

                                    onRewardSelectedListener.OnRewardSelected(addedReward, rowPosition);

                                    holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_credit_availability, reward.MaxAmount - reward.Amount));

                                    notifyDataSetChanged();
                                } else {
                                    onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);
                                }
                                break;
                        }
                    }
                }
            });
        } else {
            // Read-only rows get no pick handler, and the box cannot take focus or input.
            holder.txtSearchItem.setEnabled(false);
            holder.txtSearchItem.setFocusable(false);
            holder.txtSearchItem.clearFocus();
        }

        // The row may be a recycled view still holding another reward's picked items, so these are
        // cleared before rebuilding.
        holder.linearSelectedItems.removeAllViews();
        for (final com.nordenia.partyplanning.core.entity.Reward selectedReward: data.Order.Rewards) {

            // Only entries whose RewardId matches this row are shown; each gets its own inflated
            // view with quantity, prices and + / − buttons.
            if (selectedReward.RewardId.equals(reward.RewardId)) {
                final LinearLayout rewardView = (LinearLayout) inflater.inflate(R.layout.stencil__partyplanning_view_reward_item_added, null);

                TextView labName = (TextView) rewardView.findViewById(R.id.stencil__party_reward_detail_title);
                TextView labSku = (TextView) rewardView.findViewById(R.id.stencil__party_reward_detail_sku);
                final TextView labQty = (TextView) rewardView.findViewById(R.id.stencil__dynamic_catalog_quantity);
                TextView labPrice = (TextView) rewardView.findViewById(R.id.stencil__party_reward_price);
                TextView labCents = (TextView) rewardView.findViewById(R.id.stencil__party_reward_cents);
                TextView labDiscountPrice = (TextView) rewardView.findViewById(R.id.stencil__party_reward_discount_price);
                TextView labDiscountCents = (TextView) rewardView.findViewById(R.id.stencil__party_reward_discount_cents);
                ImageView imgDelete = (ImageView) rewardView.findViewById(R.id.stencil__dynamic_catalog_delete);
                ImageView imgAdd = (ImageView) rewardView.findViewById(R.id.stencil__dynamic_catalog_add);

                // The + and − buttons respond only on editable rows; otherwise they get no
                // listener.
                if (isEditableRewards) {
                    imgAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the same cap as selecting from search. The row's
                            // labels are updated in place, without notifyDataSetChanged.
                            boolean isCredit = reward.Type.equals("Credit");
                            if (isCredit ? reward.MaxAmount - (reward.Amount + selectedReward.Price) > 0 : reward.MaxItems - reward.Qty > 0) {
                                reward.Qty++;
                                if (isCredit) {
                                    reward.Amount += selectedReward.Price;
                                }
                                selectedReward.Qty++;
                                // position is getView's row index, captured by its final
                                // parameter, so this reports the same row that rowPosition does
                                // for picks from search.
                                onRewardSelectedListener.OnRewardAdded(selectedReward, position);
                                // Only the clicked item's count and this row's texts change here;
                                // other rows are not rebound.
                                labQty.setText(String.valueOf(selectedReward.Qty));
                                switch (reward.Type) {
                                    case "Discount":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, String.valueOf(reward.Discount) + "%"));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, String.valueOf(reward.Discount) + "%"));

                                        break;
                                    case "Free":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_free_hint));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_free_availability, reward.MaxItems - reward.Qty));

                                        break;
                                    case "Product":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, String.valueOf(reward.Discount) + "%"));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, String.valueOf(reward.Discount) + "%"));

                                        break;
                                    case "Credit":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_credit_hint));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_credit_availability, reward.MaxAmount - reward.Amount));

                                        break;
                                    case "CreditOnOrder":
                                        holder.txtSearchItem.setVisibility(View.GONE);
                                        holder.labRewardMaxDescription.setVisibility(View.GONE);

                                        break;
                                }
                            } else {
                                onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);
                            }
                        }
                    });
                    imgDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removing is allowed while the reward's total Qty is above 0; the
                            // item's own Qty and the reward's Qty both drop by one.
                            if (reward.Qty > 0) {
                                reward.Qty--;
                                selectedReward.Qty--;
                                // "Discount" entries give back their discounted RewardPrice, every
                                // other type its Price; for a 20.0 item at 25% off, Amount drops
                                // by 15.0.
                                if (reward.Type.equals("Discount")) {
                                    reward.Amount -= selectedReward.RewardPrice;
                                } else {
                                    reward.Amount -= selectedReward.Price;
                                }
                                onRewardSelectedListener.OnRewardDeleted(selectedReward, position);
                                labQty.setText(String.valueOf(selectedReward.Qty));
                                switch (reward.Type) {
                                    case "Discount":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, String.valueOf(reward.Discount) + "%"));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, String.valueOf(reward.Discount) + "%"));

                                        break;
                                    case "Free":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_free_hint));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_free_availability, reward.MaxItems - reward.Qty));

                                        break;
                                    case "Product":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, String.valueOf(reward.Discount) + "%"));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, String.valueOf(reward.Discount) + "%"));

                                        break;
                                    case "Credit":
                                        holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_credit_hint));
                                        holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_credit_availability, reward.MaxAmount - reward.Amount));

                                        break;
                                    case "CreditOnOrder":
                                        holder.txtSearchItem.setVisibility(View.GONE);
                                        holder.labRewardMaxDescription.setVisibility(View.GONE);

                                        break;
                                }

                                // When the item's count reaches zero, its view is taken out of the
                                // row; only the view is removed here.
                                if (selectedReward.Qty == 0) {
                                   holder.linearSelectedItems.removeView(rewardView);
                                }
                            }
                        }
                    });
                }

                labName.setText(selectedReward.Description);
                labSku.setText(selectedReward.Sku);
                labQty.setText(String.valueOf(selectedReward.Qty));

                // String.valueOf gives text such as "15.0"; the two parts returned fill the price
                // and cents labels.
                String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(selectedReward.Price));
                String priceValue = numberParts[0];
                String centsValue = numberParts[1];
                labPrice.setText(priceValue);
                labCents.setText(centsValue);

                // The same split for the charged RewardPrice, shown in the discount labels beside
                // the list price.
                numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(selectedReward.RewardPrice));
                priceValue = numberParts[0];
                centsValue = numberParts[1];
                labDiscountPrice.setText(priceValue);
                labDiscountCents.setText(centsValue);

                holder.linearSelectedItems.addView(rewardView);
            }
        }

        return convertView;
    }

    /**
     * OnRewardSelected receives a new entry with Qty 1, OnRewardAdded an existing entry after its
     * Qty went up, OnRewardDeleted an entry after its Qty went down, and OnRewardOutOfLimit the
     * reward's Type when a limit refuses the change; position is the row index.
     */
    public interface OnRewardSelectedListener {
        void OnRewardSelected(com.nordenia.partyplanning.core.entity.Reward reward, int position);
        void OnRewardOutOfLimit(String type);
        void OnRewardAdded(com.nordenia.partyplanning.core.entity.Reward reward, int position);
        void OnRewardDeleted(com.nordenia.partyplanning.core.entity.Reward reward, int position);
    }
}
