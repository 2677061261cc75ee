/*
 * Provides a reusable settings row that inflates view_settings_item into a LinearLayout and
 * configures it from the SettingsItemView XML attributes. init finds the child views, then uses
 * the attributes to set the text, icons, visibility, padding and tap behavior. A tap can open
 * SimpleSettingsActivity with a linked layout, or open an activity named by class. The overridden
 * setOnClickListener also wires the right icon and applies a pressed-state background. setText
 * writes to the edit text or the title, whichever mode is showing.
 */
package co.evbedex.alaska.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import co.evbedex.alaska.R;

import com.google.android.material.internal.CheckableImageButton;

public class SettingsItemView extends LinearLayout
{

    /**
     * These fields are package-private so classes in this package can reach the child views
     * directly, as the privacy screen does with mTitle.
     */
    TextView    mTitle;
    TextView    mDescription;
    View        mBottomLine;
    ViewGroup   mContainer;
    ImageView   mIcon;
    ImageView   mIconLeft;
    ImageView   mIconRight;
    EditText    mEditText;
    SwitchCompat mItemSwitch;
    TextView    mRightText;
    TextView    mStatusText;

    TextView mHomeControlSubtext;
    View     mHomeControlSubtextSeparator;

    CheckableImageButton mCheckableButton;

    /**
     * Every constructor ends in init, so the child fields are set whichever constructor the layout
     * inflater picks.
     */
    public SettingsItemView(Context context) {
        super(context);
        init(context,null);
    }

