/*
 * Builds the rows of a list where the user picks between conflicting entries of an order: cart
 * items, rewards, specials and addresses, split up by String headers. getItemViewType classifies
 * each entry by its class, and getView fills a shared item layout (views cached in a ViewHolder)
 * or a header layout. Every data row has a switch. Its listener writes selected and disabled flags
 * straight onto the entity objects, clears the flags of an adjacent entry of the same type with
 * the same SKU (or Id for addresses), then redraws all rows. Callers read those flags through
 * getItems, which returns the adapter's live list.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderDiffItemsAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Holds OrderItem, Reward, Special and Address entries plus String headers; entries must stay
     * in display order, because pairing looks only at the rows directly before and after.
     */
    private List<Object> items = new ArrayList<>();
    private LayoutInflater mLayoutInflater;

    /**
     * Type codes also serve as ListView recycling indices, so they must stay in the range 0 to
     * getViewTypeCount() - 1.
     */
    public final static int TYPE_HEADER = 0;
    public final static int TYPE_CART_ITEM = 1;
    public final static int TYPE_REWARD = 2;
    public final static int TYPE_SPECIAL = 3;
    public final static int TYPE_ADDRESS = 4;

    /**
     * Copies the caller's element references into the adapter's own list. Later changes to the
     * argument list don't reach the adapter, but the switches mutate those same element objects.
     */
    public OrderDiffItemsAdapter(Context ctx, List<Object> items) {
        this.ctx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
    }

    @Override
    public int getViewTypeCount() {
        // Must be the highest type code plus one (TYPE_ADDRESS is 4, so 5), or ListView rejects
        // the type value when recycling.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {

        Object item = getItem(position);

        // Classes are tested in the order OrderItem, Reward, Special, Address. Anything else,
        // including a null entry, counts as a header.
        return item instanceof OrderItem ? TYPE_CART_ITEM :
                (item instanceof Reward ? TYPE_REWARD : (item instanceof Special ? TYPE_SPECIAL : (item instanceof Address ? TYPE_ADDRESS : TYPE_HEADER)));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are inserted, removed or
        // reloaded.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // All four data types inflate the same layout but report distinct view types. Any
        // convertView passed in was therefore built by this same branch, and its tag holds a
        // ViewHolder.
        if (getItemViewType(position) == TYPE_CART_ITEM) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_different_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final OrderItem item = (OrderItem) getItem(position);

            viewHolder.labTitle.setText(item.Description);

            // The bitmap is decoded from the file on every bind. A null or empty path clears the
            // image so a recycled row doesn't keep the previous entry's picture.
            if (item.Path != null && !item.Path.isEmpty()) {
                viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.Path));
            } else {
                viewHolder.imgPicture.setImageDrawable(null);
            }

            // The type icon distinguishes backend entries from the others. Both branches set a
            // drawable, so a recycled row never shows a stale icon.
            if (item.isBackendItem) {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_conciliate_item_backend, null));
            } else {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_launcher, null));
            }

            viewHolder.labSku.setText(item.Sku);
            // %02d pads to at least two digits: Qty 5 shows "05", 12 shows "12" and 100 keeps all
            // three digits.
            viewHolder.labQuantity.setText(String.format("%02d", item.Qty));

            // Element 0 of the split price feeds labPrice and element 1 feeds labCents, so the
            // helper must return at least two parts for any price text.
            String[] priceDecimals = NumberUtils.getDecimalNumberParts(String.valueOf(item.Price));
            String integerNumber = priceDecimals[0];
            String decimalNumber = priceDecimals[1];

            viewHolder.layoutPrice.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(integerNumber);
            viewHolder.labCents.setText(decimalNumber);

            // The old listener is detached before setChecked. Otherwise, binding a recycled row
            // would fire the previous entry's listener and rewrite that entry's flags and its
            // neighbor's.
            viewHolder.switchSelected.setOnCheckedChangeListener(null);
            viewHolder.switchSelected.setChecked(item.selected);
            // position and item are captured at bind time. notifyDataSetChanged at the end of the
            // callback rebinds rows, so each switch receives a fresh listener for its current
            // entry.
            viewHolder.switchSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean aBoolean) {
                    // Switching off first marks the entry disabled. The neighbor checks below may
                    // re-enable it when the other side of the pair is also unselected.
                    item.selected = aBoolean;
                    item.disabled = !aBoolean;

                    // An adjacent entry with the same SKU is the other side of the conflict;
                    // selecting this one deselects and disables it
                    boolean doInLoop = false;

                    //Before
                    if (position > 0 && getItem(position - 1) != null) {
                        // Only a neighbor of the same view type can be the other side, which also
                        // makes the cast below safe.
                        if (getItemViewType(position - 1) == TYPE_CART_ITEM) {
                            OrderItem prevItem = (OrderItem) getItem(position - 1);
                            // prevItem.Sku must be non-null because equals is called on it.
                            // Example: rows [header, A(SKU X), B(SKU X)]. Switching B on at
                            // position 2 sets A.selected false and A.disabled true. Switching B
                            // off while A is unselected leaves B unselected but with disabled
                            // reset to false.
                            if (prevItem.Sku.equals(item.Sku)) {
                                // Once the previous row matches, the next row is never examined,
                                // so an entry pairs with at most one neighbor and the previous one
                                // takes precedence.
                                doInLoop = true;
                                if (aBoolean) {
                                    prevItem.disabled = true;
                                    prevItem.selected = false;
                                } else {
                                    // If the neighbor is selected, this entry stays disabled,
                                    // since the pair's choice rests with the other side.
                                    if (!prevItem.selected) {
                                        item.disabled = false;
                                    }
                                }
                            }
                        }
                    }

                    //After
                    if (!doInLoop) {
                        // Keeps position + 1 inside the list when the toggled row is the last one.
                        if (items.size() > position + 1) {
                            if (getItem(position + 1) != null) {
                                if (getItemViewType(position + 1) == TYPE_CART_ITEM) {
                                    OrderItem nextItem = (OrderItem) getItem(position + 1);
                                    // Mirrors the previous-row check for the following row. With
                                    // rows [A(SKU X), B(SKU X)], switching A on at position 0
                                    // deselects and disables B.
                                    if (nextItem.Sku.equals(item.Sku)) {
                                        if (aBoolean) {
                                            nextItem.disabled = true;
                                            nextItem.selected = false;
                                        } else {
                                            if (!nextItem.selected) {
                                                item.disabled = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Rebinds every visible row so the neighbor's switch shows the selected value
                    // just written to it.
                    notifyDataSetChanged();
                }
            });
        } else if (getItemViewType(position) == TYPE_REWARD) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_different_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Reward rows bind like cart items but show RewardPrice. They pair only with an
            // adjacent Reward of the same SKU, so a cart item with that SKU next to it is ignored.
            final Reward item = (Reward) getItem(position);

            viewHolder.labTitle.setText(item.Description);

            if (item.Path != null && !item.Path.isEmpty()) {
                viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.Path));
            } else {
                viewHolder.imgPicture.setImageDrawable(null);
            }

            if (item.isBackendItem) {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_conciliate_item_backend, null));
            } else {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_launcher, null));
            }

            viewHolder.labSku.setText(item.Sku);
            viewHolder.labQuantity.setText(String.format("%02d", item.Qty));

            String[] priceDecimals = NumberUtils.getDecimalNumberParts(String.valueOf(item.RewardPrice));
            String integerNumber = priceDecimals[0];
            String decimalNumber = priceDecimals[1];

            viewHolder.layoutPrice.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(integerNumber);
            viewHolder.labCents.setText(decimalNumber);


            // The listener is detached before setChecked here as well, for the same recycling
            // reason as cart-item rows.
            viewHolder.switchSelected.setOnCheckedChangeListener(null);
            viewHolder.switchSelected.setChecked(item.selected);
            viewHolder.switchSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean aBoolean) {
                    item.selected = aBoolean;
                    item.disabled = !aBoolean;

                    // An adjacent entry with the same SKU is the other side of the conflict;
                    // selecting this one deselects and disables it
                    boolean doInLoop = false;

                    //Before
                    if (position > 0 && getItem(position - 1) != null) {
                        // The type check limits pairing to Reward neighbors; a header or other
                        // type between two Rewards breaks the pair.
                        if (getItemViewType(position - 1) == TYPE_REWARD) {
                            Reward prevItem = (Reward) getItem(position - 1);
                            if (prevItem.Sku.equals(item.Sku)) {
                                doInLoop = true;
                                if (aBoolean) {
                                    prevItem.disabled = true;
                                    prevItem.selected = false;
                                } else {
                                    if (!prevItem.selected) {
                                        item.disabled = false;
                                    }
                                }
                            }
                        }
                    }

                    //After
                    if (!doInLoop) {
                        if (items.size() > position + 1) {
                            if (getItem(position + 1) != null) {
                                if (getItemViewType(position + 1) == TYPE_REWARD) {
                                    Reward nextItem = (Reward) getItem(position + 1);
                                    // nextItem.Sku must be non-null, since equals is called on it.
                                    if (nextItem.Sku.equals(item.Sku)) {
                                        if (aBoolean) {
                                            nextItem.disabled = true;
                                            nextItem.selected = false;
                                        } else {
                                            if (!nextItem.selected) {
                                                item.disabled = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    notifyDataSetChanged();
                }
            });

        } else if (getItemViewType(position) == TYPE_SPECIAL) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_different_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // For Special entries, only text, price and icon are set; the picture view is left as
            // the layout or previous bind left it. Pairing matches an adjacent Special by SKU.
            final Special item = (Special) getItem(position);

            viewHolder.labTitle.setText(item.Description);
            viewHolder.labSku.setText(item.Sku);
            viewHolder.labQuantity.setText(String.format("%02d", item.Qty));

            String[] priceDecimals = NumberUtils.getDecimalNumberParts(String.valueOf(item.Price));
            String integerNumber = priceDecimals[0];
            String decimalNumber = priceDecimals[1];

            viewHolder.layoutPrice.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(integerNumber);
            viewHolder.labCents.setText(decimalNumber);

            if (item.isBackendItem) {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_conciliate_item_backend, null));
            } else {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_launcher, null));
            }

            viewHolder.switchSelected.setOnCheckedChangeListener(null);
            viewHolder.switchSelected.setChecked(item.selected);
            viewHolder.switchSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean aBoolean) {
                    item.selected = aBoolean;
                    item.disabled = !aBoolean;

                    // An adjacent entry with the same SKU is the other side of the conflict;
                    // selecting this one deselects and disables it
                    boolean doInLoop = false;

                    //Before
                    if (position > 0 && getItem(position - 1) != null) {
                        // Only Special neighbors are candidates, matched the same way as cart
                        // items.
                        if (getItemViewType(position - 1) == TYPE_SPECIAL) {
                            Special prevItem = (Special) getItem(position - 1);
                            if (prevItem.Sku.equals(item.Sku)) {
                                doInLoop = true;
                                if (aBoolean) {
                                    prevItem.disabled = true;
                                    prevItem.selected = false;
                                } else {
                                    if (!prevItem.selected) {
                                        item.disabled = false;
                                    }
                                }
                            }
                        }
                    }

                    //After
                    if (!doInLoop) {
                        if (items.size() > position + 1) {
                            if (getItem(position + 1) != null) {
                                if (getItemViewType(position + 1) == TYPE_SPECIAL) {
                                    Special nextItem = (Special) getItem(position + 1);
                                    if (nextItem.Sku.equals(item.Sku)) {
                                        if (aBoolean) {
                                            nextItem.disabled = true;
                                            nextItem.selected = false;
                                        } else {
                                            if (!nextItem.selected) {
                                                item.disabled = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            });

        } else if (getItemViewType(position) == TYPE_ADDRESS) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_different_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Addresses reuse the item layout: the Id becomes the title, the SKU line carries the
            // address text, and quantity, picture and price are hidden.
            final Address item = (Address) getItem(position);

            viewHolder.labTitle.setText(item.Id);
            // Fields are joined with single spaces; a null field appears as the text "null"
            // through string concatenation.
            viewHolder.labSku.setText(item.Address1 + " " + item.City + " " + item.State + " " + item.County);
            viewHolder.labQuantity.setVisibility(View.GONE);
            viewHolder.imgPicture.setVisibility(View.GONE);

            if (item.isBackendItem) {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_conciliate_item_backend, null));
            } else {
                viewHolder.imgItemType.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_launcher, null));
            }

            viewHolder.layoutPrice.setVisibility(View.GONE);
            viewHolder.switchSelected.setOnCheckedChangeListener(null);
            viewHolder.switchSelected.setChecked(item.selected);
            // Selecting an address deselects and disables an adjacent Address with the same Id,
            // following the same before-then-after order as the other types.
            viewHolder.switchSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean aBoolean) {
                    item.selected = aBoolean;
                    item.disabled = !aBoolean;

                    // An adjacent entry with the same Id is the other side of the conflict;
                    // selecting this one deselects and disables it
                    boolean doInLoop = false;

                    //Before
                    if (position > 0 && getItem(position - 1) != null) {
                        if (getItemViewType(position - 1) == TYPE_ADDRESS) {
                            Address prevItem = (Address) getItem(position - 1);
                            // Addresses pair on Id rather than SKU, and prevItem.Id must be
                            // non-null for this equals call.
                            if (prevItem.Id.equals(item.Id)) {
                                doInLoop = true;
                                if (aBoolean) {
                                    prevItem.disabled = true;
                                    prevItem.selected = false;
                                } else {
                                    if (!prevItem.selected) {
                                        item.disabled = false;
                                    }
                                }
                            }
                        }
                    }

                    //After
                    if (!doInLoop) {
                        if (items.size() > position + 1) {
                            if (getItem(position + 1) != null) {
                                if (getItemViewType(position + 1) == TYPE_ADDRESS) {
                                    Address nextItem = (Address) getItem(position + 1);
                                    if (nextItem.Id.equals(item.Id)) {
                                        if (aBoolean) {
                                            nextItem.disabled = true;
                                            nextItem.selected = false;
                                        } else {
                                            if (!nextItem.selected) {
                                                item.disabled = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            });

        } else {
            // Header rows use their own layout without a ViewHolder and look up the text view on
            // every bind.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_item_header, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text);
            // Any entry that matched none of the data types lands here and must be a String, or
            // this cast throws ClassCastException.
            String item = (String) getItem(position);
            text.setText(item);
        }
        return convertView;
    }

    /**
     * Replaces the contents in place, keeping the same list instance that getItems hands out, then
     * redraws.
     */
    public void reloadItems(List<Object> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so callers read the selected and disabled flags set by the
     * switches. Adding or removing through it does not trigger notifyDataSetChanged.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * Caches the item layout's child views once per inflated row. It is stored as the row's tag so
     * rebinding skips findViewById.
     */
    private class ViewHolder {

        ImageView imgItemType;
        ImageView imgPicture;
        TextView labTitle;
        TextView labSku;
        LinearLayout layoutPrice;
        TextView labPrice;
        TextView labCents;
        TextView labQuantity;
        Switch switchSelected;

        public ViewHolder(View v) {

            imgItemType = (ImageView) v.findViewById(R.id.stencil__conciliation_type_image);
            imgPicture = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            labTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labSku = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            layoutPrice = (LinearLayout) v.findViewById(R.id.layout_price);
            labPrice = (TextView) v.findViewById(R.id.stencil__item_price);
            labCents = (TextView) v.findViewById(R.id.stencil__item_cents);
            labQuantity = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
            switchSelected = (Switch) v.findViewById(R.id.switch_item_select);
        }
    }
}
