/*
 * Backs a list of selected contact phone numbers held in a map from phone to contact; a row's
 * position picks the phone at that index of the map's key iteration order. A contact whose title
 * is one character is shown as a letter heading row; any other is shown with its name, the phone
 * type label and, when the phone carries a validation value, an accept or reject icon. Each row's
 * delete icon reports its phone and contact to the remove listener, which must change the data
 * itself, since the adapter never edits the map, and setData swaps the map without notifying the
 * list.
 */
package com.nordenia.share.adapter;

import android.app.Activity;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.share.entity.Contact;
import com.nordenia.share.entity.ContactPhone;
import com.nordenia.stencil.lib.R;

import java.util.Map;

/**
 * Adapter for list contacts. Each contact is shown in row style by 2 TextView fields
 * of name and phone type (Home, Cell, etc...) and data fields represent the list of contacts
 */
public class UserSelectListAdapter extends BaseAdapter {

    private static final String TAG = UserSelectListAdapter.class.getName();
    private Activity activity;
    private Map<ContactPhone, Contact> items;
    /**
     * One holder field is reassigned on every getView call and used only within that call.
     */
    private ViewHolder holder;
    private RemoveListener removedListener;

    private static class ViewHolder {
        TextView name;
        LinearLayout headingLL;
        TextView headingTV;
        LinearLayout nameLL;
        TextView phoneType;
        ImageView deleteIV;
        public ImageView validIV;
    }

    public UserSelectListAdapter(Activity activity, Map<ContactPhone, Contact> data) {
        Log.i(TAG, TAG);
        this.activity = activity;
        this.items = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated with a null parent, so the inflater applies no layout parameters from the
            // row's root.
            convertView = inflater.inflate(R.layout.layout_contact_user_selected, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.nameTV_select);
            holder.headingLL = (LinearLayout) convertView.findViewById(R.id.headingLL_select);
            holder.headingTV = (TextView) convertView.findViewById(R.id.headingTV_select);
            holder.nameLL = (LinearLayout) convertView.findViewById(R.id.nameLL_select);
            holder.deleteIV = (ImageView) convertView.findViewById(R.id.deleteIV_select);
            holder.validIV = (ImageView) convertView.findViewById(R.id.validationIV_select);
            holder.phoneType = (TextView) convertView.findViewById(R.id.kindTV_select);
            convertView.setTag(holder);

        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }


        // Retrieve item

        if (position < items.size()) {
            // The phone is the key at this index of the map's iteration order; the contact is then
            // looked up by that key.
            final ContactPhone phone = (ContactPhone) getItem(position);
            final Contact contact = items.get(phone);

            holder.nameLL.setVisibility(View.VISIBLE);

            // A title of length one marks a heading row, e.g. "A" hides the name block and shows
            // the letter at size 30 on a transparent background.
            if (contact != null && contact.getTitle().length() == 1) {
                //first letter heading
                holder.nameLL.setVisibility(View.GONE);
                holder.headingLL.setVisibility(View.VISIBLE);
                holder.headingTV.setText(contact.getTitle());
                holder.headingTV.setTextSize(30f);
                holder.headingLL.setBackgroundColor(convertView.getResources().getColor(android.R.color.transparent));
            } else {
                //contact name
                holder.nameLL.setVisibility(View.VISIBLE);
                holder.headingLL.setVisibility(View.GONE);
                holder.name.setText(contact.getTitle());
                // The phone type code is turned into the platform's string resource for labels
                // such as Home or Mobile.
                holder.phoneType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phone.phoneType));
                // Compared case-insensitively with "mobile": "MOBILE" shows the accept icon, any
                // other non-empty value the reject icon, and null or empty hides the icon, which
                // matters because a recycled row may still show an earlier icon.
                if (phone.validation != null && !phone.validation.isEmpty()) {
                    if (phone.validation.toLowerCase().equals("mobile")) {
                        holder.validIV.setVisibility(View.VISIBLE);
                        holder.validIV.setImageResource(R.drawable.ic_okey);
                    } else {
                        holder.validIV.setVisibility(View.VISIBLE);
                        holder.validIV.setImageResource(R.drawable.ic_reject);
                    }
                } else {
                    holder.validIV.setVisibility(View.GONE);
                }

            }

            // Replaced on every bind so the captured phone and contact follow the row's current
            // position; nothing is removed here, only reported.
            holder.deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removedListener != null) {
                        removedListener.notifyRemoved(phone, contact);
                    }
                }
            });


        }

        return convertView;
    }


    /**
     * No change notification is sent, so callers must call notifyDataSetChanged after swapping the
     * map.
     */
    public void setData(Map<ContactPhone, Contact> data) {
        this.items = data;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Each call copies the key set into a new array, so the cost grows with the map size; i
        // must be below getCount.
        return items.keySet().toArray()[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    public void setRemovedListener(RemoveListener listener) {
        removedListener = listener;
    }

    public interface RemoveListener {
        void notifyRemoved(ContactPhone contactPhone, Contact contact);
    }

    public interface CheckListener {
        void notifyChecked(Contact contact);
    }


}
