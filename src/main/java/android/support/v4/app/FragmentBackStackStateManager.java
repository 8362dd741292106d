/*
 * Tracks a FragmentManager's back stack and, when an entry is pushed or popped, pauses or resumes
 * the fragment that sits just below the top one. apply() registers a lazily built listener with
 * the given manager, and remove() unregisters it. On each change, the listener compares the new
 * entry count with the count it saw last time. It builds an ordered fragment list from the
 * manager's fragments, a set of remembered class names and the previous top fragment. It then
 * takes the second-to-last entry as the parent and passes it to the pause/resume callback.
 */
package android.support.v4.app;

import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.stencil.lib.ui.gallery3d.AbstractGalleryActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listen for ChangeManagerBackStack events in an activity.
 *
 * Call [FragmentBackStackStateManager].apply & .remove for adding/removing the listener
 *
 * Listen for backStackPush/Pop with [BackstackCallback] callbacks.
 */
public class FragmentBackStackStateManager {

    /**
     * Pushing pauses the fragment being covered and popping resumes it, except for the excluded
     * types; popping also skips any fragment whose toString() contains "MyAccountFragment".
     */
    private BackstackCallback backstackCallbackImpl = new BackstackCallback() {
        @Override
        public void onFragmentPushed(Fragment parentFragment) {
            if(!(parentFragment instanceof CheckOutCartFragment)
                    && !(parentFragment instanceof AbstractGalleryActivity))
                parentFragment.onPause();
        }

        @Override
        public void onFragmentPopped(Fragment parentFragment) {
            if (!(parentFragment instanceof CheckOutCartFragment)
                    && !(parentFragment instanceof AbstractGalleryActivity)
                    && !parentFragment.toString().contains("MyAccountFragment"))
                parentFragment.onResume();
        }
    };

    /**
     * Built once and bound to whichever manager is in the field at the first call, so apply() must
     * run before any getListener() call, and later apply() calls with a different manager still
     * reuse this first binding.
     */
    private FragmentBackStackChangeListenerImpl listener;
    public FragmentBackStackChangeListenerImpl getListener() {
        if(listener == null)
            listener = new FragmentBackStackChangeListenerImpl(fragmentManager, backstackCallbackImpl);
        return listener;
    }
    private FragmentManager fragmentManager;

    public FragmentBackStackStateManager() {}

    public void apply(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        this.fragmentManager.addOnBackStackChangedListener(getListener());
    }

    /**
     * getListener() returns the same instance that apply() added, which lets the manager find and
     * drop it.
     */
    public void remove(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        this.fragmentManager.removeOnBackStackChangedListener(getListener());
    }

    private class FragmentBackStackChangeListenerImpl implements FragmentManager.OnBackStackChangedListener {

        private final FragmentManager fragmentManager;
        private final BackstackCallback backstackChangeListener;

        /**
         * Seeded from the manager in the constructor and overwritten at the end of every callback,
         * so push or pop is judged against the previous event only.
         */
        private int lastBackStackEntryCount = 0;
        /**
         * Holds fragment class names, not instances, so a fragment keeps appearing in the list
         * after isInBackStack() turns false until a rearranging pass removes its name.
         */
        private final Set<String> localBackStack = new HashSet<String>();
        /**
         * Appended to the list if the manager no longer reports it, so the previous top can still
         * act as a parent.
         */
        private Fragment lastFragment;

        public FragmentBackStackChangeListenerImpl(FragmentManager fragmentManager, BackstackCallback backstackChangeListener) {
            this.fragmentManager = fragmentManager;
            this.backstackChangeListener = backstackChangeListener;

            lastBackStackEntryCount = fragmentManager.getBackStackEntryCount();
        }

        private boolean wasPushed(final int backStackEntryCount) {
            return lastBackStackEntryCount < backStackEntryCount;
        }

        private boolean wasPopped(final int backStackEntryCount) {
            return lastBackStackEntryCount > backStackEntryCount;
        }

        private boolean haveFragments() {
            List<Fragment> fragmentList = getFragments(false);
            return (fragmentList != null && !fragmentList.isEmpty());
        }

        /**
         * With reArrangeBackStack set, a back-stack fragment at index above 0 has its class name
         * recorded, and any other included fragment has its name dropped; index 0 is never
         * recorded.
         */
        private List<Fragment> getFragments(final boolean reArrangeBackStack) {
            List<Fragment> fragmentList = new ArrayList<Fragment>();
            List<Fragment> fragments = fragmentManager.getFragments();
            if(fragments == null) fragments = new ArrayList<Fragment>();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment != null && (fragment.isInBackStack() || localBackStack.contains(fragment.getClass().getName()))) {
                    fragmentList.add(fragment);
                    if (reArrangeBackStack) {
                        if (i > 0 && fragment.isInBackStack())
                            localBackStack.add(fragment.getClass().getName());
                        else
                            localBackStack.remove(fragment.getClass().getName());
                    }
                }
            }
            if (lastFragment != null && !fragmentList.contains(lastFragment))
                fragmentList.add(lastFragment);
            return fragmentList;
        }

        /**
         * For a list [A, B, C], currentFragment becomes C and the result is B; a single-item list
         * gives null, and currentFragment keeps its old value when the list is empty.
         */
        private Fragment getParentFragment() {
            List<Fragment> fragmentList = getFragments(true);
            if(fragmentList.size() > 0)
                currentFragment = fragmentList.get(Math.max(0, fragmentList.size() - 1));
            return fragmentList.size() - 2 < 0 ? null : fragmentList.get(Math.max(0, fragmentList.size() - 2));
        }

        private Fragment currentFragment;
        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override public void onBackStackChanged() {
            final int currentBackStackEntryCount = fragmentManager.getBackStackEntryCount();
            // getFragments(false) is used here so the check does not change localBackStack before
            // getParentFragment() rearranges it.
            if (haveFragments()) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment != null) {
                    if (wasPushed(currentBackStackEntryCount)) {
                        backstackChangeListener.onFragmentPushed(parentFragment);
                    } else if (wasPopped(currentBackStackEntryCount)) {
                        backstackChangeListener.onFragmentPopped(parentFragment);
                    }
                }

                // If the top changed, the new top is remembered; if it is the same as last time,
                // the parent (possibly null) is remembered instead.
                if (lastFragment != getCurrentFragment())
                    parentFragment = getCurrentFragment();
                lastFragment = parentFragment;
            }
            
            lastBackStackEntryCount = currentBackStackEntryCount;
        }
    }

    public interface BackstackCallback {
        void onFragmentPushed(Fragment parentFragment);
        void onFragmentPopped(Fragment parentFragment);
    }

}
