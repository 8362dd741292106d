/*
 * Builds a floating form for creating a presentation and shows it attached to an anchor view. The
 * form has a name field, a radio group that picks the background image, and two buttons.
 * openPresentationCreator builds the form and then shows it. The constructor ties every listener
 * to one new Presentation draft, which the text watcher and the radio listener fill in as the user
 * types and picks. The second button appends the draft to a copy of the service's list, saves that
 * list and calls the refresh listener; the first button only closes the form.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.content.Context;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.FloatingView;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

public class PresentationCreator implements View.OnClickListener {
    private FloatingView toolTipView;

    private LinearLayout presentationsLayout;
    private FloatingView.Builder mFloatingViewBuilder;
    private Button mButton1, mButton2;
    private CheckBox presentationsCh;
    private PopupEditText presentationsName;
    private RadioGroup presentationsRg;
    private RadioButton presentationsRbRed, presentationsRbPurple, presentationsRbGreen, presentationsRbOrange, presentationsRbBlue, presentationsRbYellow;

    private final PresentationService mPresentationService;
    private final RefreshListener mRefreshListener;
    private Presentation presentation;

    /**
     * Implemented by the caller and called once a new presentation has been saved.
     */
    interface RefreshListener {
        void onRefresh();
    }

    private PresentationCreator(Context context, PresentationService service, RefreshListener mRefreshListener) {
        this.mPresentationService = service;
        this.mRefreshListener = mRefreshListener;
        presentation = new Presentation();
        // The draft starts in edit mode and leaves it only just before it is saved.
        presentation.isInEditMode = true;
        presentationsLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.stencil__layout_presentations_create, null);
        ValidatorUtils.getAllPopupEditTextFromView(presentationsLayout);
        mButton1 = (Button) presentationsLayout.findViewById(R.id.presentations__button1);
        mButton2 = (Button) presentationsLayout.findViewById(R.id.presentations__button2);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        presentationsCh = (CheckBox) presentationsLayout.findViewById(R.id.presentations__ch);
        presentationsName = (PopupEditText) presentationsLayout.findViewById(R.id.presentations__name);
        presentationsRg = (RadioGroup) presentationsLayout.findViewById(R.id.presentations__rg);
        presentationsRbRed = (RadioButton) presentationsLayout.findViewById(R.id.presentations__rb_red);
        presentationsRbPurple = (RadioButton) presentationsLayout.findViewById(R.id.presentations__rb_purple);
        presentationsRbGreen = (RadioButton) presentationsLayout.findViewById(R.id.presentations__rb_green);
        presentationsRbOrange = (RadioButton) presentationsLayout.findViewById(R.id.presentations__rb_orange);
        presentationsRbBlue = (RadioButton) presentationsLayout.findViewById(R.id.presentations__rb_blue);
        presentationsRbYellow = (RadioButton) presentationsLayout.findViewById(R.id.presentations__rb_yellow);
        presentationsName.addTextChangedListener(textWatcher);
        // Maps the draft's backgroundImageName to a radio id. This runs before the listener is
        // set, so the initial check does not write back.
        presentationsRg.check(Presentation.PresentationType.createPresentationType(presentation.backgroundImageName).rb_id);
        presentationsRg.setOnCheckedChangeListener(checkListener);
        // The radio listener reads the draft from this tag rather than from the field.
        presentationsRg.setTag(presentation);
    }

    /**
     * The only way to get a creator, since the constructor is private, so every creator is shown
     * as soon as it is built.
     */
    public static PresentationCreator openPresentationCreator(Context context, PresentationService service, RefreshListener mRefreshListener, View anchor) {
        final PresentationCreator creator = new PresentationCreator(context, service, mRefreshListener);
        creator.createToolTipWithAnchor(context, anchor);
        return creator;
    }

    private void createToolTipWithAnchor(final Context context, View anchorView) {
        mFloatingViewBuilder = new FloatingView.Builder(context).withAnchor(anchorView)
                .withLayout(presentationsLayout).withBackgroundColor(context.getResources().getColor(R.color.stencil__tooltip_background))
                .withGravity(Gravity.BOTTOM);
        toolTipView = mFloatingViewBuilder.build();
        toolTipView.show();
    }

    public void closeFloatingView() {
        toolTipView.remove();
    }

    public boolean isVisible() {
        // False before the view is built or once it is no longer shown.
        return toolTipView != null && toolTipView.isShown();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.presentations__button1) {
            toolTipView.remove();
        } else if (id == R.id.presentations__button2) {
            // The name comes from the text watcher, and the same non-empty rule enables this
            // button. The draft is appended to a new ArrayList, which leaves the list returned by
            // getPresentations unchanged until updatePresentations stores the copy.
            if (presentation.name.length() > 0) {
                presentationsName.hideKeyboard();
                presentation.isInEditMode = false;
                toolTipView.remove();
                List<Presentation> list = new ArrayList<>(mPresentationService.getPresentations());
                list.add(presentation);
                mPresentationService.updatePresentations(list);
                mRefreshListener.onRefresh();
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the save button's enabled state and the draft's name in step with every edit.
            mButton2.setEnabled(s.length() > 0);
            presentation.name = s.toString();
        }
    };

    private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
            Presentation presentation = (Presentation) radioGroup.getTag();
            // Maps the checked radio id through PresentationType to the background image name
            // stored on the draft.
            presentation.backgroundImageName = Presentation.PresentationType.createPresentationType(i).backgroundImageName;
        }
    };
}
