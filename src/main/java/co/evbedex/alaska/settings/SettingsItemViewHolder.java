/*
 * Provides a RecyclerView holder that wraps a SettingsItemView and exposes its children as public
 * fields for an adapter to bind. It adds helpers for offline or updating status text and dot, a
 * Wi-Fi bar icon chosen by count, and drag feedback through ItemTouchViewHolder. While an item is
 * dragged its elevation rises from 8 to 32. When it is cleared the elevation returns to 8 and the
 * background to white.
 */
package co.evbedex.alaska.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.ui.ItemTouchViewHolder;
import co.evbedex.alaska.utils.LocoColor;

import com.google.android.material.internal.CheckableImageButton;

public class SettingsItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
{
    private static final float ELEVATION_DEFAULT = 8.0f;
    private static final float ELEVATION_HIGH = 32.0f;

    public ViewGroup            container;
    public TextView             title;
    public TextView             description;
    public ImageView            icon;
    public ImageView            iconLeft;
    public ImageView            iconRight;
    public CheckableImageButton checkableButton;
    public SwitchCompat         itemSwitch;
    public View                 bottomLine;
    public ImageView            options;
    public TextView             statusText;
    public View                 statusSeparator;
    public ImageView            statusDot;
    public ImageView            wifiBars;

    /**
     * The constructor takes a SettingsItemView rather than any View, so the cast in
     * setOnClickListener always succeeds.
     */
    public SettingsItemViewHolder(SettingsItemView itemView) {
        super(itemView);
        itemView.setElevation(ELEVATION_DEFAULT);

        container = itemView.findViewById(R.id.container);
        title = itemView.findViewById(androidx.loader.R.id.title);
        description = itemView.findViewById(R.id.description);
        icon = itemView.findViewById(R.id.icon);
        iconLeft = itemView.findViewById(R.id.icon_left);
        iconRight = itemView.findViewById(R.id.icon_right);
        checkableButton = itemView.findViewById(R.id.checkable_button);
        bottomLine = itemView.findViewById(R.id.bottom_line);
        itemSwitch = itemView.findViewById(R.id.item_switch);
        statusText = itemView.findViewById(R.id.status_text);
        statusSeparator = itemView.findViewById(R.id.status_separator);
        statusDot = itemView.findViewById(R.id.status_dot);
        wifiBars = itemView.findViewById(R.id.wifi_bars);
        options = itemView.findViewById(R.id.options);
    }

    /**
     * Routing through the view's override gives the right icon the same listener and applies the
     * selector background.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        ((SettingsItemView) itemView).setOnClickListener(onClickListener);
    }

    /**
     * The offline and updating helpers share statusText and statusSeparator, so the last call
     * decides what shows, and hiding with either one hides both. The text and color are set even
     * when hiding.
     */
    public void showOfflineText(boolean show) {

        int visibility = show ? View.VISIBLE : View.GONE;
        statusSeparator.setVisibility(visibility);
        statusText.setVisibility(visibility);

        statusText.setText(R.string.settings_offline);
        statusText.setTextColor(LocoColor.OFFLINE.getColor());
    }

    /**
     * The offline and updating dot helpers share statusDot in the same way, so the last call sets
     * both the image and the visibility.
     */
    public void showOfflineDot(boolean show) {

        int visibility = show ? View.VISIBLE : View.GONE;
        statusDot.setVisibility(visibility);

        statusDot.setImageResource(R.drawable.offline_dot);
    }

    public void showUpdatingText(boolean show) {

        int visibility = show ? View.VISIBLE : View.GONE;
        statusSeparator.setVisibility(visibility);
        statusText.setVisibility(visibility);

        statusText.setText(R.string.settings_updating);
        statusText.setTextColor(LocoColor.UPDATING.getColor());
    }

    public void showUpdatingDot(boolean show) {

        int visibility = show ? View.VISIBLE : View.GONE;
        statusDot.setVisibility(visibility);

        statusDot.setImageResource(R.drawable.updating_dot);
    }

    public void showWifiBars(boolean show) {
        if(show) {
            wifiBars.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space reserved, unlike the GONE used elsewhere, so the
            // row does not shift when the bars hide.
            wifiBars.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts 1 to 4 pick the matching icon. Any other value, such as 0, a negative or 5, shows
     * wifi_0_bars.
     */
    public void setWifiBars(int numWifiBars) {
        switch (numWifiBars) {
            case 1:
                wifiBars.setImageResource(R.drawable.wifi_1_bars);
                break;
            case 2:
                wifiBars.setImageResource(R.drawable.wifi_2_bars);
                break;
            case 3:
                wifiBars.setImageResource(R.drawable.wifi_3_bars);
                break;
            case 4:
                wifiBars.setImageResource(R.drawable.wifi_4_bars);
                break;
            default:
                wifiBars.setImageResource(R.drawable.wifi_0_bars);
                break;
        }
    }

    @Override
    public void onStartDrag() {
        // The highlight stays on while dragging; onItemClear restores white and the default
        // elevation.
        itemView.setBackgroundColor(LocoColor.HEADER_FONT.getColor());
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(LocoColor.WHITE.getColor());
        itemView.setElevation(ELEVATION_DEFAULT);
    }

    @Override
    public void onDrawOver() {
        itemView.setElevation(ELEVATION_HIGH);
    }
}
