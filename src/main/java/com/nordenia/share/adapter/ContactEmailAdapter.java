/*
 * Backs a list of e-mail contacts, each row showing the full name and address with a remove icon.
 * The adapter keeps its own list, filled from the constructor argument and grown by addItem.
 * Clicking a row's remove icon deletes that entry, refreshes the list and then tells the optional
 * delete listener, which receives no argument saying which entry went.
 */
package com.nordenia.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.share.entity.ContactEmail;
import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.List;

public class ContactEmailAdapter extends BaseAdapter {
    private OnDeleteItemListener mOnDeleteItemListener;
    private Context ctx;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds a copy of the constructor's elements, so later changes to the caller's list are not
     * seen; getItems returns this live list itself.
     */
    private List<ContactEmail> items = new ArrayList<>();

    public interface OnDeleteItemListener{
        void onDeleteItem();
    }

    public ContactEmailAdapter(Context context, List<ContactEmail> objects){
        super();
        ctx = context;
        mLayoutInflater = LayoutInflater.from(context);
        items.addAll(objects);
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
        // Ids are positions, so the id of an entry shifts when an earlier entry is removed.
        return position;
    }

    public void addItem(ContactEmail item){
        items.add(item);
        notifyDataSetChanged();
    }

    public List<ContactEmail> getItems(){
        return items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.stencil__dialogfragment_share_by_email_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            // The holder is stored on the row so a recycled row skips the view lookups.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContactEmail email = (ContactEmail) getItem(position);

        // First and last name are joined by one space, e.g. "A" and "B" give "A B".
        viewHolder.labName.setText(email.firstName +" "+ email.lastName);
        viewHolder.labEmail.setText(email.email);

        // A new listener replaces the old one each time a row is bound, so a recycled row removes
        // the entry it was last bound to.
        viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list shrinks before the listener runs, so onDeleteItem already sees the
                // shortened list through getItems.
                items.remove(position);
                notifyDataSetChanged();

                if(mOnDeleteItemListener != null){
                    mOnDeleteItemListener.onDeleteItem();
                }
            }
        });

        return convertView;
    }

    public void setOnDeleteItemListener(OnDeleteItemListener onDeleteItemListener){
        this.mOnDeleteItemListener = onDeleteItemListener;
    }

    private class ViewHolder{
        ImageView imgRemove;
        TextView labName;
        TextView labEmail;

        public ViewHolder(View v){
            imgRemove = (ImageView) v.findViewById(R.id.delete_share_item);
            labName = (TextView) v.findViewById(R.id.stencil__share_item_name);
            labEmail  = (TextView) v.findViewById(R.id.stencil__share_item_email);
        }
    }
}
