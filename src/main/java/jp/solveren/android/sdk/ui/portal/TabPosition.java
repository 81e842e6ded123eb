package jp.solveren.android.sdk.ui.portal;

/**
 * The tabs of SdkPortalTabView.
 */
public final class TabPosition {
	public static final int LEFT = 1;
	/**
	 * RIGHT is 2; the tabs are plain ints, not an enum.
	 */
	public static final int RIGHT = LEFT + 1;
}
