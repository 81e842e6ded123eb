/*
 * Two-state image button built from two stacked ImageViews. The on and off drawables and the
 * initial state are read from styled attributes, and exactly one image is visible at a time. The
 * view registers itself as its own click handler, so a click flips the state, swaps the images,
 * and then notifies the change listener followed by any caller-supplied click listener. setChecked
 * changes the state silently.
 */
package jp.solveren.android.sdk.ui.livecreate;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.solveren.android.sdk.R;

public class SdkToggleButton extends FrameLayout implements View.OnClickListener {

    private final ImageView onImageView;
    private final ImageView offImageView;
    private boolean checked;
    private CheckedChangeListener checkedChangeListener;
    private OnClickListener clickListener;

    public SdkToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SdkToggleButton);
        this.onImageView = new ImageView(context, attrs);
        this.onImageView.setImageDrawable(attributes.getDrawable(R.styleable.SdkToggleButton_on));
        this.onImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        this.offImageView = new ImageView(context, attrs);
        this.offImageView.setImageDrawable(attributes.getDrawable(R.styleable.SdkToggleButton_off));
        this.offImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        this.addView(onImageView);
        this.addView(offImageView);

        this.setChecked(attributes.getBoolean(R.styleable.SdkToggleButton_checked, false));
        // The TypedArray is recycled only after every value has been read, since it must not be
        // used afterwards.
        attributes.recycle();

        // Calls super because the overridden setOnClickListener below only stores the caller's
        // listener; this keeps the toggle handler registered with View.
        super.setOnClickListener(this);
    }

    public final boolean isChecked() {
        return checked;
    }

    @Override
    public void onClick(View v) {
        checked = !checked;
        setChecked(checked);
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, checked);
        }

        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        this.onImageView.setVisibility(checked ? VISIBLE : GONE);
        this.offImageView.setVisibility(checked ? GONE : VISIBLE);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public interface CheckedChangeListener {
        void onCheckedChanged(SdkToggleButton view, boolean isChecked);
    }
}
