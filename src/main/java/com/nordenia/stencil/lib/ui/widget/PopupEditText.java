/*
 * Extends the AppCompat edit text with pluggable validation, an error background, a tap-to-clear
 * icon and delete-key tracking. initView reads the XML attributes, may build a validator by
 * reflection, and installs one text watcher and one real focus listener. That focus listener fans
 * out to a list that can hold the validator's listener and the caller's listener, so
 * setOnFocusChangeListener adds to that list instead of replacing it. Validation runs on focus
 * loss and on certain text lengths, and always validates the field named by the depends-on id
 * first. setError swaps in the error background, and the next text change puts the saved
 * background back.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Super-class for popup editors
 */
public class PopupEditText extends AppCompatEditText {
  //size of the clean button
  private int width = 0;
  //true when the last key event sent was a delete key press
  private boolean isDelete;
  //background of the edit text control
  private Drawable background;
  //background drawable if there is an error
  private int errorBackgroundResId;
  //validator object
  private PopupEditValidator validator;
  //user defined on focus change listener
  private OnFocusChangeListener userOnFocusChangeListener;
  //internal validator on focus change listener
  private OnFocusChangeListener validatorOnFocusChangeListener;
  /**
   * Set by a non-null setError; the next text change restores the saved background and clears it.
   */
  private boolean wantTextChanged;
  private Drawable xDrawable;
  /**
   * Every focus listener reached through the single listener registered with the superclass,
   * called in insertion order.
   */
  private List<OnFocusChangeListener> onFocusChangeListeners = new ArrayList<>(3);
  /**
   * Id of another PopupEditText to validate before this one; -1 means none.
   */
  private int mDependsOnId = -1;
  /**
   * Result of the last validate call, false until the first one.
   */
  private boolean isValid = Boolean.FALSE;
  private AttributeSet attrs;
  private boolean mPaint;

  /**
   * Determines if a text is correctly formatted
   */
  public interface PopupEditValidator {
    /**
     * The paint flag is passed through unchanged; validate() always passes true.
     */
    boolean validate(PopupEditText editText, String text, boolean paint);
  }

  public PopupEditText(final Context context) {
    super(context);
    initView(null);
  }

  public PopupEditText(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initView(attrs);
  }

  public PopupEditText(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    initView(attrs);
  }

