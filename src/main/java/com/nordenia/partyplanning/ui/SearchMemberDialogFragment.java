/*
 * Shows the members from a search response in a dialog with no title and hands the tapped member
 * to an optional listener. newInstance stores the response's members in a static list, and
 * onViewCreated binds that list to an adapter. A dialog therefore shows whatever the latest
 * newInstance call stored when its view is created. A listener must be set before the tap, or the
 * selection is dropped; any tap dismisses the dialog.
 */
package com.nordenia.partyplanning.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Static, so it is shared by every instance. Each newInstance call replaces it, and the list
     * shown comes from its value when the view is created.
     */
    private static List<Consumer> members = new ArrayList<Consumer>();
    public static String TAG = "SearchMemberDialogFragment";

    public static SearchMemberDialogFragment newInstance(SearchMemberResponse jsonResult) {
        SearchMemberDialogFragment dialog  = new SearchMemberDialogFragment();
        // Stores the response's list object itself, so the adapter is backed by that same list.
        members = jsonResult.Members;
        return dialog;
    }

    private ListView searchMemberList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The window feature is requested before the layout is inflated. Touches outside the
        // dialog do not cancel it, so it closes only through a tap on a row or other code.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.cashcarry__dialogfragment_search_member,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchMemberList = (ListView) view.findViewById(R.id.list_search_member);
        // Each row uses the member item layout, and getView inflates that same layout when it has
        // no view to reuse.
        ListAdapter customAdapter = new ListAdapter(getActivity(),R.layout.cashcarry__item_search_member, members);
        searchMemberList.setAdapter(customAdapter);
        searchMemberList.setOnItemClickListener(this);
    }
    public class ListAdapter extends ArrayAdapter<Consumer> {

        public ListAdapter(Context context, int resource, List<Consumer> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A recycled row view is reused when one is passed in; otherwise a new one is inflated
            // without a parent.
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.cashcarry__item_search_member, null);
            }

            Consumer host = getItem(position);

            if (host != null) {
                TextView name = (TextView) v.findViewById(R.id.saarch_member_name);

                // The label is first and last name joined by one space, e.g. "Jo" and "Lee" give
                // "Jo Lee".
                name.setText(host.FirstName+ " " +host.LastName);
            }

            return v;

        }

    }

    private OnItemSelectedListener listener;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The dialog is dismissed before the listener is told. With no listener set, the tap only
        // closes the dialog.
        dismiss();
        if(listener!=null) {
            // i indexes the list the adapter was built from.
            listener.onItemSelected((Consumer) adapterView.getItemAtPosition(i));
        }
    }

    /**
     * Implemented by whoever needs the chosen member; it receives the Consumer from the tapped
     * row.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(Consumer member);
    }

    public OnItemSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
