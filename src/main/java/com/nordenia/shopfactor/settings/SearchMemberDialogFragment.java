/*
 * Lets the user look up a member by name and state, then hands the chosen member to a listener.
 * When the view is created, the state selector is filled from the "States_en" setting or a bundled
 * default, and the search button is enabled only while the name field has text. A search shows a
 * spinner and sends a "PPSearchMember" message with this fragment as listener. The reply is parsed
 * with Gson and either fills the result list or shows a not-found alert. Tapping a result closes
 * the dialog and passes that Consumer to SearchMemberListener.
 */
package com.nordenia.shopfactor.settings;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberConsumerResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchMemberDialogFragment extends BaseDialogFragment
        implements TaskListener, PopupEditAdapter.OnPopUpItemClickListener,
        AdapterView.OnItemClickListener {


    private SearchMemberListener listener;

    private PopupEditAdapter mAdapterStates;

    /**
     * States parsed from the settings JSON and shown by the selector; the search sends the id the
     * selector reports.
     */
    private State[] mListStates;

    @Inject
    private CommonsService commonModuleManager;

    private PopupEditText name;

    private ListView listResult;

    private TextView resultTitle;

    private Button searchMemberButton;

    private ResultSearchMemberAdapter adapterResult;

    /**
     * Spinner shown during a search and hidden by onResponse or onError.
     */
    private DialogFragment progress;

    public static SearchMemberDialogFragment newInstance() {
        SearchMemberDialogFragment pinDialogFragment = new SearchMemberDialogFragment();
        return pinDialogFragment;
    }

    @Override
    public void onPopUpItemClick(View view, PopUpMenuItem popUpMenuItem, int mPosition) {

    }



    /**
     * Holds the two text views of a result row. It is stored as the row's tag, so recycled rows
     * skip findViewById.
     */
    class ViewHolder
    {
        TextView sponsorName;
        TextView sponsorId;
    }

    /**
     * Without a listener a tap does nothing. With one, the dialog is dismissed first and then the
     * consumer at the tapped row is delivered.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Consumer consumer = (Consumer) listResult.getItemAtPosition(position);
        if(listener != null){
            this.dismiss();
            listener.onResultMember(consumer);
        }
    }

    public interface SearchMemberListener {
        void onResultMember(Consumer consumer);
    }

    public void setSearchMemberListener(SearchMemberListener listenerSearch) {
        this.listener = listenerSearch;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Request a window without the title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.stencil_search_member_dialog, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();

        Window window = getDialog().getWindow();

        // Tablets get a centred dialog at 85% of the screen width, so 1280 pixels gives 1088.
        // Other devices fill the whole window.
        if(isTablet()){
            Point size = new Point();
            // Store dimensions of the screen in `size`
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            // Set the width of the dialog proportional to 85% of the screen width
            int width = size.x;
            window.setLayout((int) (width * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }    else
        {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bind the views from the layout to local fields

        name = (PopupEditText) view.findViewById(R.id.stencil__search_member_name);
        mAdapterStates = (PopupEditAdapter) view.findViewById(R.id.stencil__search_member_state);
        resultTitle = (TextView) view.findViewById(R.id.stencil__search_member_result_text);
        searchMemberButton = (Button) view.findViewById(R.id.stencil__search_member_button);
        searchMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchMemberInfo();
            }
        });

        listResult = (ListView) view.findViewById(R.id.stencil__result_list);
        listResult.setOnItemClickListener(this);
        List<Consumer> list =  new ArrayList<Consumer>();
        adapterResult =  new ResultSearchMemberAdapter(getActivity(), list);
        listResult.setAdapter(adapterResult);
        // Runs after the views are bound, because it configures mAdapterStates.
        loadSettingsData();
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the button disabled while the name is empty; searchMemberInfo still checks
                // the length itself.
                searchMemberButton.setEnabled(s.length() > 0);
            }
        });
    }

    /**
     * Takes the value of the "States_en" setting, and the last matching entry wins because the
     * loop does not stop early. It falls back to the SETTINGS_STATES_DEFAULT string when no such
     * setting exists or its JSON cannot be parsed as a State array. The selector is then filled
     * and position 0 is preselected.
     */
    private void loadSettingsData(){
        String statesValue = null;
        List<Setting> settings = commonModuleManager.getSettings();
        for(Setting setting : settings){
            if(setting.key.equals("States_en")){
                statesValue = setting.value;
            }
        }
        if(statesValue == null){
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }
        try{
            mListStates = new Gson().fromJson(statesValue, State[].class);
        }catch (JsonSyntaxException e){
            e.printStackTrace();
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
            mListStates = new Gson().fromJson(statesValue, State[].class);
        }
        int defaultStatePosition = 0;
        mAdapterStates.setPopUpMenu(mListStates);
        mAdapterStates.setOnPopUpItemClickListener(this);
        mAdapterStates.setItemPopUp(defaultStatePosition);
    }
    /**
     * Splits the name on single spaces. The first piece is the first name, and a last name is sent
     * only when there are exactly two pieces. For example, "Ana Lopez" sends FirstName "Ana" and
     * LastName "Lopez", while "Ana" or "Ana Maria Lopez" send an empty LastName. MemberType is
     * always "Promoter", and the selected state is added.
     */
    private void searchMemberInfo() {
        if (name.getText().toString().length() > 0) {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
            String[] parts = name.getText().toString().split(" ");
            String lastName = "";
            String firtName = parts.length > 0 ? parts[0] : "";
            if (parts.length == 2) {
                lastName = parts[1];
            }
            JSONObject jsonObject  =new JSONObject();
            try {
                jsonObject.put("FirstName", firtName);
                jsonObject.put("LastName", lastName);
                jsonObject.put("MemberType", "Promoter");
                jsonObject.put("State", mAdapterStates.getIdPopUp());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This fragment is the TaskListener, so the reply arrives in onResponse or onError.
            MessengerTask.execute(getActivity(), this, jsonObject.toString(), "PPSearchMember");
        }
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {

    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {

    }

    @Override
    public void onResponse(String messageType, String msg) {
        // The spinner is hidden before parsing, so it goes away even if Gson throws on the reply.
        dismissDialogOnTop(progress);
        Gson gson = new Gson();
        proccessPPSearchMember(gson.fromJson(msg, SearchMemberConsumerResponse.class));
    }

    /**
     * A null or empty Members list hides the result title and list and shows a not-found alert.
     * Otherwise both are made visible and the adapter's rows are replaced by the new members.
     */
    private void proccessPPSearchMember(SearchMemberConsumerResponse jsonResult) {

        if(jsonResult.Members != null && jsonResult.Members.size() > 0){

            resultTitle.setVisibility(View.VISIBLE);
            listResult.setVisibility(View.VISIBLE);
            // Reload the list with the found members
            adapterResult.reloadData(jsonResult.Members);

        }else{

            resultTitle.setVisibility(View.GONE);
            listResult.setVisibility(View.GONE);

            String messageError = getResources().getString(R.string.stencil__promoter_not_found);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, "Error", messageError, getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
        // Only hides the spinner; the previous results stay as they were.
        dismissDialogOnTop(progress);
    }

    /**
     * Row adapter for the search results. The list given to the constructor is also handed to
     * ArrayAdapter, so both share one backing list.
     */
    private class ResultSearchMemberAdapter  extends ArrayAdapter{

        private Context context;
        private List<Consumer> list;


        /**
         * Changes the shared list in place rather than replacing it, so ArrayAdapter's count and
         * items stay in step. notifyDataSetChanged then redraws the ListView.
         */
        public void reloadData(List<Consumer> list_consumer)
        {
            list.clear();
            list.addAll(list_consumer);
            this.notifyDataSetChanged();
        }

        public ResultSearchMemberAdapter(Context context, List<Consumer> list) {
            super(context, 0,list);
            this.context = context;
            this.list = list;
        }

        /**
         * Reuses convertView and its ViewHolder when one is given, otherwise inflates a new row
         * and attaches a holder. A consumer with FirstName "Ana", LastName "Lopez" and MemberId 42
         * shows "Ana Lopez" and " (#42)". A null entry leaves whatever text the recycled row
         * already had.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View inflaterView = convertView;

            if(inflaterView == null)
            {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflaterView = infalInflater.inflate(R.layout.stencil__result_search_member_item, null);

                holder = new ViewHolder();
                holder.sponsorName = (TextView) inflaterView.findViewById(R.id.stencil__search_member_name);
                holder.sponsorId = (TextView) inflaterView.findViewById(R.id.stencil__search_member_id);

                inflaterView.setTag(holder);
            }else
            {
                holder = (ViewHolder) inflaterView.getTag();
            }

            if (list != null)
            {

                Consumer consumer =  list.get(position);
                if(consumer != null)
                {
                    holder.sponsorName.setText(consumer.FirstName + " " + consumer.LastName);
                    holder.sponsorId.setText(" (#"+consumer.MemberId+")");

                }
            }

            return inflaterView;
        }

    }

}
