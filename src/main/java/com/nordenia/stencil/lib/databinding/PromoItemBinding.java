package com.nordenia.stencil.lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.promotion.entity.Promotion;

/**
 * Binds one promotion row. The promotion's code goes into networkbuilderPromoCode, while the
 * delete icon is only exposed for callers and is never written here.
 */
public class PromoItemBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();static {
        // The value 2 is an index into the mapBindings array, so it must stay in step with
        // bindings[2] in the constructor and with the array size of 3.
        sViewsWithIds.put(R.id.networkbuilder__promo_delete, 2);
    }
    // views
    @NonNull
    public final TextView networkbuilderPromoCode;
    @NonNull
    public final ImageView networkbuilderPromoDelete;
    @NonNull
    private final RelativeLayout mRowLayout;
    // variables
    @Nullable
    private Promotion mPromotion;

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copy and clear under the lock, so a change made while binding sets fresh bits and
        // schedules another pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String promotionCodePromotion = null;
        com.nordenia.promotion.entity.Promotion promotion = mPromotion;

        // The 0x7 mask covers all three bits: 0x1 from setPromotion or a whole-object change, 0x2
        // from a field 27 change, and 0x4 from invalidateAll. Any of them rereads the code.
        if ((dirtyFlags & 0x7L) != 0) {
            // With no promotion the text is set from null rather than left showing an earlier
            // row's code.
            if (promotion != null) {
                // read promotion.codePromotion
                promotionCodePromotion = promotion.codePromotion;
            }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderPromoCode, promotionCodePromotion);
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;

    public PromoItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // There is one local field, slot 0, holding the observed Promotion, and both
        // updateRegistration and onFieldChange use that slot.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.mRowLayout = (RelativeLayout) bindings[0];
        this.mRowLayout.setTag(null);
        this.networkbuilderPromoCode = (TextView) bindings[1];
        this.networkbuilderPromoCode.setTag(null);
        this.networkbuilderPromoDelete = (ImageView) bindings[2];
        // Runs after the tag clears above, so they cannot wipe the tag it sets on root.
        setRootTag(root);
        // This replaces the -1 start value with 0x4, which still falls inside the 0x7 mask, so the
        // first pass always binds the text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 29 is the same id this class reports through notifyPropertyChanged. Any other id returns
        // false, so the caller knows nothing was set.
        if (29 == variableId) {
            setPromotion((com.nordenia.promotion.entity.Promotion) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setPromotion(@Nullable Promotion Promotion) {
        // Moves observation slot 0 to the new object, so later changes on it arrive in
        // onFieldChange and the previous object no longer dirties this row.
        updateRegistration(0, Promotion);
        this.mPromotion = Promotion;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }
    @Nullable
    public Promotion getPromotion() {
        return mPromotion;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePromotion((Promotion) object, fieldId);
        }
        return false;
    }
    private boolean onChangePromotion(Promotion Promotion, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 27) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // Other field ids leave the flags untouched and return false, so no rebind follows.
        return false;
    }

    /**
     * Inflates the view tree defined by layout networkbuilder__promo_row.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static PromoItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates the view tree defined by layout networkbuilder__promo_row.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     * @param bindingComponent The {@link DataBindingComponent} used to initialize
     *         the binding instance.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static PromoItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        // With a null parent and attachToRoot false, the row comes back detached, and layout
        // attributes on its root are not applied until it is added to a parent.
        return bind(inflater.inflate(R.layout.networkbuilder__promo_row, null, false), bindingComponent);
    }
    /**
     * Inflates the view tree defined by layout networkbuilder__promo_row.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     * @param root The parent for the root {@link View} of the view tree being
     *         inflated.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static PromoItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates the view tree defined by layout networkbuilder__promo_row.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     * @param root The parent for the root {@link View} of the view tree being
     *         inflated.
     * @param bindingComponent The {@link DataBindingComponent} used to initialize
     *         the binding instance.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static PromoItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent bindingComponent) {
        return (PromoItemBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.networkbuilder__promo_row, root, attachToRoot, bindingComponent);
    }
    /**
     * Binds the provided {@link View} to a new instance of the bindings object.
     *
     * @param view The root view of the layout that is being bound.
     *
     * @return A new layout binding instance for the layout defined by this
     *         binding class; throws if the provided view is not the correct
     *         root for this layout.
     */
    @NonNull
    public static PromoItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Binds the provided {@link View} to a new instance of the bindings object.
     *
     * @param view The root view of the layout that is being bound.
     * @param bindingComponent The {@link DataBindingComponent} used to initialize
     *         the binding instance.
     *
     * @return A new layout binding instance for the layout defined by this
     *         binding class; throws if the provided view is not the correct
     *         root for this layout.
     */
    @NonNull
    public static PromoItemBinding bind(@NonNull View view,
            @Nullable DataBindingComponent bindingComponent) {
        // The tag of the root view is set to a different value when using a custom layout
        // attribute (such as in layout-land or layout-sw600dp)
        // Therefore it is safer to check the layout attribute in the tag instead.
        if (!"layout/networkbuilder__promo_row_0".equals(view.getTag())) {
            // Only a view carrying this layout's tag is accepted; any other view fails here before
            // a binding is built.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new PromoItemBinding(bindingComponent, view);
    }
}
