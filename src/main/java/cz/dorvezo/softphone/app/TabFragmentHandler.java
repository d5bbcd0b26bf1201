/*
 * Keeps the ordered list of home-screen tab fragments and the selected position, and turns
 * selection changes into onSelected/onDeselected calls on those fragments. It observes the owner's
 * lifecycle: pausing deselects the current tab and resuming selects it again. While the owner is
 * not resumed, onPageSelected only records the new position. createTabs rebuilds the list from a
 * TabOrder and reuses fragments it already holds when their tag matches. Otherwise it creates a
 * factory fragment, or a browser fragment when the tab has a configured URL. Position -1 means
 * nothing is selected, and no fragment callbacks are made for it.
 */
package cz.dorvezo.softphone.app;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TabFragmentHandler implements DefaultLifecycleObserver {
    private static final Log LOG = new Log(TabFragmentHandler.class);

    private final List<HomeFragment> mFragments = new ArrayList<>();
    private final TabFragmentFactory mTabFragmentFactory = new TabFragmentFactory();
    private final Lifecycle mLifecycle;
    /**
     * -1 means no selection; the internal select/deselect helpers skip negative positions, so
     * resume and pause do nothing while it is -1.
     */
    private int mCurrentPosition = -1;

    /**
     * Registers as an observer right away, so onResume/onPause are driven by the owner's lifecycle
     * from construction on.
     */
    TabFragmentHandler(LifecycleOwner lifecycleOwner) {
        mLifecycle = lifecycleOwner.getLifecycle();
        mLifecycle.addObserver(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Pairs with the deselect in onPause, so the current fragment sees a balanced
        // deselected/selected sequence across pause and resume.
        onPageSelectedInternal(mCurrentPosition);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        onPageDeselectedInternal(mCurrentPosition);
    }

    /**
     * An existing fragment with the tab's tag is returned unchanged, even if the tab URL has
     * changed since it was made. Only when none matches is a new one built: from the factory for a
     * null or empty URL, otherwise as a browser fragment for that URL.
     */
    private HomeFragment getFragment(Tab type, String tabUrl) {
        for (HomeFragment fragment : mFragments) {
            if (fragment.getFragmentTag().equals(type.tag)) {
                return fragment;
            }
        }
        HomeFragment fragment;
        if (TextUtils.isEmpty(tabUrl))
            fragment = mTabFragmentFactory.getTabFragment(type);
        else {
            fragment = Utils.createBrowserFragment(type, tabUrl);
        }
        // The loop above matches on this tag in later calls, which is how rebuilt tab lists reuse
        // this instance.
        fragment.setFragmentTag(type.tag);
        return fragment;
    }

    public HomeFragment getFragment(Tab type) {
        return this.getFragment(type, getTabUrl(type));
    }

    /**
     * Only QUICK_DIAL, HISTORY and CONTACTS can take a configured URL; every other tab gets "" and
     * so always comes from the factory.
     */
    private String getTabUrl(Tab type) {
        switch (type) {
            case QUICK_DIAL:
                return SoftphoneGuiContext.instance().quickdialTabUrl.get();
            case HISTORY:
                return SoftphoneGuiContext.instance().historyTabUrl.get();
            case CONTACTS:
                return SoftphoneGuiContext.instance().contactsTabUrl.get();
            default:
                return "";
        }
    }

    public void createTabs(TabOrder tabOrder) {
        // The new list is built fully before the old one is cleared because getFragment looks up
        // existing fragments in mFragments. Clearing first would create fresh instances for every
        // tab. The current position is not adjusted here.
        List<HomeFragment> tabFragments = tabOrder
                .stream()
                .map(tab -> getFragment(tab, getTabUrl(tab)))
                .collect(Collectors.toList());

        this.mFragments.clear();
        this.mFragments.addAll(tabFragments);
    }

    private List<HomeFragment> getTabFragments() {
        return mFragments;
    }

    public int getTabFragmentsCount() {
        return mFragments.size();
    }

    public void removeTabFragment(HomeFragment fragment) {
        mFragments.remove(fragment);
    }

    public void addTabFragment(HomeFragment fragment) {
        addTabFragment(mFragments.size(), fragment);
    }

    /**
     * Only the listed fragment types are added, and only if not already present; anything else is
     * logged and the list is left unchanged. The position must lie in 0..size, or List.add throws
     * IndexOutOfBoundsException.
     */
    public void addTabFragment(int position, HomeFragment fragment) {
        if (!mFragments.contains(fragment)
                && (fragment instanceof QuickDialFragment
                || fragment instanceof BaseHistoryFragment
                || fragment instanceof KeypadFragment
                || fragment instanceof ContactsFragment
                || fragment instanceof MessagesFragment
                || fragment instanceof BrowserFragment
                || fragment instanceof ConferencingFragment)) {
            this.mFragments.add(position, fragment);
        } else {
            LOG.warning("Unexpected fragment: %s", Types.getClass(fragment));
        }
    }

    public HomeFragment getTabFragment(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        if (index < 0 || index >= mFragments.size()) return null;
        return mFragments.get(index);
    }

    /**
     * The order is updated first so that createTabs builds from the new order.
     */
    public void updateFragmentsOrder(TabOrder tabOrder, String orderString) {
        tabOrder.updateTabOrder(orderString);
        createTabs(tabOrder);
    }

    public void updateCurrentPosition(int selectedPosition) {
        // Clamps only from above. With 4 tabs, 7 becomes 3, while negative values are stored as
        // given. With no tabs, any non-negative value becomes -1.
        this.mCurrentPosition = selectedPosition >= getTabFragments().size() ? getTabFragments().size() - 1 : selectedPosition;
    }

    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }

    public void resetCurrentPosition() {
        this.mCurrentPosition = -1;
    }

    public boolean isPositionSameAsCurrent(int otherPos) {
        return mCurrentPosition == otherPos;
    }

    /**
     * Reselecting the current position does nothing. When resumed, the old tab is deselected
     * before the new one is selected. When not resumed, only the position is stored, and onResume
     * later selects it.
     */
    public void onPageSelected(int newPosition) {
        if (isPositionSameAsCurrent(newPosition))
            return;

        if (this.mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            onPageDeselectedInternal(mCurrentPosition);
            onPageSelectedInternal(newPosition);
        }

        this.mCurrentPosition = newPosition;
    }

    public boolean onBackPressed() {
        // True only when a tab is selected and its fragment's onBackPressed returned false; with
        // no selection it is false and no fragment is called.
        return mCurrentPosition >= 0 && !getTabFragment(mCurrentPosition).onBackPressed();
    }

    private void onPageDeselectedInternal(int position) {
        if (position >= 0) {
            getTabFragment(position).onDeselected();
        }
    }

    private void onPageSelectedInternal(int position) {
        if (position >= 0) {
            getTabFragment(position).onSelected();
        }
    }

    public int getFragmentPos(HomeFragment fragment) {
        // -1 when the fragment is not in the list.
        return this.mFragments.indexOf(fragment);
    }

    @Nullable
    public <T extends HomeFragment> T findTabFragment(Class<T> cls) {
        return mFragments.stream()
                .filter(cls::isInstance)
                .map(cls::cast)
                .findFirst()
                .orElse(null);
    }
}