  /**
   * A NullPointerException from Utils.hideKeyboard is printed and swallowed, so callers never see
   * it.
   */
  public void hideKeyboard() {
    try {
      Utils.hideKeyboard(this);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  public boolean isValid() {
    return isValid;
  }

  /**
   * Order matters: the background is captured before any error can replace it, listeners are
   * attached, then attributes are read, and the clear icon is set up last.
   */
  void initView(final AttributeSet attrs) {
    this.background = getBackground();
    addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (PopupEditText.this.wantTextChanged) {
          PopupEditText.this.wantTextChanged = false;
          // Padding is read before and reapplied after the background swap, because installing a
          // drawable replaces the view's padding with the drawable's own.
          int l = PopupEditText.this.getPaddingLeft();
          int t = PopupEditText.this.getPaddingTop();
          int r = PopupEditText.this.getPaddingRight();
          int b = PopupEditText.this.getPaddingBottom();
          PopupEditText.this.setBackgroundDrawable(PopupEditText.this.background);
          PopupEditText.this.setPadding(l, t, r, b);
        }
        // Any change that leaves exactly one character validates, whether typing into an empty
        // field or deleting down from two.
        if (s.length() == 1) {
          PopupEditText.this.validate();
        }
        // Non-empty text drops a shown error; text emptied by removing one character at position
        // 0, as when "a" is backspaced, validates again so an empty-field error can show.
        if (s.length() > 0 && PopupEditText.this.getError() != null) {
          PopupEditText.this.setError(null);
        } else if (s.length() == 0 && start == 0 && before == 1) {
          PopupEditText.this.validate();
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    });

    // Calls the superclass directly, because this class's override only adds to the listener list;
    // this is the one listener that fans out to it.
    super.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        PopupEditText.this.notifyOnFocusChanged(v, hasFocus);
      }
    });
    String className = null;
    int emptyResId = -1;
    int invalidResId = -1;
    //retrieve attributes value (error background and class to validate pattern)
    TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.PopupEditText);
    // getIndex visits only attributes that have a value, so resource ids left unset keep -1.
    int indexTotal = attributes.getIndexCount();
    for (int i = 0; i < indexTotal; i++) {
      int attr = attributes.getIndex(i);
      if (attr == R.styleable.PopupEditText_backgroundError) {
        int rId = attributes.getResourceId(attr, 0);
        setBackgroundError(rId);
      } else if (attr == R.styleable.PopupEditText_PopupEditValidatorClass) {
        className = attributes.getString(attr);
      } else if (attr == R.styleable.PopupEditText_PopupEditValidatorEmpty) {
        emptyResId = attributes.getResourceId(attr, -1);
      } else if (attr == R.styleable.PopupEditText_PopupEditValidatorInvalid) {
        invalidResId = attributes.getResourceId(attr, -1);
      } else if (attr == R.styleable.PopupEditText_ValidatorDependsOnId) {
        mDependsOnId = attributes.getResourceId(attr, -1);
      }
    }
    // The named class must implement PopupEditValidator and have a public constructor matching
    // setValidatorFromReflection. The failures caught here are printed and leave the field without
    // a validator.
    if (className != null) {
      try {
        setValidatorFromReflection(className, emptyResId, invalidResId);
      } catch (ClassNotFoundException e1) {
        e1.printStackTrace();
      } catch (NoSuchMethodException e1) {
        e1.printStackTrace();
      } catch (InstantiationException e1) {
        e1.printStackTrace();
      } catch (IllegalAccessException e1) {
        e1.printStackTrace();
      } catch (IllegalArgumentException e1) {
        e1.printStackTrace();
      } catch (InvocationTargetException e1) {
        e1.printStackTrace();
      }
    }

    // TextType 1 installs AsteriskPasswordTransformationMethod and 2 the card variant; any other
    // value keeps the default.
    int type = attributes.getInt(R.styleable.PopupEditText_TextType, 0);
    if (type == 1) {
      setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
    } else if (type == 2) {
      setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
    }

    attributes.recycle();

    //sets clean button
    xDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
    width = xDrawable.getIntrinsicWidth();
    // Bounds are set by hand because setCompoundDrawables, unlike its intrinsic-bounds variant,
    // draws with whatever bounds the drawable already has.
    xDrawable.setBounds(0, 0, width, xDrawable.getIntrinsicHeight());

    setCompoundDrawables(null, null, hasClearButton() ? xDrawable : null, null);
  }

  /**
   * Only removes the icons; passing true restores nothing.
   */
  public void setVisibilityClean(boolean hasClean) {
    if (!hasClean) {
      setCompoundDrawables(null, null, null, null);
    }
  }

  /**
   * Picks the constructor from invalidResId. With invalidResId -1 it uses (Resources, int) and
   * passes emptyResId as is, even -1. Otherwise it uses (Resources, int, int).
   */
  @SuppressWarnings({"unchecked", "VulnerableCodeUsage"})
  private void setValidatorFromReflection(String validatorName, int emptyResId, int invalidResId) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Class<PopupEditValidator> pvClass = (Class<PopupEditValidator>) Class.forName(validatorName);
    Constructor<PopupEditValidator> ct = null;
    Class<?>[] param = new Class[invalidResId >= 0 ? 3 : 2];
    param[0] = Resources.class;
    param[1] = int.class;
    if (invalidResId >= 0) {
      param[2] = int.class;
    }
    ct = pvClass.getConstructor(param);
    Object retobj = ct.newInstance(invalidResId >= 0 ? new Object[]{getResources(), emptyResId, invalidResId} : new Object[]{getResources(), emptyResId});
    setValidator((PopupEditValidator) retobj);
  }

  @SuppressWarnings({"unchecked", "VulnerableCodeUsage"})
  private void setTransformatorFromReflection(String validatorName, int emptyResId, int invalidResId) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Class<PopupEditValidator> pvClass = (Class<PopupEditValidator>) Class.forName(validatorName);
    Constructor<PopupEditValidator> ct = null;
    Class<?>[] param = new Class[invalidResId >= 0 ? 3 : 2];
    param[0] = Resources.class;
    param[1] = int.class;
    if (invalidResId >= 0) {
      param[2] = int.class;
    }
    ct = pvClass.getConstructor(param);
    Object retobj = ct.newInstance(invalidResId >= 0 ? new Object[]{getResources(), emptyResId, invalidResId} : new Object[]{getResources(), emptyResId});
    setValidator((PopupEditValidator) retobj);
  }

  /**
   * Runs on every focus change and holds the same lock as addListener and removeListener.
   */
  protected synchronized void notifyOnFocusChanged(View v, boolean hasFocus) {
    for (OnFocusChangeListener l : onFocusChangeListeners) {
      l.onFocusChange(v, hasFocus);
    }
  }

  protected synchronized void addListener(OnFocusChangeListener l) {
    onFocusChangeListeners.add(l);
  }

  protected synchronized void removeListener(OnFocusChangeListener l) {
    onFocusChangeListeners.remove(l);
  }

  /**
   * Only stores the id; it is applied on the next non-null setError, and 0 clears the background.
   */
  public void setBackgroundError(int resId) {
    this.errorBackgroundResId = resId;
  }

  /**
   * Validates the dependency first. The result is true when there is no validator, the view is not
   * shown or is disabled; otherwise it is the validator's verdict. The result is also stored in
   * isValid.
   */
  public boolean validate(boolean paint) {
    validateDependencies(paint);
    isValid = validator == null || !isShown() || !isEnabled() || validator.validate(PopupEditText.this, this.getText().toString(), paint);
    return validator == null || !isShown() || !isEnabled() || validator.validate(PopupEditText.this, this.getText().toString(), paint);
  }

  public boolean validate() {
    validateDependencies(true);
    isValid = validator == null || !isShown() || !isEnabled() || validator.validate(PopupEditText.this, this.getText().toString(), true);
    return validator == null || !isShown() || !isEnabled() || validator.validate(PopupEditText.this, this.getText().toString(), true);
  }

  @Override
  public void setError(final CharSequence error) {
    super.setError(error);
    if (error != null) {
      this.wantTextChanged = true;
      int l = PopupEditText.this.getPaddingLeft();
      int t = PopupEditText.this.getPaddingTop();
      int r = PopupEditText.this.getPaddingRight();
      int b = PopupEditText.this.getPaddingBottom();
      PopupEditText.this.setBackgroundResource(errorBackgroundResId);
      PopupEditText.this.setPadding(l, t, r, b);
    }
  }

  /**
   * Restores the saved background but leaves the error text and wantTextChanged as they are.
   */
  public void clearError() {
    int l = PopupEditText.this.getPaddingLeft();
    int t = PopupEditText.this.getPaddingTop();
    int r = PopupEditText.this.getPaddingRight();
    int b = PopupEditText.this.getPaddingBottom();
    PopupEditText.this.setBackgroundDrawable(background);
    PopupEditText.this.setPadding(l, t, r, b);
  }

  /**
   * A non-null validator reuses one lazily created focus listener and adds it only if absent, so
   * repeated calls never register it twice; null unregisters it.
   */
  public void setValidator(PopupEditValidator v) {
    if (v == null) {
      removeListener(validatorOnFocusChangeListener);
    } else {
      if (validatorOnFocusChangeListener == null) {
        validatorOnFocusChangeListener = new ValidatorInternalListener();
      }
      if (!onFocusChangeListeners.contains(validatorOnFocusChangeListener)) {
        addListener(validatorOnFocusChangeListener);
      }
    }
    this.validator = v;
  }

  public String getString() {
    return PopupEditText.this.getText().toString();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Refreshes the clear icon, which by default follows the enabled state.
    setCompoundDrawables(null, null, hasClearButton() ? xDrawable : null, null);
  }

  @Override
  public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
    if (userOnFocusChangeListener != null) {
      removeListener(userOnFocusChangeListener);
    }
    if (l != null) {
      userOnFocusChangeListener = l;
      addListener(userOnFocusChangeListener);
    }
  }

  /**
   * setEnabled already hides the icon when disabled; this also clears every compound drawable.
   */
  public void setPoputEditEnabled(boolean enabled) {
    setEnabled(enabled);
    if (!enabled) {
      setCompoundDrawables(null, null, null, null);
    }
  }

  public void setPoputEditFocusable(boolean focusable) {
    setFocusable(focusable);
    if (!focusable) {
      setCompoundDrawables(null, null, null, null);
    } else {
      setCompoundDrawables(null, null, hasClearButton() ? xDrawable : null, null);
    }
  }

  /**
   * True only while the last key event sent through the input connection is a delete key press.
   */
  public boolean isDelete() {
    return isDelete;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
    return (inputConnection == null) ? null : new ZanyInputConnection(super.onCreateInputConnection(outAttrs), true);
  }

  /**
   * Replaces any editor action listener; Next or Done moves focus to next and consumes the action.
   */
  public void setNextFocus(final PopupEditText next) {
    this.setOnEditorActionListener(new OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
          next.requestFocus();
          return true;
        }
        return false;
      }
    });
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
      // Hit zone for the icon: with width 400, icon 48 and right padding 16, the limit is 336, so
      // a press past x=336 clears the text.
      int limit = getWidth() - (width + getPaddingRight());
      if (getCompoundDrawables()[2] != null && event.getX() > limit) {
        // Going through "." before "" makes the watcher see a one-character removal at 0, so
        // validation runs even if the field was already empty.
        setText(".");
        setText("");
        return true;
      } else {
        requestFocus();
        try {
          Utils.showKeyboard(this);
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    }
    return super.onTouchEvent(event);
  }

  /**
   * Subclasses override this to suppress the icon; here it follows the enabled state.
   */
  protected boolean hasClearButton() {
    return isEnabled();
  }

  //tracks delete key presses and turns single-character deletions into key events
  private class ZanyInputConnection extends InputConnectionWrapper {

    private InputConnection mTarget;

    public ZanyInputConnection(InputConnection target, boolean mutable) {
      super(target, mutable);
      mTarget = target;
    }

    @Override
    public boolean finishComposingText() {
      // With no target there is nothing to finish, so it reports success.
      return (mTarget != null) ? super.finishComposingText() : true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
      // Any event other than a delete key press resets the flag, including the matching key
      // release.
      isDelete = (event.getAction() == KeyEvent.ACTION_DOWN
          && event.getKeyCode() == KeyEvent.KEYCODE_DEL);
      return super.sendKeyEvent(event);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
      boolean deleteWord = false;
      // One character before the cursor and none after becomes a delete key press and release, so
      // isDelete and key listeners see a backspace. The release is sent only if the press
      // succeeds.
      if (beforeLength == 1 && afterLength == 0) {
        deleteWord = (sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(
            KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
      } else {
        deleteWord = super.deleteSurroundingText(beforeLength, afterLength);
      }
      return deleteWord;
    }

  }

  public String getDependencies() {
    return dependencies;
  }

  public void setDependencies(String dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * -1 means no dependency.
   */
  public int getDependsOnId() {
    return mDependsOnId;
  }

  public void setDependsOnId(int dependsOnIdId) {
    mDependsOnId = dependsOnIdId;
  }

  private String dependencies;
  /**
   * Gaining focus validates only the dependency; losing focus validates this field, which also
   * re-validates the dependency.
   */
  private class ValidatorInternalListener implements OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (PopupEditText.this.equals(v)) {
        if (hasFocus) {
          PopupEditText.this.validateDependencies(true);
        } else {
          PopupEditText.this.validate();
        }
      }
    }
  }

  /**
   * The id is looked up from the root view, so the dependency can sit anywhere in the window, and
   * it must be a PopupEditText for the cast. Its own dependency is validated in turn, so chains
   * cascade; the result is discarded.
   */
  private void validateDependencies(boolean paint) {
    if (mDependsOnId != -1) {
      PopupEditText dependsOnValidator = (PopupEditText) getRootView().findViewById(mDependsOnId);
      if (dependsOnValidator != null) {
        dependsOnValidator.validate(paint);
      }
    }
  }
}
