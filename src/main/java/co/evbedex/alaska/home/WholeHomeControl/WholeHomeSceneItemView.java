/*
 * Builds a settings-style row by inflating a layout into itself: a title, description, edit text,
 * three icons, a switch, and a home-control subtext with its separator. When XML attributes are
 * given, init reads them from the SettingsItemView styleable to set text, color, visibility,
 * padding and what a click opens. Afterwards callers adjust the row through setters, and setText
 * writes to whichever of the edit text or title is visible. The overridden setOnClickListener
 * passes each listener on to the right icon and gives the container a selector background.
 */
package co.evbedex.alaska.home.WholeHomeControl;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import co.evbedex.alaska.R;
import co.evbedex.alaska.settings.SimpleSettingsActivity;

public class WholeHomeSceneItemView extends LinearLayout {
    ViewGroup mContainer;
    TextView mTitle;
    TextView mDescription;
    EditText mEditText;
    View mBottomLine;
    ImageView mIcon;
    ImageView mIconLeft;
    ImageView mIconRight;
    SwitchCompat mItemSwitch;
    TextView mStatusText;
    TextView mHomeControlSubtext;
    View mHomeControlSubtextSeparator;

    /**
     * Built from code without attributes, so init skips the attribute block and the children keep
     * the visibility set in the layout.
     */
    public WholeHomeSceneItemView(Context context) {
        super(context);
        init(context, null);
    }

