/*
 * Shows shipment tracking entries, one row per Track, with the company and the tracking number.
 * onBindViewHolder swaps the company value for a display name when the map has a key for it, and
 * stores the Track on the row view as its tag. The one click listener reads that tag back and
 * passes the Track's url to the OnTrackNumberListener given to the constructor.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.Track;
import com.nordenia.stencil.lib.R;

import java.util.List;
import java.util.Map;

public class OrderTrackingAdapter extends RecyclerView.Adapter<OrderTrackingAdapter.TrackViewHolder> {

    private final List<Track> tracks;

    private final Map<String, String> mOrderTrackingCompanies;

    private final OnTrackNumberListener mOnTrackNumberListener;

    public OrderTrackingAdapter(List<Track> tracks, Map<String, String> orderTrackingCompanies,
                                OnTrackNumberListener listener) {
        this.tracks = tracks;
        mOrderTrackingCompanies = orderTrackingCompanies;
        mOnTrackNumberListener = listener;
    }

    @Override public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.stencil__item_tracking, parent, false);
        itemView.setOnClickListener(clickListener);
        return new TrackViewHolder(itemView);
    }

    @Override public void onBindViewHolder(TrackViewHolder holder, int position) {
        Track track = tracks.get(position);
        String company = track.company;
        // If the map has no key for the company, the raw company value is shown unchanged.
        if (mOrderTrackingCompanies.containsKey(track.company)) {
            company = mOrderTrackingCompanies.get(track.company);
        }
        holder.companyTv.setText(company);
        holder.idTv.setText(track.trackNumber);
        // The tag is reset on every bind because row views are recycled; clickListener relies on
        // it to know which Track a tapped row now shows.
        holder.itemView.setTag(track);
    }

    @Override public int getItemCount() {
        return tracks.size();
    }

    /**
     * One instance serves every row built in onCreateViewHolder; the listener receives only the
     * url, not the Track.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Track track = (Track) v.getTag();
            mOnTrackNumberListener.onClick(track.url);
        }
    };

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TextView idTv;

        TextView companyTv;

        public TrackViewHolder(View itemView) {
            super(itemView);
            idTv = (TextView) itemView.findViewById(R.id.stencil__tracking_id);
            companyTv =
                    (TextView) itemView.findViewById(R.id.stencil__tracking_company);
        }
    }

    public interface OnTrackNumberListener {
        void onClick(String url);
    }
}