    public SettingsItemView(Context context,
                            @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingsItemView(Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SettingsItemView(Context context,
                            AttributeSet attrs,
                            int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(final Context context, @Nullable AttributeSet attrs) {
        // Inflating with this view as root attaches the layout's children under it, and must
        // happen before any findViewById below.
        inflate(context, R.layout.view_settings_item, this);
        mContainer = findViewById(R.id.container);
        // The title id comes from the androidx.loader R class, and SettingsItemViewHolder looks up
        // the same id.
        mTitle = findViewById(androidx.loader.R.id.title);
        mDescription = findViewById(R.id.description);
        mEditText = findViewById(R.id.edit_text);
        mBottomLine = findViewById(R.id.bottom_line);

        mIcon = findViewById(R.id.icon);
        mIconLeft = findViewById(R.id.icon_left);
        mIconRight = findViewById(R.id.icon_right);
        mItemSwitch = findViewById(R.id.item_switch);
        mRightText = findViewById(R.id.right_text);
        mStatusText = findViewById(R.id.status_text);

        mHomeControlSubtext = findViewById(R.id.home_control_subtext);
        mHomeControlSubtextSeparator = findViewById(R.id.home_control_subtext_separator);

        mCheckableButton = findViewById(R.id.checkable_button);

        // A row built in code has no attributes, so none of the visibility defaults below apply
        // and the children keep their layout defaults.
        if(attrs != null) {

            // With defStyleAttr and defStyleRes both 0, values come only from the XML attributes
            // and the theme.
            TypedArray ta = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.SettingsItemView,
                    0, 0
            );

            // Indices into R.styleable.SettingsItemView
            try {
                final String headerTitle = ta.getString(R.styleable.SettingsItemView_titleLabel);
                final String description = ta.getString(R.styleable.SettingsItemView_description);
                final String hint = ta.getString(R.styleable.SettingsItemView_hint);
                // Resource ids default to 0, which is read below as "not set".
                final int titleColorId = ta.getResourceId(
                        R.styleable.SettingsItemView_titleLabelColor,
                        0
                );
                final int iconResourceId = ta.getResourceId(
                        R.styleable.SettingsItemView_iconCenter,
                        0
                );
                final int iconRightResourceId = ta.getResourceId(
                        R.styleable.SettingsItemView_iconRight,
                        0
                );
                final int iconLeftResourceId = ta.getResourceId(
                        R.styleable.SettingsItemView_iconLeft,
                        0
                );
                final boolean editTextMode = ta.getBoolean(
                        R.styleable.SettingsItemView_editTextMode,
                        false
                );
                final boolean switchVisible = ta.getBoolean(
                        R.styleable.SettingsItemView_switchVisible,
                        false
                );
                final boolean bottomLineHidden = ta.getBoolean(
                        R.styleable.SettingsItemView_hideBottomLine,
                        false
                );
                final boolean resetHorizontalPadding = ta.getBoolean(
                        R.styleable.SettingsItemView_clearHorizontalPadding,
                        false
                );
                final boolean showRightText = ta.getBoolean(
                        R.styleable.SettingsItemView_showRightText,
                        false
                );
                final boolean showHomeControlSubtext = ta.getBoolean(
                        R.styleable.SettingsItemView_showHomeControlSubtext,
                        false
                );
                final boolean showCheckable = ta.getBoolean(
                        R.styleable.SettingsItemView_showCheckable,
                        false
                );
                final int switchLayoutResourceId = ta.getResourceId(
                        R.styleable.SettingsItemView_linkedLayout,
                        0
                );

                // The activity attribute holds the class name of the activity to open on tap.
                String targetClass = ta.getString(R.styleable.SettingsItemView_activity);

                mTitle.setText(headerTitle);
                mRightText.setVisibility(showRightText ? VISIBLE : GONE);

                // Both listeners can be set, and each call replaces the last. If both linkedLayout
                // and activity are given, the activity listener, set later, wins.
                if(switchLayoutResourceId != 0) {

                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                                // Opens SimpleSettingsActivity with the linked layout id under
                                // EXTRA_LAYOUT and the row title under EXTRA_TITLE_STRING.
                                Intent i = new Intent(context, SimpleSettingsActivity.class);
                                i.putExtra("EXTRA_LAYOUT", switchLayoutResourceId);
                                i.putExtra("EXTRA_TITLE_STRING", headerTitle);
                                context.startActivity(i);
                        }
                    });
                }

                if(targetClass != null) {

                    // Add our package name if we don't have a package name
                    targetClass = targetClass.contains(".") ? targetClass : "co.evbedex.alaska.settings."+targetClass;

                    final String finalTargetClass = targetClass;
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent();
                            // The explicit intent resolves the class inside the app's own package.
                            intent.setClassName(context.getPackageName(), finalTargetClass);
                            context.startActivity(intent);
                        }
                    });
                }
                if (titleColorId != 0){
                    // Resources.getColor(int) resolves the color without applying the theme.
                    mTitle.setTextColor(context.getResources().getColor(titleColorId));
                }

                if(iconResourceId != 0) {
                    mIcon.setImageResource(iconResourceId);
                    mIcon.setVisibility(VISIBLE);

                } else {
                    mIcon.setVisibility(GONE);
                }

                if(iconLeftResourceId != 0) {
                    mIconLeft.setImageResource(iconLeftResourceId);
                    mIconLeft.setVisibility(VISIBLE);

                } else {
                    mIconLeft.setVisibility(GONE);
                }

                if(iconRightResourceId != 0) {
                    mIconRight.setImageResource(iconRightResourceId);
                    mIconRight.setVisibility(VISIBLE);

                } else {
                    mIconRight.setVisibility(GONE);
                }

                mItemSwitch.setVisibility(switchVisible ? VISIBLE : GONE);

                // A null or empty description hides the view so it takes no space.
                if(description != null && description.length() > 0) {

                    mDescription.setText(description);
                    mDescription.setVisibility(VISIBLE);

                } else {
                    mDescription.setVisibility(GONE);
                }

                if(hint != null && hint.length() > 0) {
                    mEditText.setHint(hint);
                }

                // This runs after the description handling, so edit-text mode hides the
                // description even when one was given.
                if(editTextMode) {
                    mEditText.setVisibility(VISIBLE);
                    mTitle.setVisibility(GONE);
                    mDescription.setVisibility(GONE);
                }

                mHomeControlSubtext.setVisibility(showHomeControlSubtext ? VISIBLE : GONE);
                mHomeControlSubtextSeparator.setVisibility(showHomeControlSubtext ? VISIBLE : GONE);

                mCheckableButton.setVisibility(showCheckable ? VISIBLE : GONE);

                // The bottom line is shown unless hideBottomLine is true.
                mBottomLine.setVisibility(bottomLineHidden ? GONE : VISIBLE);

                if(resetHorizontalPadding) {
                    // Only the left and right padding is zeroed; the top and bottom padding are
                    // kept.
                    int topPadding = mContainer.getPaddingTop();
                    int bottomPadding = mContainer.getPaddingBottom();

                    mContainer.setPadding(0, topPadding, 0, bottomPadding);
                }

            } finally {
                // Recycling in finally returns the TypedArray even if a lookup above throws.
                ta.recycle();
            }
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);

        // The null checks cover calls made before init has found the children.
        if(mIconRight != null) {
            mIconRight.setOnClickListener(onClickListener);
        }

        if (mContainer != null) {
            // The pressed-state selector is applied even when the listener passed in is null.
            mContainer.setBackground(getContext().getDrawable(R.drawable.selector_settings_item));
        }
    }

    public void setText(@StringRes int resId) {
        // The mode is read from the edit text's visibility rather than a stored flag, so it
        // follows both the attribute and setEditTextMode.
        boolean isInEditTextMode = mEditText.getVisibility() == VISIBLE;
        if(isInEditTextMode) {
            mEditText.setText(resId);
        } else {
            mTitle.setText(resId);
        }
    }

    public void setText(CharSequence text) {
        boolean isInEditTextMode = mEditText.getVisibility() == VISIBLE;
        if(isInEditTextMode) {
            mEditText.setText(text);
        } else {
            mTitle.setText(text);
        }
    }

    public void setDescription(@StringRes int resId) {
        mDescription.setText(resId);
    }

    public void setDescription(CharSequence text) {
        mDescription.setText(text);
    }

    public void setHomeControlSubtext(CharSequence text, @ColorInt int statusColor) {
        // Setting subtext always makes it and its separator visible.
        showHomeControlSubtext(true);
        mHomeControlSubtext.setText(text);
        mHomeControlSubtext.setTextColor(statusColor);
    }

    public void setHomeControlSubtext(@StringRes int resId, @ColorInt int statusColor) {
        showHomeControlSubtext(true);
        mHomeControlSubtext.setText(resId);
        mHomeControlSubtext.setTextColor(statusColor);
    }

    public void showHomeControlSubtext(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        mHomeControlSubtext.setVisibility(visibility);
        mHomeControlSubtextSeparator.setVisibility(visibility);
    }

    /**
     * Unlike the editTextMode attribute, this leaves the description's visibility unchanged.
     */
    public void setEditTextMode(boolean editTextMode) {
        if(editTextMode) {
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

    public SwitchCompat getSwitch() { return mItemSwitch; }

    public void setIconResource(int resourceId) { mIcon.setImageResource(resourceId); }
}
