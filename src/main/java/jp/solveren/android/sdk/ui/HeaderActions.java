/*
 * Holds the requested options in an EnumSet, so duplicates collapse and hasOption is a set lookup;
 * built with no options, every hasOption call returns false.
 */
package jp.solveren.android.sdk.ui;

import java.util.EnumSet;

/**
 * The buttons a screen asks its header to show; see SdkHeaderView.updateButtons.
 */
public class HeaderActions {

    public enum HeaderOption {
        HOME_AS_UP,
        REFRESH
    }

    private final EnumSet<HeaderOption> options = EnumSet.noneOf(HeaderOption.class);

    public HeaderActions(final HeaderOption... options) {
        for (final HeaderOption option : options) {
            this.options.add(option);
        }
    }

    public final boolean hasOption(final HeaderOption option) {
        return options.contains(option);
    }
}
