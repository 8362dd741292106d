/*
 * Shows one poll from the polls service as a dialog, with radio buttons for single-choice polls or
 * checkboxes for multiple-choice polls, and a text field under each option that asks for free
 * text. When the view is created, retrievePoll loads the poll and sorts its options, and
 * createLayout builds the controls. Each PollOption is mapped to its button in radios or checks,
 * and to its field in edits, and the click and check listeners use these maps to keep Vote enabled
 * only while an answer is complete. Vote runs votePollsTask, which gathers the selected option ids
 * and typed answers off the UI thread, submits them through answerPoll, and then shows a success
 * dialog or an error alert.
 */
package com.nordenia.stencil.lib.ui.poll;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOption;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class PollDialogFragment extends BaseDialogFragment implements OnClickListener {

	/**
	 * Value of poll.multipleChoice that selects checkboxes; any other value builds radio buttons.
	 */
	private static final int MULTIPLE_CHOICE = 1;
	private static final int ALERT_SIMPLE = 1;
	/**
	 * Shared instance handed out by getInstance, created on the first call and reused afterwards.
	 */
	private static PollDialogFragment instance;
	private TextView bodyTxtView;
	private LinearLayout pollLayout;
	/**
	 * Only one of radios and checks is filled, depending on the poll's mode; the other stays null,
	 * so only code on the matching branch may read it.
	 */
	private HashMap<PollOption, RadioButton> radios; 
	private HashMap<PollOption, CheckBox> checks;
	/**
	 * Holds entries only for options with showTextBox, so a lookup for any other option returns
	 * null.
	 */
	private HashMap<PollOption, EditText> edits;
	private Button voteBtn;
	private Button laterBtn;
	private Button dismissBtn;
	/**
	 * Set by retrievePoll; when it is null the dialog closes itself in onViewCreated.
	 */
	private Poll poll;
	@Inject private PollsService pollsModule;
	@Inject AuthenticatorService authenticatorService;

	public static PollDialogFragment getInstance() {
		if (instance == null) {
			instance = new PollDialogFragment();
		}
		return instance;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the style for the dialog
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__dialogfragment_polls, container, false);
    }
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);
		
		bodyTxtView = (TextView) view.findViewById(R.id.stencil__poll_textbody);	
		voteBtn = (Button) view.findViewById(R.id.stencil__poll_buttonvote);
		// Vote starts disabled, and the option listeners enable it once an answer is complete.
		voteBtn.setEnabled(false);
		laterBtn = (Button) view.findViewById(R.id.stencil__poll_buttonlater);
		dismissBtn = (Button) view.findViewById(R.id.stencil__poll_buttondismiss);
		pollLayout = (LinearLayout) view.findViewById(R.id.stencil__poll_layout);
		
		poll = retrievePoll();
		if(poll!=null){
			createLayout();
			bodyTxtView.setText(poll.body);
	        voteBtn.setOnClickListener(this);
	        laterBtn.setOnClickListener(this);
	        dismissBtn.setOnClickListener(this);
	        // A mandatory poll cannot be dismissed and can only be answered or postponed with
	        // Later; an optional poll hides Later and offers Vote or Dismiss.
	        if(poll.mandatory == 1){
	        	dismissBtn.setEnabled(false);
	        }else{
	        	laterBtn.setVisibility(View.GONE);
	        }
		}else{
			// With no poll to show, the dialog closes without building any controls or click
			// listeners.
			dismiss();
		}
	}
    
    /**
     * Stores the poll in the field as well as returning it, then sorts its options ascending by
     * sequence; for example sequences 3, 1, 2 become 1, 2, 3. That order fixes both the on-screen
     * layout and the order in which the other methods walk the options.
     */
    private Poll retrievePoll() {
    	poll = pollsModule.findPolls();
    	if (poll!=null){
    		Collections.sort(poll.pollOptions, new Comparator<PollOption>() {
    			@Override
    			public int compare(PollOption lhs, PollOption rhs) {
    				// Equal sequences compare as 0, and Collections.sort is stable, so such
    				// options keep the order the service gave them.
    				return lhs.sequence > rhs.sequence ? 1 : (lhs.sequence < rhs.sequence ) ? -1 : 0 ;
    			}
    		});
    	}
    	return poll;
	}
    
	@Override
	public void onClick(View v) {
		// The purchase check comes first: when validatePurchaseExpiration returns true,
		// notifyPurchase is called and no answer is validated or sent.
		if(v.equals(voteBtn)){
			if(authenticatorService.validatePurchaseExpiration()){
				BaseFragmentActivity.notifyPurchase();
			}else{
				if(validateAnswers()){
					// Disabled before the task starts so the poll cannot be submitted twice while
					// it runs; onPostExecute enables it again only on failure.
					voteBtn.setEnabled(false);
					new votePollsTask().execute();
				}else{
					// Reached when no option is selected; Vote stays enabled and an alert asks for
					// an answer.
					DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, 3, getString(R.string.stencil__dialog_alert_title) 
							,getString(R.string.stencil__polls_empty_answwer) , getString(R.string.stencil__ok), null, null);
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction().add(dialog, null);
					ft.commit();
				}
			}	
		}else if(v.equals(laterBtn)){
			// Later closes the dialog without calling the polls service.
			dismiss();
		}else if(v.equals(dismissBtn)){
			// Reports the poll id to the service before closing.
			pollsModule.dismissPoll(poll.id);
			dismiss();
		}
	}

	private void createLayout() {
		if(poll.multipleChoice == MULTIPLE_CHOICE){
			createChecks();
		}else{
			createRadios();
		}
	}
	
	/**
	 * Radios are not placed in a RadioGroup, so only one stays selected because
	 * prepareRadiosListeners unchecks the others. An option with a text box gets an EditText right
	 * below its radio, which starts disabled and unfocusable until that radio is chosen.
	 */
	private void createRadios(){
		radios = new HashMap<PollOption, RadioButton>();
		edits = new HashMap<PollOption, EditText>();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams paramEdit = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final Context context = getActivity();
		AppCompatRadioButton radio ;
		EditText edit;
		final LinearLayout linearRadios = new LinearLayout(context);
		linearRadios.setLayoutParams(paramEdit);
		linearRadios.setOrientation(LinearLayout.VERTICAL);
		for (final PollOption option : poll.pollOptions) {
			radio = new AppCompatRadioButton(context);
			radio.setLayoutParams(params);
			// Both states map to white, so the button tint looks the same whether checked or not.
			ColorStateList colorStateList = new ColorStateList(
				    new int[][]{

				            new int[]{-android.R.attr.state_checked}, // unchecked
				            new int[]{android.R.attr.state_checked}  // checked
				    },
				    new int[]{
				    		Color.WHITE,
				    		Color.WHITE,
				    }
				);
				
			radio.setSupportButtonTintList(colorStateList);

			if(option.showTextBox){
				edit = new EditText(context);
				edit.setTextAppearance(context, R.style.Stencil_Polls_Text);
				edit.setLayoutParams(paramEdit);
				edit.setTextColor(Color.WHITE);
				edit.setTag(option.id);
				radio.setText(option.body);
				radio.setTextColor(Color.WHITE);
				radio.setTag(option.id);
				linearRadios.addView(radio);
				linearRadios.addView(edit);
				edit.setEnabled(false);
				edit.setFocusable(false);
				edit.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {

						// Fires on every edit, including the setText("") calls that clear a field,
						// so clearing a field disables Vote.
						if(s.length()>=1){
							voteBtn.setEnabled(true);
						}else{
							voteBtn.setEnabled(false);
						}
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				edits.put(option,edit);
			}else{
				radio.setText(option.body);
				radio.setTextColor(Color.WHITE);
				radio.setTag(option.id);
				linearRadios.addView(radio,params);
			}
			// Every option gets an entry here, whether or not it has a text box.
			radios.put(option, radio);
		}
		pollLayout.addView(linearRadios);
		// Listeners are attached only after every radio exists, because each listener walks the
		// whole collection.
		prepareRadiosListeners();
	}
	
	private void prepareRadiosListeners() {
		final Collection<RadioButton> radioButtons = radios.values();
		final Iterator<RadioButton> iterator = radioButtons.iterator();
		while(iterator.hasNext()){
			final RadioButton rb = iterator.next();
			rb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Selects the clicked radio, then unchecks and clears every other one.
					rb.setChecked(true);
					Iterator<RadioButton> iterator2 = radioButtons.iterator();
					while(iterator2.hasNext()){
						RadioButton rb2 = iterator2.next();
						if(rb != rb2){
							rb2.setChecked(false);
							clearRadioEditField(rb2);
						}
					}
					// Runs last because clearing the other fields fires their TextWatchers, which
					// disable Vote; the chosen radio decides the final Vote state.
					setEnableRadio(rb);
				}
			});		
		}
	}
	
	/**
	 * Finds the option whose radio is rb; if it has a text box, the text is erased and the field
	 * locked again.
	 */
	private void clearRadioEditField(RadioButton rb) {
		for (PollOption option : poll.pollOptions) {
			RadioButton radio = radios.get(option); 
			if(rb == radio && option.showTextBox == true){
				edits.get(option).setText("");
				edits.get(option).setEnabled(false);
				edits.get(option).setFocusable(false);
			}
		}	
	}
	
	/**
	 * For a plain option Vote is enabled at once; for a text-box option the field is unlocked and
	 * Vote is enabled only if it already holds text, e.g. an existing "x" (length 1) enables it.
	 */
	private void setEnableRadio(RadioButton rb) {
		for (PollOption option : poll.pollOptions) {
			RadioButton radio = radios.get(option); 
			if(rb == radio){
				if(option.showTextBox){
					edits.get(option).setEnabled(true);
					edits.get(option).setFocusableInTouchMode(true);
					edits.get(option).setFocusable(true);
					voteBtn.setEnabled(edits.get(option).getText().length() >= 1);
				}else{
					voteBtn.setEnabled(true);
				}
			}
		}	
	}
	
	/**
	 * Builds the same layout as createRadios but with plain CheckBoxes and no tint; several boxes
	 * may be checked at once.
	 */
	private void createChecks(){
		checks = new HashMap<PollOption, CheckBox>();
		edits = new HashMap<PollOption, EditText>();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams paramEdit = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final Context context = getActivity();
		CheckBox check ;
		EditText edit;
		final LinearLayout linearChecks = new LinearLayout(context);
		linearChecks.setLayoutParams(paramEdit);
		linearChecks.setOrientation(LinearLayout.VERTICAL);
		for (PollOption option : poll.pollOptions) {
			check = new CheckBox(context);
			check.setLayoutParams(params);
			if(option.showTextBox){
				edit = new EditText(context);
				edit.setTextAppearance(context, R.style.Stencil_Polls_Text);
				edit.setLayoutParams(paramEdit);
				edit.setTextColor(Color.WHITE);
				edit.setTag(option.id);
				check.setText(option.body);
				check.setTextColor(Color.WHITE);
				check.setTag(option.id);
				linearChecks.addView(check);
				linearChecks.addView(edit);
				edit.setEnabled(false);
				edit.setFocusable(false);
				edit.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {

						if(s.length()>=1){
							voteBtn.setEnabled(true);
						}else{
							voteBtn.setEnabled(false);
						}
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				edits.put(option,edit);
			}else{
				check.setText(option.body);
				check.setTextColor(Color.WHITE);
				check.setTag(option.id);
				linearChecks.addView(check,params);
			}
			checks.put(option, check);
		}
		pollLayout.addView(linearChecks);
		// Attached after all boxes exist, since each listener iterates over all of them.
		prepareCheksListeners();
	}
	
	private void prepareCheksListeners() {
		final Collection<CheckBox> checksButtons = checks.values();
		final Iterator<CheckBox> iterator = checksButtons.iterator();
		while(iterator.hasNext()){
			final CheckBox cb = iterator.next();
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Unchecking a box erases and locks its text field; Vote is switched off here
					// and recomputed after the loop.
					if(!isChecked){
						clearCheckEditField(cb);
						voteBtn.setEnabled(false);
					}
					// Unlocks the field of every checked box that still lacks text, and clears
					// focus from the fields of all other boxes.
					Iterator<CheckBox> iterator2 = checksButtons.iterator();
					while(iterator2.hasNext()){
						CheckBox cb2 = iterator2.next();
						// Each setEnableCheck call unlocks the box it visits; the final Vote
						// state is set after the loop from all checked boxes.
						if(cb2.isChecked()){
							setEnableCheck(cb2);
						}
						if(cb != cb2){
							disableCheckEditField(cb2);
						}
					}
					// Overrides whatever the loop set; for example, a checked plain box plus a
					// checked text box with an empty field gives false.
					voteBtn.setEnabled(checksReady());
				}
			});		
		}
	}
	
	/**
	 * True only when at least one box is checked and every checked option with a text box has
	 * text. Examples: nothing checked gives false; A checked with B checked and empty gives false;
	 * once B holds "ok" it gives true.
	 */
	private boolean checksReady() {
		boolean anyChecked = false;
		for (PollOption option : poll.pollOptions) {
			if (checks.get(option).isChecked()) {
				if (option.showTextBox && edits.get(option).getText().length() < 1) {
					return false;
				}
				anyChecked = true;
			}
		}
		return anyChecked;
	}
	
	/**
	 * Same as clearRadioEditField, but for the checkbox whose option has a text box.
	 */
	private void clearCheckEditField(CheckBox rb) {
		for (PollOption option : poll.pollOptions) {
			CheckBox check = checks.get(option); 
			if(rb == check && option.showTextBox == true){
				edits.get(option).setText("");
				edits.get(option).setEnabled(false);
				edits.get(option).setFocusable(false);
			}
		}	
	}
	
	/**
	 * Only removes focus from the field; its text and enabled state are kept.
	 */
	private void disableCheckEditField(CheckBox cb) {
		for (PollOption option : poll.pollOptions) {
			CheckBox check = checks.get(option); 
			if(cb == check && option.showTextBox){
				edits.get(option).clearFocus();
			}
		}	
	}
	
	/**
	 * A checked box whose field is empty gets its field unlocked and focused, with Vote off; any
	 * other checked box turns Vote on. Only the last call before checksReady matters, since
	 * checksReady sets the final state.
	 */
	private void setEnableCheck(CheckBox cb) {
		for (PollOption option : poll.pollOptions) {
			CheckBox check = checks.get(option); 
			if(cb == check && check.isChecked()){
				if (option.showTextBox && edits.get(option).getText().length() < 1) {
					edits.get(option).setEnabled(true);
					edits.get(option).setFocusableInTouchMode(true);
					edits.get(option).setFocusable(true);
					edits.get(option).requestFocus();
					voteBtn.setEnabled(false);
				} else {
					voteBtn.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Shows the confirmation dialog, then closes this one.
	 */
	private void showSentPollDialog() {	
		SentPollDialogFragment sentDialog = new SentPollDialogFragment();
		showDialogOnTop(sentDialog);
		dismiss();
	}
	
	/**
	 * Passes when any checkbox or radio is checked, depending on the mode; whether text fields
	 * hold text is enforced only through Vote's enabled state.
	 */
	private boolean validateAnswers() {
		boolean result = true;
		if(poll.multipleChoice == MULTIPLE_CHOICE){
			for (PollOption option : poll.pollOptions) {
				CheckBox check = checks.get(option);
				if(check.isChecked()){
					return true;
				}
			}
			result = false;
		}else{
			for (PollOption option : poll.pollOptions) {
				RadioButton radio = radios.get(option);
				if(radio.isChecked()){
					return true;
				}
			}
			result = false;
		}
		return result;
	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground collects and submits the answers, and
	 * onPostExecute closes the progress dialog and reports the outcome.
	 */
	private class votePollsTask extends AsyncTask<Void, Void, Void> {
		private DialogFragment progress;
		private boolean sent;
		
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
			showDialogOnTop(progress);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Collects the selected option ids in sequence order, plus an answer pairing id and
			// typed text for each selected option with a text box. For example, a selected radio
			// "o2" with text "blue" gives ids [o2] and answers [(o2, "blue")].
			ArrayList<String> optionIds = new ArrayList<String>();
			ArrayList<PollOptionAnswer> optionsAnswer = new ArrayList<PollOptionAnswer>();
			if(poll.multipleChoice == MULTIPLE_CHOICE){
				for (PollOption option : poll.pollOptions) {
					CheckBox check = checks.get(option);
					if(check.isChecked()){
						optionIds.add(option.id);
						if(option.showTextBox){
							PollOptionAnswer pollOptionAnswer = PollOptionAnswer.create(option.id,edits.get(option).getText().toString());
							optionsAnswer.add(pollOptionAnswer);
						}
					}
				}
			}else{
				for (PollOption option: poll.pollOptions) {
					RadioButton radio = radios.get(option);
					if(radio.isChecked()){
						optionIds.add(option.id);
						if(option.showTextBox){
							PollOptionAnswer pollOptionAnswer = PollOptionAnswer.create(option.id,edits.get(option).getText().toString());
							optionsAnswer.add(pollOptionAnswer);
						}
					}
				}	
			}
			// Stored for onPostExecute, which runs on the UI thread after this returns.
			sent = pollsModule.answerPoll(poll, optionIds, optionsAnswer);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			dismissDialogOnTop(progress);
			if(sent){
				showSentPollDialog();
			}else{
				// On failure an error alert is built from fixed string resources, and Vote is
				// re-enabled so the user can try again.
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
				error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
				voteBtn.setEnabled(true);
			}
		}
		
		/**
		 * Adds the dialog through a support fragment transaction with no tag and commits it.
		 */
		protected final void showDialogOnTop(DialogFragment dialog) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction().add(dialog, null);
			ft.commit();
		}

		protected final void dismissDialogOnTop(DialogFragment dialog) {
			dialog.dismiss();
		}
	}
}
