/*
 * Renders a settings row and configures it from XML attributes: the title, title colour, left icon
 * and description. Its click action opens either SimpleSettingsActivity with a given layout or a
 * named activity of this app. The setters change the title, description and icon from code, and
 * setStatus shows exactly one of two status labels. Click listeners go to the inner container, not
 * to this view.
 */
package co.evbedex.alaska.settings.homeControl;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.evbedex.alaska.R;
import co.evbedex.alaska.settings.SimpleSettingsActivity;

public class SettingsSelectHomeControlItemView extends ConstraintLayout {

    TextView mTitle;
    ConstraintLayout mRoot;
    ImageView mIconLeft;
    TextView mOffline;
    TextView mOn;
    TextView mDescription;

    public SettingsSelectHomeControlItemView(Context context) {
        super(context);
        init(context, null);
    }

    public SettingsSelectHomeControlItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingsSelectHomeControlItemView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * When attrs is null, as with the one-argument constructor, the inflated layout keeps its
     * defaults.
     */
    private void init(Context context, @Nullable final AttributeSet attrs) {
        inflate(context, R.layout.select_home_control_item_view, this);

        mRoot = findViewById(R.id.container);
        mIconLeft = findViewById(R.id.icon_left);
        mTitle = findViewById(R.id.title);
        mOffline = findViewById(R.id.offline_status_text);
        mOn = findViewById(R.id.on_status_text);
        mDescription = findViewById(R.id.description);

        if (attrs != null) {
            // Reads six values by index from the SettingsItemView styleable. The finally block
            // recycles the array even if a setter throws.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);
            try {
                // Attributes that are not set come back as null strings or as resource id 0. The
                // checks below treat those values as absent.
                final String string = typedArray.getString(14);
                final String description = typedArray.getString(2);
                final int color = typedArray.getResourceId(15, 0);
                final int icon = typedArray.getResourceId(7, 0);
                final int layoutId = typedArray.getResourceId(9, 0);
                final String output = typedArray.getString(0);
                mTitle.setText(string);

                // A layout id makes the row open SimpleSettingsActivity, passing the layout and
                // the title text as extras.
                if (layoutId != 0) {
                    setOnClickListener((view) -> {
                        Intent intent = new Intent(context, SimpleSettingsActivity.class);
                        intent.putExtra("EXTRA_LAYOUT", layoutId);
                        intent.putExtra("EXTRA_TITLE_STRING", string);
                        context.startActivity(intent);
                    });
                }

                // Both click actions go through setOnClickListener on mRoot, so this listener
                // replaces the layout one when both attributes are set.
                if (output != null) {
                    // Names without a package are taken as classes of this package
                    final String className = output.contains(".") ? output : "co.evbedex.alaska.settings.homeControl." + output;
                    // For example, "Foo" starts co.evbedex.alaska.settings.homeControl.Foo inside
                    // this app's package.
                    setOnClickListener((view) -> {
                        Intent intent = new Intent();
                        // Pairing the class name with this app's own package name limits the
                        // target to a component of this app.
                        intent.setClassName(context.getPackageName(), className);
                        context.startActivity(intent);
                    });
                }

                if (color != 0) {
                    // The colour is resolved from resources without a theme.
                    mTitle.setTextColor(context.getResources().getColor(color));
                }

                // With no icon attribute the icon view is set to GONE, so it takes no space.
                if (icon != 0) {
                    mIconLeft.setImageResource(icon);
                    mIconLeft.setVisibility(VISIBLE);
                } else {
                    mIconLeft.setVisibility(GONE);
                }

                // An empty or missing description hides the description view.
                if (description != null && description.length() > 0) {
                    mDescription.setText(description);
                    mDescription.setVisibility(VISIBLE);
                } else {
                    mDescription.setVisibility(GONE);
                }
            } finally {
                typedArray.recycle();
            }
        }
    }

    public void setText(@StringRes int textId) {
        mTitle.setText(textId);
    }

    public void setText(@StringRes int textId, int color) {
        mTitle.setText(textId);
    }

    public void setText(CharSequence string) {
        mTitle.setText(string);
    }

    public void setDescription(@StringRes int description) {
        mDescription.setText(description);
    }

    public void setDescription(@StringRes int description, int color) {
        mDescription.setText(description);
    }

    public void setDescription(CharSequence description) {
        mDescription.setText(description);
    }

    public void setIcon(Drawable drawable) {
        mIconLeft.setImageDrawable(drawable);
    }

    /**
     * Passing true shows the offline label and hides the on label, and false does the reverse.
     */
    public void setStatus(boolean isOffline) {
        if (isOffline) {
            mOffline.setVisibility(VISIBLE);
            mOn.setVisibility(GONE);
        } else {
            mOn.setVisibility(VISIBLE);
            mOffline.setVisibility(GONE);
        }
    }

    /**
     * Clicks are registered on the inner container. The calls in init also pass through here,
     * which is why mRoot is looked up before the attributes are read.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        mRoot.setOnClickListener(l);
    }
}
