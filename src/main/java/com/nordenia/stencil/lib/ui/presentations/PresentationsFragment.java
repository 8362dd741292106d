/*
 * Lists the stored presentations in a RecyclerView and switches between a browse mode and an edit
 * mode from the action bar. The list is loaded from PresentationService in onViewCreated and is
 * loaded again in onRefresh, which PresentationCreator calls through RefreshListener.
 * updateActionBar picks the bar layout from the edit flag and the item count, so it needs both the
 * adapter and the empty-state view to exist first. Leaving edit mode writes the adapter's working
 * list back through updatePresentations; in browse mode, tapping a thumbnail opens AssetsFragment.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PresentationsFragment extends BaseFragment implements PresentationCreator.RefreshListener {

	/**
	 * Display format for creation dates. The stored string is first parsed with
	 * Presentation.formatter and then formatted again here, with month names taken from the
	 * default locale.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");

	@Inject
	private PresentationService mPresentationService;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	private RecyclerView mRecyclerView;
	private PresentationCreator mPresentationCreator;
	private PresentationAdapter adapter;

	/**
	 * Drives both the action bar layout and how each row binds; only
	 * onPresentationEditClickListener flips it.
	 */
	private boolean isInEditMode;

	/**
	 * Set again on each non-edit pass of updateActionBar and handed to PresentationCreator; in
	 * edit mode it keeps whatever view was set last.
	 */
	private TextView rightButton;
	/**
	 * Assigned at the end of onViewCreated and read by updateActionBar, so updateActionBar must
	 * not run before the view exists.
	 */
	private View noPresentationsDialog;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_presentations, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		adapter = new PresentationAdapter();
		mRecyclerView.setAdapter(adapter);

		// The adapter was just created, so clear finds nothing to remove. The list is loaded here
		// and through onRefresh, but not again in onResume.
		adapter.clear();
		adapter.addAll(mPresentationService.getPresentations());
		adapter.notifyDataSetChanged();
		noPresentationsDialog = view.findViewById(R.id.presentation__no_presentations_layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();

		String memberId=Utils.getCurrentMemberId(getActivity(),mobileLibraryManager);
		// The instance is not kept; only its construction is used.
		new HelpManager(getActivity(), this.getSectionId(),memberId);
	}

	@Override
	public String getSectionId() {
		return "Presentations";
	}

	private void updateActionBar() {
		// There are three layouts: in edit mode a text "ready" button that ends editing; with
		// items, a new button plus an edit icon on the right; with no items, the empty-state view
		// and no edit button.
		if (isInEditMode) {
			ActionBarCustomizationUtil
					.makeActionBar("",
							getString(R.string.presentations__edit_ready),
							onPresentationEditClickListener,
							getActivity());
		} else if (adapter.getItemCount() > 0) {
				ActionBarCustomizationUtil.makeActionBar("", "", R.drawable.ic_presentations_new, onPresentationClickListener, getActivity());
				rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity())
						.findViewById(R.id.actionbar_right_send);
			rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_presentations_edit, 0, 0, 0);
			rightButton.setBackgroundResource(0);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(onPresentationEditClickListener);
			LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) rightButton.getLayoutParams();
			// setMargins takes pixels, so the 40 on each side does not scale with screen density.
			parameter.setMargins(40, parameter.topMargin, 40, parameter.bottomMargin);
			rightButton.setLayoutParams(parameter);

			noPresentationsDialog.setVisibility(View.GONE);
		} else {
			noPresentationsDialog.setVisibility(View.VISIBLE);
					ActionBarCustomizationUtil.makeActionBar("", "", R.drawable.ic_presentations_new, onPresentationClickListener, getActivity());
				// In the empty case this is a different view (actionbar_right), and it gets no
				// click listener.
				rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity())
						.findViewById(R.id.actionbar_right);
		}
	}
	private OnClickListener onPresentationClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// On reclick of +Presentations
			if (mPresentationCreator != null && mPresentationCreator.isVisible()) {
				mPresentationCreator.closeFloatingView();
			} else {
				mPresentationCreator = PresentationCreator.openPresentationCreator(getActivity(),
						mPresentationService,
						PresentationsFragment.this,
						rightButton);
			}
		}
	};

	private OnClickListener onPresentationEditClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Saves only when edit mode ends. The adapter list then holds the rows left after
			// deletes and the names typed into the bound fields. For example, deleting one of
			// three rows and tapping ready passes two presentations.
			if (isInEditMode) {
				mPresentationService.updatePresentations(adapter.presentations);
			}
			// The bar is rebuilt and every row is rebound, so the delete buttons and the field
			// enabling follow the new flag.
			isInEditMode = !isInEditMode;
			updateActionBar();
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onRefresh() {
		// Reloads the whole list from the service, which drops any deletes not yet saved in the
		// adapter.
		adapter.clear();
		adapter.addAll(mPresentationService.getPresentations());
		adapter.notifyDataSetChanged();
		updateActionBar();
	}

	private class PresentationAdapter extends RecyclerView.Adapter<ViewHolder> {

		/**
		 * A working copy: deletes in edit mode change only this list until updatePresentations is
		 * called.
		 */
		private List<Presentation> presentations = new ArrayList<>();

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflating without a parent means the layout_ attributes on the item's root are not
			// applied.
			return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_presentation,
					null));
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			final Presentation presentation = presentations.get(position);
			// Rows with assets show linear1 and empty rows show linear2. Both name fields get the
			// same text and background, so whichever layout is visible shows the name.
			if(presentation.assets.size()>0){
				holder.linear1.setVisibility(View.VISIBLE);
				holder.linear2.setVisibility(View.INVISIBLE);
			}else{
				holder.linear1.setVisibility(View.INVISIBLE);
				holder.linear2.setVisibility(View.VISIBLE);
			}
			// Detach both fields before their text changes, so the new row's name is not written
			// into the presentation that this holder showed before.
			holder.presentationName.setPresentation(null);
			holder.presentationName2.setPresentation(null);
			holder.presentationName.setText(presentation.name);
			holder.presentationName.setBackgroundResource(Presentation.PresentationType.createPresentationType(presentation.backgroundImageName).bgImgId);
			holder.presentationName2.setText(presentation.name);
			holder.presentationName2.setBackgroundResource(Presentation.PresentationType.createPresentationType(presentation.backgroundImageName).bgImgId);
			try {
				// If parsing fails, the date view keeps the text from the row this recycled holder
				// showed before.
				holder.presentationDate.setText(formatter.format(Presentation.formatter.parse(presentation.creationDate)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.presentationDelete.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);


			holder.presentationDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the presentation by object rather than by position, so it stays
					// correct after earlier removals shift positions.
					presentations.remove(presentation);
					notifyDataSetChanged();
				}
			});

			// Only in edit mode are the name fields bound to the presentation and enabled. The
			// thumbnail click is cleared so that tapping while editing does not navigate away.
			if (isInEditMode) {
				holder.presentationName.setPresentation(presentation);
				holder.presentationName.setEnabled(true);
				holder.presentationName2.setPresentation(presentation);
				holder.presentationName2.setEnabled(true);
				holder.presentationThumb.setOnClickListener(null);
			} else {
				holder.presentationName.setPresentation(null);
				holder.presentationName.setEnabled(false);
				holder.presentationName2.setPresentation(null);
				holder.presentationName2.setEnabled(false);
				holder.presentationThumb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the full working list together with the tapped presentation.
						replaceCurrentFragment(AssetsFragment.newInstance(presentations, presentation));
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return presentations.size();
		}

		public void addAll(Collection<Presentation> list) {
			presentations.addAll(list);
		}

		public void clear() {
			presentations.clear();
		}
	}

	private class ViewHolder extends RecyclerView.ViewHolder {

		private ImageView presentationThumb;
		private PresentationNameEditText presentationName;
		private PresentationNameEditText presentationName2;
		private TextView presentationDate;
		private View presentationDelete;
		private View linear1;
		private View linear2;
		private View showme;

		public ViewHolder(View view) {
			super(view);
			ValidatorUtils.getAllPopupEditTextFromView(view);
			presentationThumb = (ImageView) view.findViewById(R.id.presentation__thumb);
			presentationName = (PresentationNameEditText) view.findViewById(R.id.presentation__name);
			presentationName2 = (PresentationNameEditText) view.findViewById(R.id.presentation__name2);
			presentationDate = (TextView) view.findViewById(R.id.presentation__date);
			presentationDelete = view.findViewById(R.id.presentation__delete);
			// Each holder gets the same cover image once, at creation; binding never changes it.
			presentationThumb.setImageResource(R.drawable.presentation_cover_thumb);
			linear1 = view.findViewById(R.id.relativeLayout);
			linear2 = view.findViewById(R.id.relativeLayout2);
			showme = view.findViewById(R.id.presentation__showme);
			// Set once per holder because the target does not depend on which row is bound.
			showme.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PresentationHelpFragment frag = new PresentationHelpFragment();
					replaceCurrentFragment(frag);
				}
			});
		}
	}
}
