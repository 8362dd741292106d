/*
 * Hosts a two-page cloud chat screen: a ViewPager with a conversations page and a broadcast page,
 * tabs bound to it, and a toolbar whose contacts icon opens the contacts list. The page fragments
 * are built once in onCreate and kept in fragmentList, which onViewCreated hands to the pager
 * adapter. On tablets both pages report picked items through onItemCloudChat, which adds the
 * picked fragment into a container beside the pager, and selecting a page removes fragments from
 * the hosting manager again. The activity action bar stays hidden from onResume until onStop.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.OnItemCloudChatListener;
import com.nordenia.level.app.chatsupport.adapter.CloudChatVPAdapter;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CloudChatFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, OnItemCloudChatListener {

    /**
     * Page indices follow the order in which onCreate adds the two fragments to fragmentList, so
     * conversations is 0 and broadcast is 1.
     */
    private static final int PAGE_CONVERSATION_POSITION = 0;
    private static final int PAGE_BROADCAST_POSITION = 1;

    /**
     * Filled only in onCreate. Because the instance is retained, the same page fragments are
     * reused when the view is rebuilt.
     */
    private List<BaseFragment> fragmentList = new ArrayList<>();
    private ImageView imgContactMenu;

    @NonNull
    public static CloudChatFragment newInstance() {
        return new CloudChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment skips onCreate on configuration changes, so fragmentList is not
        // filled a second time and the pages are not duplicated.
        setRetainInstance(true);
        final ConversationsCloudChatFragment conversationsCloudChatFragment = ConversationsCloudChatFragment.newInstance();
        // Any arguments given to this fragment go to the conversations page, such as the
        // channel_sid bundle that ContactsLevelFragment sets on tablets.
        conversationsCloudChatFragment.setArguments(getArguments());
        final BroadCastCloudChatFragment broadCastCloudChatFragment = BroadCastCloudChatFragment.newInstance();
        // Only tablets wire the listener, so on phones a picked item never reaches
        // onItemCloudChat.
        if(isTablet()) {
            conversationsCloudChatFragment.setOnItemCloudChatListener(this);
            broadCastCloudChatFragment.setOnItemCloudChatListener(this);
        }
        fragmentList.add(conversationsCloudChatFragment);
        fragmentList.add(broadCastCloudChatFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_cloud_chat, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager scopes the page fragments to this fragment rather than to the
        // activity.
        final CloudChatVPAdapter adapter = new CloudChatVPAdapter(getChildFragmentManager(), fragmentList);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        final TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.level_cloud_chat));
        toolbar.setNavigationIcon(R.drawable.ic_menu_menu);
        imgContactMenu = toolbar.findViewById(R.id.toolbar_contacts);
        imgContactMenu.setOnClickListener(this);

        ToolbarUtil.setDrawerMenu(toolbar);

        final ViewPager viewPagerCloudChat = (ViewPager) view.findViewById(R.id.viewpager_cloud_chat);
        viewPagerCloudChat.setAdapter(adapter);
        viewPagerCloudChat.addOnPageChangeListener(this);

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.view_pager_tab);
        tabLayout.setupWithViewPager(viewPagerCloudChat);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarCustomizationUtil.hideActionBar(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActionBarCustomizationUtil.showActionBar(getActivity());
    }

    @Override
    public void onClick(final View view) {
        addFragmentWithAnimation(ContactsLevelFragment.newInstance());
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // The contacts icon shows on the conversations page and on any unknown index, and is
        // hidden only on the broadcast page.
        switch (position) {
            case PAGE_CONVERSATION_POSITION:
                imgContactMenu.setVisibility(View.VISIBLE);
                break;
            case PAGE_BROADCAST_POSITION:
                imgContactMenu.setVisibility(View.GONE);
                break;
            default:
                imgContactMenu.setVisibility(View.VISIBLE);
                break;
        }

        // On tablets, every fragment in the hosting manager except the one at index 0 is removed,
        // one transaction each, so panes added by onItemCloudChat do not outlive a page switch.
        if (isTablet() && getFragmentManager() != null) {
            for (int i = 0; i < getFragmentManager().getFragments().size(); i++) {
                if (i != PAGE_CONVERSATION_POSITION) {
                    final Fragment fragment = getFragmentManager().getFragments().get(i);
                    getFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    @Override
    public void onItemCloudChat(@NonNull final Fragment fragment) {
        // When the fragment is detached there is no manager, and the pick is dropped.
        if(getFragmentManager() != null) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.frame_chat_container, fragment);
            transaction.commit();
        }
    }
}
