/*
 * Shows the messages from MessagesService in a ListView, filled first by a direct getMessages()
 * call when the view is built and then by a MessagesLoader whose results replace the adapter's
 * data. When a load finishes, the list is shown if it has rows and the no-content layout is shown
 * if it has none. Tapping a message marks it read through the service, refreshes the adapter and
 * sends a ViewContent or CloseContent log to TTAHelper, chosen by the item's opened flag. onResume
 * sets the action-bar title and builds a HelpManager for this screen's section id and the current
 * member.
 */
package com.nordenia.stencil.lib.ui.message;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.ui.adapter.CustomAdapterMessage;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.suggestions.SuggestionsDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

public class MessagesFragment extends BaseFragment implements CustomAdapterMessage.OnMessageClickListener, LoaderManager.LoaderCallbacks<List<Messages>>, View.OnClickListener {

    /**
     * Fixed screen name passed as the second argument of each TTA log this fragment sends.
     */
    private final String ttaTitle = "Messages";
    
    private ListView list;
    private CustomAdapterMessage adapter;
    /**
     * Layout shown in place of the list when a load returns no rows.
     */
    private LinearLayout textWaitDownload;
    
    @Inject
    private MessagesService messageService;
    
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    
    @Inject
    private TTAHelper ttaService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_messages, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        list = (ListView) view.findViewById(R.id.stencil__messages_main_list);
        textWaitDownload = (LinearLayout) view.findViewById(R.id.layout_no_content_message);
        
        // The adapter starts with the service's current messages, so rows appear before the loader
        // delivers. It must exist before onLoadFinished runs, and it does, because onViewCreated
        // runs before onActivityCreated starts the loader.
        adapter = new CustomAdapterMessage(getActivity(), messageService.getMessages(), ttaService);
        adapter.setOnMessageClickListener(this);
        
        list.setAdapter(adapter);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        ActionBarCustomizationUtil.makeActionBar(
                getString(R.string.stencil__message_title), 
                "", 
                0,    
                null,
                getActivity()
                );
        
        final String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        HelpManager helpManager = new HelpManager(getActivity(), getSectionId(), memberId);
    }
    
    @Override
    public String getSectionId(){
        return "ListingMessages";
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // immediately create the Loader
        getLoaderManager().initLoader(0, null, this);
    }
    
    
    @Override
    public Loader<List<Messages>> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<List<Messages>> loader = null;

        // The id and args are ignored, so any id gives the same loader built over the injected
        // service.
        loader = new MessagesLoader(getActivity(), this.messageService);
        // Set a throttle of 100ms
        loader.setUpdateThrottle(100L);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Messages>> loader, List<Messages> datas) {
        // swap replaces the adapter contents with the loaded list. Visibility is then decided from
        // the adapter's count, so an empty result hides the list and shows the no-content layout.
        adapter.swap(datas);
        
        if(adapter.getCount() != 0)
        {
        	list.setVisibility(View.VISIBLE);
        	textWaitDownload.setVisibility(View.GONE);
        }
        else
        {
        	list.setVisibility(View.GONE);
        	textWaitDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is released here, and the adapter keeps the data it was last given.
     */
    @Override
    public void onLoaderReset(Loader<List<Messages>> loader) {
    }


    @Override
    public void onClick(View v) {
        
        final SuggestionsDialogFragment dialog = new SuggestionsDialogFragment();
        dialog.show(getActivity().getSupportFragmentManager(), "dialogSuggestions");
    }

    @Override
    public void OnMessageClick(int position, Messages item) {
        // The item is marked read and the tapped position is passed to the adapter before the
        // redraw, so the row changes at once.
        this.messageService.setAsReaded(item.getId());
        this.adapter.setClick(position);
        this.adapter.notifyDataSetChanged();
        
        // TTA - interaction
        if(!item.getOpened()){
            // The log type follows the item's opened flag as it stands at this point: an item not
            // yet opened logs ViewContent, and an opened one logs CloseContent.
            ttaService.sendLog(
                    "ViewContent", 
                    ttaTitle, 
                    item.getTitle(), 
                    "", 
                    "", 
                    "");
        } else {
            ttaService.sendLog(
                    "CloseContent", 
                    ttaTitle, 
                    item.getTitle(), 
                    "", 
                    "", 
                    "");
        }
    }
 
}