    public WholeHomeSceneItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WholeHomeSceneItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public WholeHomeSceneItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor ends here after the superclass constructor, so the child fields are set
     * only from this point on.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {
        // Inflating with this view as root attaches the layout's views directly under this
        // LinearLayout, which is why findViewById on this view finds them.
        inflate(context, R.layout.view_whole_home_scene_item_view, this);

        mContainer = findViewById(R.id.container);
        mTitle = findViewById(R.id.title);
        mDescription = findViewById(R.id.description);
        mEditText = findViewById(R.id.edit_text);
        mBottomLine = findViewById(R.id.bottom_line);
        mIcon = findViewById(R.id.icon);
        mIconLeft = findViewById(R.id.icon_left);
        mIconRight = findViewById(R.id.icon_right);
        mItemSwitch = findViewById(R.id.item_switch);
        mStatusText = findViewById(R.id.status_text);
        mHomeControlSubtext = findViewById(R.id.home_control_subtext);
        mHomeControlSubtextSeparator = findViewById(R.id.home_control_subtext_separator);

        // Without attributes nothing below runs, so the icons, switch, description, subtext and
        // bottom line keep their layout defaults.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);

            try {
                // Indices into R.styleable.SettingsItemView
                String hint = a.getString(5);
                String title = a.getString(14);
                final int layoutId = a.getResourceId(9, 0);
                final String activityClassName = a.getString(0);
                String description = a.getString(2);
                int titleColor = a.getResourceId(15, 0);
                boolean showSwitch = a.getBoolean(13, false);
                int iconResId = a.getResourceId(6, 0);
                boolean editTextMode = a.getBoolean(3, false);
                boolean hideBottomLine = a.getBoolean(4, false);
                int iconLeftResId = a.getResourceId(7, 0);
                int iconRightResId = a.getResourceId(8, 0);
                boolean showHomeControlSubtext = a.getBoolean(11, false);
                boolean noHorizontalPadding = a.getBoolean(1, false);

                // The title is set even in edit-text mode, where it is then hidden.
                mTitle.setText(title);

                // If both a layout and an activity class name are given, the second
                // setOnClickListener below replaces this one, so the activity wins. The title sent
                // here is the one read from attributes; a later setText does not change it.
                if (layoutId != 0) {
                    setOnClickListener(v -> {
                        Intent intent = new Intent(context, SimpleSettingsActivity.class);
                        intent.putExtra("EXTRA_LAYOUT", layoutId);
                        intent.putExtra("EXTRA_TITLE_STRING", title);
                        context.startActivity(intent);
                    });
                }

                if (activityClassName != null) {
                    // A name without a dot is taken as a class in co.evbedex.alaska.home. For
                    // example, "FooActivity" becomes "co.evbedex.alaska.home.FooActivity". The class
                    // is always resolved inside this app's package.
                    String className = activityClassName.contains(".") ? activityClassName :
                            "co.evbedex.alaska.home." + activityClassName;
                    setOnClickListener(v -> {
                        Intent intent = new Intent();
                        intent.setClassName(context.getPackageName(), className);
                        context.startActivity(intent);
                    });
                }

                if (titleColor != 0) {
                    // titleColor holds a color resource ID, not a color value, so it is resolved
                    // through the resources here.
                    mTitle.setTextColor(context.getResources().getColor(titleColor));
                }

                if (iconResId != 0) {
                    mIcon.setImageResource(iconResId);
                    mIcon.setVisibility(VISIBLE);
                } else {
                    mIcon.setVisibility(GONE);
                }

                if (iconLeftResId != 0) {
                    mIconLeft.setImageResource(iconLeftResId);
                    mIconLeft.setVisibility(VISIBLE);
                } else {
                    mIconLeft.setVisibility(GONE);
                }

                if (iconRightResId != 0) {
                    mIconRight.setImageResource(iconRightResId);
                    mIconRight.setVisibility(VISIBLE);
                } else {
                    mIconRight.setVisibility(GONE);
                }

                mItemSwitch.setVisibility(showSwitch ? VISIBLE : GONE);

                // A missing or empty description hides the view instead of leaving a blank line.
                if (description != null && description.length() > 0) {
                    mDescription.setText(description);
                    mDescription.setVisibility(VISIBLE);
                } else {
                    mDescription.setVisibility(GONE);
                }

                if (hint != null && hint.length() > 0) {
                    mEditText.setHint(hint);
                }

                // This runs after the description check, so edit-text mode hides the description
                // even when one was given.
                if (editTextMode) {
                    mEditText.setVisibility(VISIBLE);
                    mTitle.setVisibility(GONE);
                    mDescription.setVisibility(GONE);
                }

                mHomeControlSubtext.setVisibility(showHomeControlSubtext ? VISIBLE : GONE);
                mHomeControlSubtextSeparator.setVisibility(showHomeControlSubtext ? VISIBLE : GONE);

                mBottomLine.setVisibility(hideBottomLine ? GONE : VISIBLE);

                // Only the left and right padding are zeroed; the top and bottom values are read
                // first and kept.
                if (noHorizontalPadding) {
                    int paddingTop = mContainer.getPaddingTop();
                    int paddingBottom = mContainer.getPaddingBottom();
                    mContainer.setPadding(0, paddingTop, 0, paddingBottom);
                }

            } finally {
                // Recycling in finally releases the TypedArray even if reading an attribute
                // throws.
                a.recycle();
            }
        }
    }


    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        super.setOnClickListener(listener);
        if (mIconRight != null) {
            mIconRight.setOnClickListener(listener);
        }
        if (mContainer != null) {
            mContainer.setBackground(getContext().getDrawable(R.drawable.selector_settings_item));
        }
    }


    /**
     * Whichever of the edit text or title is visible receives the text. For example, after
     * setEditTextMode(true) the string goes into the edit text and the hidden title is left as it
     * was.
     */
    public void setText(@StringRes int stringRes) {
        boolean editable = mEditText.getVisibility() == VISIBLE;
        if (editable) {
            mEditText.setText(stringRes);
        } else {
            mTitle.setText(stringRes);
        }
    }

    public void setText(CharSequence str) {
        boolean editable = mEditText.getVisibility() == VISIBLE;
        if (editable) {
            mEditText.setText(str);
        } else {
            mTitle.setText(str);
        }
    }

    public void setDescription(@StringRes int stringRes) {
        mDescription.setText(stringRes);
    }

    public void setDescription(CharSequence str) {
        mDescription.setText(str);
    }

    /**
     * Setting the subtext also shows it and its separator. color is a color value, not a resource
     * ID.
     */
    public void setHomeControlSubtext(CharSequence str, @ColorInt int color) {
        showHomeControlSubtext(true);
        mHomeControlSubtext.setText(str);
        mHomeControlSubtext.setTextColor(color);
    }

    public void setHomeControlSubtext(@StringRes int stringRes, @ColorInt int color) {
        showHomeControlSubtext(true);
        mHomeControlSubtext.setText(stringRes);
        mHomeControlSubtext.setTextColor(color);
    }

    public void showHomeControlSubtext(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        mHomeControlSubtext.setVisibility(visibility);
        mHomeControlSubtextSeparator.setVisibility(visibility);
    }

    /**
     * Toggles only the title and edit text; unlike the editTextMode attribute, it leaves the
     * description's visibility unchanged.
     */
    public void setEditTextMode(boolean isEnabled) {
        if (isEnabled) {
            mTitle.setVisibility(GONE);
            mEditText.setVisibility(VISIBLE);
        } else {
            mTitle.setVisibility(VISIBLE);
            mEditText.setVisibility(GONE);
        }
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Only the image changes; visibility stays as init left it, so an icon hidden because no icon
     * attribute was given stays hidden.
     */
    public void setIconResource(int id) {
        mIcon.setImageResource(id);
    }
}
