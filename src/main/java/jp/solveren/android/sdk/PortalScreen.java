/*
 * Builds the portal once, in its constructor, and wires its controls; show attaches the built view
 * to the SDK and can open the menu. The tabs, the menu button and show all go through showMenu,
 * which hands the SDK a child-view visibility change together with a switcher change. The
 * switcher's callbacks then set the tabs and menu button to match, so those controls follow the
 * switcher rather than the click. The pick-up pager and its dot indicator are set up together, and
 * page changes move the indicator.
 */
package jp.solveren.android.sdk;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.solveren.android.sdk.ui.portal.SdkPortalMenuButtonView;
import jp.solveren.android.sdk.ui.portal.SdkPortalProgramsViewPagerIndicator;
import jp.solveren.android.sdk.ui.portal.SdkPortalSdkViewSwitcher;
import jp.solveren.android.sdk.ui.portal.SdkPortalTabView;
import jp.solveren.android.sdk.ui.portal.TabPosition;
import jp.solveren.android.sdk.ui.portal.viewpager.SdkPortalLoopViewPager;

/**
 * The portal screen: the pick-up contents one page each in a loop pager, and the publishing menu,
 * which is the portal's child view, reached through the right tab or the menu button.
 */
final class PortalScreen implements SdkPortalSdkViewSwitcher.ViewChangeListener {

    private final NicoNico sdk;
    private final View view;
    private final SdkPortalTabView tabs;
    private final SdkPortalMenuButtonView menuButton;
    private final SdkPortalSdkViewSwitcher switcher;

    PortalScreen(final NicoNico sdk, final List<String> pickUpContents, final String initialTitle,
                 final String initialDescription, final List<String> tags) {
        this.sdk = sdk;
        view = sdk.inflateScreen(R.layout.niconico_sdk_prefix_portal, R.id.niconico_sdk_prefix_portal_header);

        tabs = (SdkPortalTabView) view.findViewById(R.id.niconico_sdk_prefix_portal_tabs);
        tabs.setTitles(R.string.niconico_sdk_prefix_portal_tab_pickup, R.string.niconico_sdk_prefix_portal_tab_publish);
        tabs.setSelectedTab(TabPosition.LEFT);
        tabs.setOnTabClickListener(new SdkPortalTabView.OnTabClickListener() {
            @Override
            public void onTabClick(int tab) {
                // The right tab opens the menu and the left one closes it.
                showMenu(tab == TabPosition.RIGHT);
            }
        });

        menuButton = (SdkPortalMenuButtonView) view.findViewById(R.id.niconico_sdk_prefix_portal_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the SDK's current child-view state, not from the button's own
                // status.
                showMenu(!sdk.isChildViewVisible());
            }
        });

        switcher = (SdkPortalSdkViewSwitcher) view.findViewById(R.id.niconico_sdk_prefix_portal_switcher);
        switcher.setOnChangeViewListener(this);

        final SdkPortalProgramsViewPagerIndicator indicator =
                (SdkPortalProgramsViewPagerIndicator) view.findViewById(R.id.niconico_sdk_prefix_portal_indicator);
        // Example: three contents give three dots, while the adapter reports five pages.
        indicator.setCount(pickUpContents.size());
        indicator.setSelectedIndex(0);
        final SdkPortalLoopViewPager pager = (SdkPortalLoopViewPager) view.findViewById(R.id.niconico_sdk_prefix_portal_pager);
        pager.setAdapter(new PickUpAdapter(pickUpContents));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setSelectedIndex(position);
            }
        });

        // The publishing screen takes the portal's place, with the title, description and tags
        // that the portal was given.
        view.findViewById(R.id.niconico_sdk_prefix_portal_publish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The portal is hidden before the publishing screen is shown.
                sdk.hideView();
                sdk.showPublishViewWithTitle(initialTitle, initialDescription, tags);
            }
        });
    }

    void show(boolean menuOpen) {
        sdk.attachView(view);
        if (menuOpen) {
            showMenu(true);
        }
    }

    void showMenu(final boolean open) {
        // The switcher change is handed to the SDK as a Runnable rather than run here.
        sdk.setChildViewVisible(open, new Runnable() {
            @Override
            public void run() {
                if (open) {
                    switcher.showSecondView();
                } else {
                    switcher.showFirstView();
                }
            }
        });
    }

    @Override
    public void onFirstViewShown() {
        // Keeps the tab and the menu button in step, whichever control switched the view.
        tabs.setSelectedTab(TabPosition.LEFT);
        menuButton.setStatus(SdkPortalMenuButtonView.MenuStatus.CLOSED);
    }

    @Override
    public void onSecondViewShown() {
        tabs.setSelectedTab(TabPosition.RIGHT);
        menuButton.setStatus(SdkPortalMenuButtonView.MenuStatus.OPEN);
    }

    /**
     * One page per pick-up content, with a copy of the last page before the first and of the first
     * after the last, as the loop pager expects.
     */
    static final class PickUpAdapter extends PagerAdapter {

        private final List<String> contents;

        PickUpAdapter(List<String> contents) {
            this.contents = contents;
        }

        @Override
        public int getCount() {
            // No pages for an empty list, which also keeps instantiateItem from taking a modulo by
            // zero.
            return contents.isEmpty() ? 0 : contents.size() + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final TextView page = new TextView(container.getContext());
            // Maps padded positions to contents: with three contents, position 0 shows content 2
            // (the last), positions 1 to 3 show 0 to 2, and position 4 shows content 0.
            page.setText(contents.get((position + contents.size() - 1) % contents.size()));
            page.setGravity(Gravity.CENTER);
            page.setTextSize(24);
            page.setTextColor(0xFF212121);
            // The page is added and returned as its own key, which isViewFromObject's identity
            // check and destroyItem's removal depend on.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
