/*
 * Robolectric tests for the portal widgets: the animated menu button, the two-tab view, the
 * two-view switcher, the looping view pager and two page indicators. Each test builds its widget
 * with the AppActivity made in startHost as context, drives it through public calls or clicks, and
 * advances the main looper's clock wherever an animation or scroll has to finish. Three helpers
 * read state Robolectric does not expose directly: startX samples the first frame of an animation,
 * settle runs the pager's scroll frames, and image reads the resource id a drawable came from.
 */
package jp.solveren.android.sdk.ui.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.solveren.android.sdk.R;
import jp.solveren.android.sdk.ui.portal.viewpager.SdkPortalLoopViewPager;
import jp.solveren.android.sdk.ui.walkthrough.SdkWalkThroughPagerIndicator;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PortalWidgetsTest {

	private Activity activity;

	@Before
	public void startHost() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@Test
	public void menuButtonAnimatesOnStatusChangeAndBlocksClicks() {
		SdkPortalMenuButtonView menu = new SdkPortalMenuButtonView(activity, null);
		activity.setContentView(menu);
		// Setting a click listener makes the view clickable, so the asserts below show that the
		// status change itself disables clicks and the end of the animation enables them again.
		menu.setOnClickListener(v -> { });
		View top = menu.findViewById(R.id.niconico_sdk_prefix_portal_menu_button_line_top);
		View center = menu.findViewById(R.id.niconico_sdk_prefix_portal_menu_button_line_center);

		// Opening starts animations on the top and center lines; fill-after keeps each line at its
		// end position once its animation is done.
		menu.setStatus(SdkPortalMenuButtonView.MenuStatus.OPEN);
		Animation open = top.getAnimation();
		assertTrue(open.getFillAfter());
		assertTrue(center.getAnimation() != null);
		assertFalse(menu.isClickable());
		// After 500 ms of looper time the animation has ended and clicks are allowed again.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(menu.isClickable());

		// Setting the status the button already has starts no new animation and leaves it
		// clickable.
		menu.setStatus(SdkPortalMenuButtonView.MenuStatus.OPEN);
		assertSame(open, top.getAnimation());
		assertTrue(menu.isClickable());
		// A real change to CLOSED starts a fresh animation and blocks clicks again.
		menu.setStatus(SdkPortalMenuButtonView.MenuStatus.CLOSED);
		assertNotSame(open, top.getAnimation());
		assertFalse(menu.isClickable());
	}

	@Test
	public void tabViewTitlesClicksAndSelection() {
		SdkPortalTabView tabs = new SdkPortalTabView(activity, null);
		TextView left = tabs.findViewById(R.id.niconico_sdk_prefix_portal_tabview_l);
		TextView right = tabs.findViewById(R.id.niconico_sdk_prefix_portal_tabview_r);
		// Titles are passed as string resource ids; any two strings serve.
		tabs.setTitles(R.string.niconico_sdk_prefix_livecreateview_camera_and_mic_setting,
				R.string.niconico_sdk_prefix_livecreateview_mic_setting);
		assertEquals(activity.getString(R.string.niconico_sdk_prefix_livecreateview_camera_and_mic_setting),
				left.getText().toString());
		assertEquals(activity.getString(R.string.niconico_sdk_prefix_livecreateview_mic_setting),
				right.getText().toString());

		List<Integer> clicked = new ArrayList<>();
		// Positions compare equal to Integers in the list, so the TabPosition constants are int
		// values.
		tabs.setOnTabClickListener(clicked::add);
		right.performClick();
		left.performClick();
		// Clicks are reported in the order they were made: right, then left.
		assertEquals(List.of(TabPosition.RIGHT, TabPosition.LEFT), clicked);

		// Selecting a tab marks only that tab's text view as selected, and getSelectedTab reports
		// it back.
		tabs.setSelectedTab(TabPosition.LEFT);
		assertTrue(left.isSelected());
		assertEquals(TabPosition.LEFT, tabs.getSelectedTab());
		tabs.setSelectedTab(TabPosition.RIGHT);
		assertFalse(left.isSelected());
		assertTrue(right.isSelected());
		assertEquals(TabPosition.RIGHT, tabs.getSelectedTab());
	}

	/**
	 * Page used in the switcher test; it counts reset calls so the test can check that the
	 * switcher resets each view as it shows it.
	 */
	static class PageView extends View implements SdkPortalSdkViewSwitcher.ResettableView {
		int resets;

		PageView(Activity activity) {
			super(activity);
		}

		public void reset() {
			resets++;
		}
	}

	@Test
	public void viewSwitcherShowsFirstAndSecondWithTransitions() {
		SdkPortalSdkViewSwitcher switcher = new SdkPortalSdkViewSwitcher(activity, null);
		PageView first = new PageView(activity);
		PageView second = new PageView(activity);
		switcher.addView(first);
		switcher.addView(second);
		List<String> shown = new ArrayList<>();
		switcher.setOnChangeViewListener(new SdkPortalSdkViewSwitcher.ViewChangeListener() {
			public void onFirstViewShown() {
				shown.add("first");
			}

			public void onSecondViewShown() {
				shown.add("second");
			}
		});

		// The first view is already showing, so showFirstView returns false and fires no listener;
		// showing the second view returns true.
		assertFalse(switcher.showFirstView());
		assertTrue(switcher.showSecondView());
		assertSame(second, switcher.getCurrentView());
		// The second view is reset once as it is shown.
		assertEquals(1, second.resets);
		assertTrue(startX(switcher.getInAnimation()) > 0); // forward: in from the right
		// Robolectric's ViewAnimator shadow keeps the shown child apart from the framework's field.
		ReflectionHelpers.setField(switcher, "mWhichChild", 1);
		// toggleView goes from the second view back to the first, using the backward animation.
		switcher.toggleView();
		assertSame(first, switcher.getCurrentView());
		assertEquals(1, first.resets);
		assertTrue(startX(switcher.getInAnimation()) < 0); // back: in from the left
		// The listener heard one call per real change and none for the no-op showFirstView.
		assertEquals(List.of("second", "first"), shown);
	}

	/**
	 * Returns the horizontal offset of an animation's first frame: the animation is initialized
	 * for a 100x100 view and parent, started and sampled at time 0, and the translate-X entry is
	 * read from the resulting matrix. A positive value means the view enters from the right.
	 */
	private static float startX(Animation animation) {
		animation.initialize(100, 100, 100, 100);
		animation.setStartTime(0);
		Transformation transformation = new Transformation();
		animation.getTransformation(0, transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	@Test
	public void loopViewPagerLoopsAtBothEndsWithLogicalPositions() {
		SdkPortalLoopViewPager pager = new SdkPortalLoopViewPager(activity, null);
		activity.setContentView(pager);
		// Three logical pages, with a copy of the last before them and of the first after them.
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				// The pager holds five real items, while getCurrentItem reports logical positions
				// 0 to 2.
				return 5;
			}

			// Each item is a plain empty View added to the container, and that view also serves as
			// its key.
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(activity);
				container.addView(page);
				return page;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		List<Integer> selected = new ArrayList<>();
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float offset, int pixels) {
			}

			// Records logical positions, as the final assertion shows.
			public void onPageSelected(int position) {
				selected.add(position);
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		// Lets the pager populate; it starts on logical page 0, which is real item 1, the first
		// item after the leading copy.
		ShadowLooper.idleMainLooper();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(1, pager.getRealCurrentItem());

		// Scrolling back onto the copy of the last page settles on the last page itself.
		pager.setCurrentItem(-1, true);
		// Logical -1 maps to real item 0, the copy; once the scroll settles, the pager has moved
		// to real item 3, which is logical 2.
		settle(pager);
		assertEquals(3, pager.getRealCurrentItem());
		assertEquals(2, pager.getCurrentItem());
		// And forward from the last page onto the copy of the first, to the first.
		pager.setCurrentItem(3, true);
		// Logical 3 maps to real item 4, the copy of the first page, which settles as real item 1,
		// logical 0.
		settle(pager);
		assertEquals(1, pager.getRealCurrentItem());
		assertEquals(0, pager.getCurrentItem());
		// Only the settled logical pages, 2 and then 0, were reported, never the targets -1 or 3.
		assertEquals(List.of(2, 0), selected);
	}

	// Robolectric does not draw, so the test runs the pager's scroll frames as drawing would.
	private static void settle(ViewPager pager) {
		// One second of looper time lets the smooth scroll's duration pass before its frames are
		// run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager.computeScroll();
		pager.computeScroll();
	}

	@Test
	public void indicatorsShowTheSelectedPage() {
		// Indicator for three program pages; each position has its own active image, while every
		// inactive dot uses the same image.
		SdkPortalProgramsViewPagerIndicator programs = new SdkPortalProgramsViewPagerIndicator(activity, null);
		programs.setCount(3);
		programs.setSelectedIndex(0);
		assertEquals(R.drawable.niconico_sdk_prefix_portal_indicator_top_active, image(programs.getChildAt(0)));
		assertEquals(R.drawable.niconico_sdk_prefix_portal_indicator_inactive, image(programs.getChildAt(1)));
		// Moving the selection returns the previous dot to the inactive image.
		programs.setSelectedIndex(1);
		assertEquals(R.drawable.niconico_sdk_prefix_portal_indicator_inactive, image(programs.getChildAt(0)));
		assertEquals(R.drawable.niconico_sdk_prefix_portal_indicator_ranking_active, image(programs.getChildAt(1)));
		programs.setSelectedIndex(2);
		assertEquals(R.drawable.niconico_sdk_prefix_portal_indicator_newarrivals_active, image(programs.getChildAt(2)));

		// The walk-through indicator makes one child per count; the dot at the selected index
		// shows the active image and a neighbouring dot shows the inactive one.
		SdkWalkThroughPagerIndicator walkThrough = new SdkWalkThroughPagerIndicator(activity, null);
		walkThrough.setCount(4);
		walkThrough.setSelectedIndex(2);
		assertEquals(4, walkThrough.getChildCount());
		assertEquals(R.drawable.niconico_sdk_prefix_walkthroughview_indicator_deactive, image(walkThrough.getChildAt(1)));
		assertEquals(R.drawable.niconico_sdk_prefix_walkthroughview_indicator_active, image(walkThrough.getChildAt(2)));
	}

	/**
	 * Casts the indicator child to ImageView and returns the resource id its drawable was created
	 * from.
	 */
	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}
}
