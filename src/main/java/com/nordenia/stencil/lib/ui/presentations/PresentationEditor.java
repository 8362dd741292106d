/*
 * Shows a floating panel, anchored to the presentations button of the parent view, that lists the
 * service's presentations with check boxes and lets the user save the asset into the checked ones,
 * optionally after adding a new draft presentation. The first button toggles a draft appended at
 * the end of the adapter's list. The second button runs a background save of the whole list, the
 * checked positions and the asset. The outer class, the adapter and the save task share that list,
 * the set of checked positions and the second button, whose enabled state each of them updates.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation.PresentationType;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.FloatingView;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PresentationEditor implements View.OnClickListener{

    private final Asset mAsset;
    private final PresentationService mPresentationService;
    private final TaskListener  mTaskListener;

    private Button mButton1;
    private Button mButton2;
    private FloatingView toolTipView;
    /**
     * Built once here; toggleVisibility builds a fresh FloatingView from it each time the panel
     * opens.
     */
    private FloatingView.Builder mFloatingViewBuilder;

    private PresentationAdapter adapter;

    private FrameLayout presentationsLayout;

    public PresentationEditor(PresentationService service, View parent, Asset asset, TaskListener listener) {
        mPresentationService = service;
        mTaskListener = listener;
        Context context = parent.getContext();

        // Inflated without a parent so that the floating view can host it as its own layout.
        presentationsLayout =
                (FrameLayout) LayoutInflater.from(context)
                        .inflate(R.layout.stencil__layout_presentations_add, null);

        mAsset = asset;

        mFloatingViewBuilder = new FloatingView.Builder(context)
                .withAnchor(parent.findViewById(R.id.btn_presentations))
                .withLayout(presentationsLayout)
                .withBackgroundColor(context.getResources().getColor(R.color.stencil__tooltip_background))
                .withGravity(Gravity.BOTTOM);

        adapter = new PresentationAdapter(context);
        RecyclerView mRecyclerView = (RecyclerView)presentationsLayout.findViewById(R.id.presentations__list);
        mRecyclerView.setAdapter(adapter);

        mButton1 = (Button) presentationsLayout.findViewById(R.id.presentations__button1);
        mButton2 = (Button) presentationsLayout.findViewById(R.id.presentations__button2);

        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);

        ValidatorUtils.getAllPopupEditTextFromView(presentationsLayout);
    }

    /**
     * Closes the panel if it is showing. Otherwise it reloads the list from the service, resets
     * both buttons to their idle labels and shows a new floating view. Reloading through
     * setPresentations also clears the checked positions and drops any draft left over from the
     * previous opening.
     */
    public void toggleVisibility() {
        if (toolTipView != null && toolTipView.isShown()) {
            toolTipView.remove();
        } else {
            setPresentations(mPresentationService.getPresentations());
            mButton1.setText(R.string.presentations__new_presentation);
            mButton2.setText(R.string.presentations__add);
            mButton2.setEnabled(false);
            toolTipView = mFloatingViewBuilder.build();
            toolTipView.show();
            // With nothing to choose from, a draft is started at once by simulating a press of the
            // first button.
            if (adapter.getItemCount() < 1) {
                mButton1.performClick();
            }
        }
    }
    public boolean isVisible() {
        return toolTipView != null && toolTipView.isShown();
    }

    /**
     * Clears the checked positions along with the list, so old indexes never point into the new
     * list.
     */
    private void setPresentations(List<Presentation> list) {
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View view) {
        // The first button acts as a toggle: in edit mode it cancels the draft, otherwise it
        // appends one. The second button starts a save.
        int i = view.getId();
        if (i == R.id.presentations__button1) {
            if (adapter.isInEditMode()) {
                adapter.cancelEdition();
                mButton1.setText(R.string.presentations__new_presentation);
                mButton2.setText(R.string.presentations__add);
                adapter.notifyDataSetChanged();
            } else {
                mButton1.setText(R.string.presentations__cancel);
                mButton2.setText(R.string.presentations__save_add);
                // Enabled at once because binding the draft checks its check box, which adds the
                // draft's position to the checked set.
                mButton2.setEnabled(true);
                Presentation newPresentation = new Presentation();
                newPresentation.isInEditMode = true;
                adapter.add(newPresentation);
                adapter.notifyDataSetChanged();
            }
        } else if (i == R.id.presentations__button2) {
            // Stays disabled until onPostExecute, so a second tap cannot start another save while
            // one is running.
            mButton2.setEnabled(false);
            new SaveAsyncTask().execute();

        }
    }

    /**
     * Shows a progress dialog through the task listener, saves off the main thread, then hides the
     * keyboard, dismisses the dialog and closes the panel.
     */
    class SaveAsyncTask extends AsyncTask<Void,Void,Void> {
        private MyProgressDialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            mTaskListener.onDialogShow(progress);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Passes the adapter's live list, including the draft if one is last, together with a
            // copy of the checked positions.
            mPresentationService.savePresentations(adapter.getPresentations(), adapter.getSelectedIndexes(), mAsset);
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            Utils.hideKeyboard(mButton2);
            mTaskListener.onDialogDismis(progress);
            toolTipView.remove();
            mButton2.setEnabled(true);
        }
    }

    /**
     * Holds the panel's rows. A draft is only ever appended at the end, and the text watcher,
     * isInEditMode and cancelEdition all look only at the last item. Checked rows are tracked by
     * position, not by object.
     */
    private class PresentationAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final LayoutInflater inflater;
        private List<Presentation> presentations = new ArrayList<>();
        private Set<Integer> selectedPresentations = new HashSet<>();

        /**
         * The position comes from the tag set in onBindViewHolder. On uncheck, the boxed Integer
         * tag is removed from the set. The second button is enabled while at least one row is
         * checked.
         */
        private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    selectedPresentations.add((int)compoundButton.getTag());
                } else {
                    selectedPresentations.remove(compoundButton.getTag());
                }
                mButton2.setEnabled(selectedPresentations.size() > 0);
            }
        };

        private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typed text always goes to the last item, where the draft sits; the second button
                // then follows whether the name is non-empty.
                int adapterPosition = presentations.size() - 1;
                Presentation pr = presentations.get(adapterPosition);

                if (pr.isInEditMode) {
                    presentations.get(adapterPosition).name = editable.toString();
                    mButton2.setEnabled(editable.length() > 0);
                }
            }
        };

        /**
         * Copies the background image name of the chosen colour type onto the presentation stored
         * in the group's tag during binding.
         */
        private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                Presentation presentation = (Presentation) radioGroup.getTag();
                PresentationType pt = PresentationType.createPresentationType(checkedId);
                presentation.backgroundImageName = pt.backgroundImageName;
            }
        };

        PresentationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_presentation_editor, null));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Presentation presentation = presentations.get(position);
            // The watcher is detached before setText, so filling a recycled row never writes that
            // row's text into the draft.
            holder.presentationsName.removeTextChangedListener(textWatcher);
            holder.presentationsName.setText(presentation.name);
            // The tag must be set before the listener and the checked state, because the listener
            // reads it as the row's position.
            holder.presentationsCh.setTag(position);
            holder.presentationsCh.setOnCheckedChangeListener(changeListener);
            if (presentation.isInEditMode) {
                holder.presentationsRg.setVisibility(View.VISIBLE);
                holder.presentationsName.setEnabled(true);
                holder.presentationsName.requestFocus();
                // With the listener already attached, checking an unchecked box here adds the
                // draft's position to the checked set. The box is then disabled, so the draft
                // stays selected.
                holder.presentationsCh.setChecked(true);
                holder.presentationsCh.setEnabled(false);
                holder.presentationsName.addTextChangedListener(textWatcher);
                // Selects the colour matching the draft's current background before the listener
                // is attached.
                holder.presentationsRg.check(PresentationType.createPresentationType(presentation.backgroundImageName).rb_id);
                holder.presentationsRg.setOnCheckedChangeListener(checkListener);
                holder.presentationsRg.setTag(presentation);
            } else {
                holder.presentationsName.removeTextChangedListener(textWatcher);
                holder.presentationsRg.setVisibility(View.GONE);
                holder.presentationsName.setEnabled(false);
                holder.presentationsCh.setEnabled(true);
                // Restores the check from the set so that recycled rows do not keep another row's
                // state.
                holder.presentationsCh.setChecked(selectedPresentations.contains(position));
                holder.presentationsRg.setOnCheckedChangeListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return presentations.size();
        }

        public void add(Presentation presentation) {
            presentations.add(presentation);
        }

        public void addAll(Collection<Presentation> list) {
            presentations.addAll(list);
        }

        public void clear() {
            presentations.clear();
            selectedPresentations.clear();
        }

        /**
         * False for an empty list; otherwise the draft flag of the last item.
         */
        public boolean isInEditMode() {
            return presentations.size() == 0 ? false : presentations.get(presentations.size() - 1).isInEditMode;
        }

        /**
         * A copy of the set, in HashSet iteration order rather than sorted by position.
         */
        public List<Integer> getSelectedIndexes() {
            return new ArrayList<Integer>(selectedPresentations);
        }

        public List<Presentation> getPresentations() {
            return presentations;
        }

        /**
         * Example: with three loaded presentations and a draft at index 3, this removes 3 from the
         * checked set, sets the second button from the remaining checks and drops the draft.
         * onClick calls it only in edit mode, so the list is non-empty.
         */
        public void cancelEdition() {
            Presentation presentation = presentations.get(presentations.size() - 1);
            if (presentation.isInEditMode) {
                selectedPresentations.remove(presentations.size() - 1);
                mButton2.setEnabled(selectedPresentations.size() > 0);
                presentations.remove(presentation);
            }
        }
    }

    /**
     * Caches the row's views; binding reads only the check box, the name field and the radio
     * group.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox presentationsCh;
        private PopupEditText presentationsName;
        private RadioGroup presentationsRg;
        private RadioButton presentationsRbRed;
        private RadioButton presentationsRbPurple;
        private RadioButton presentationsRbGreen;
        private RadioButton presentationsRbOrange;
        private RadioButton presentationsRbBlue;
        private RadioButton presentationsRbYellow;

        public ViewHolder(View view) {
            super(view);
            presentationsCh = (CheckBox)view.findViewById(R.id.presentations__ch);
            presentationsName = (PopupEditText)view.findViewById(R.id.presentations__name);
            presentationsRg = (RadioGroup)view.findViewById(R.id.presentations__rg);
            presentationsRbRed = (RadioButton)view.findViewById(R.id.presentations__rb_red);
            presentationsRbPurple = (RadioButton) view.findViewById(R.id.presentations__rb_purple);
            presentationsRbGreen = (RadioButton) view.findViewById(R.id.presentations__rb_green);
            presentationsRbOrange = (RadioButton) view.findViewById(R.id.presentations__rb_orange);
            presentationsRbBlue = (RadioButton) view.findViewById(R.id.presentations__rb_blue);
            presentationsRbYellow = (RadioButton) view.findViewById(R.id.presentations__rb_yellow);
            ValidatorUtils.getAllPopupEditTextFromView(view);
        }
    }


}
