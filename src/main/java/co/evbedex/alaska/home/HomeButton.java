/*
 * An image button that adds two custom drawable states, borderless and vacation, so that
 * state-list drawables can change its look. Each setter stores its flag and asks for the drawable
 * state to be rebuilt.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import co.evbedex.alaska.R;
import co.evbedex.alaska.utils.Tag;

public class HomeButton extends AppCompatImageButton {
  private static final String TAG = Tag.make(HomeButton.class);
  private static final int[] STATE_BORDERLESS = { R.attr.state_borderless};
  private static final int[] STATE_VACATION = { R.attr.state_vacation};
  private boolean mIsBorderless = false;
  private boolean mIsVacation = false;
  public String icon = "";

  public HomeButton(Context context) {
    super(context);
  }

  public HomeButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HomeButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setBorderless(boolean border) {
    mIsBorderless = border;
    // Makes the view call onCreateDrawableState again, so the drawable picks up the new flag at
    // once.
    refreshDrawableState();
  }
  public void setVacation(boolean vacation) {
    mIsVacation = vacation;
    refreshDrawableState();
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // Reserves two extra slots, one for each custom state. mergeDrawableStates writes into this
    // array, so it needs room for both states when both flags are set.
    int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
    if (mIsBorderless) {
      mergeDrawableStates(drawableState, STATE_BORDERLESS);
    }
    if (mIsVacation) {
      mergeDrawableStates(drawableState, STATE_VACATION);
    }

    return drawableState;
  }
}
