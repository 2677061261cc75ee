/*
 * Lets the user pick a scene icon from a three-column grid and returns the choice to the caller as
 * an activity result. An intent flag selects either a flat classic icon list or an extended list
 * split into titled sections. The inner adapter wraps the chosen array and reports each entry as
 * an icon or a header, and the span lookup makes headers fill a whole row. Tapping an icon puts
 * its SceneIcon in the result under EXTRA_SCENE_DATA with RESULT_OK and leaves through
 * onBackPressed.
 */
package co.evbedex.alaska.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.SceneIcon;

import java.util.Arrays;
import java.util.LinkedList;

public class ChooseSceneIconActivity extends SetupBaseActivity {

  private static final String TAG = "ChooseSceneIconActivity";
  private static final int COLUMNS = 3;

  public static final String EXTRA_SCENE_DATA = "extra_scene_data";
  public static final String SCENE_ICON_TRANSITION_NAME = "scene_icon_transition_name";
  public static final String EXTRA_ICON_SET = "extra_icon_set";

  RecyclerView mRecyclerView;
  ViewGroup mTopLevelContainer;
  /**
   * Read from EXTRA_ICON_SET before the adapter is built, because the adapter's constructor picks
   * its list from this flag once and never rereads it.
   */
  boolean mExtendedIcons = false;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_choose_scene_icon);

    mRecyclerView = findViewById(R.id.recycler_view);
    mTopLevelContainer = findViewById(R.id.parent_container);

    subscribeToViperMsg();

    Intent columnIntent = getIntent();
    if(columnIntent != null){
      Bundle bundle = columnIntent.getExtras();
      if(bundle != null){
        mExtendedIcons = bundle.getBoolean(EXTRA_ICON_SET, false);
      }
    }

    setHeaderTitle(R.string.edit_scene_header_title);
    updateToolbarTitleFontAndSize();

    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, COLUMNS, LinearLayoutManager.VERTICAL,false);
    mRecyclerView.setLayoutManager(gridLayoutManager);
    mRecyclerView.setAdapter(new SceneIconAdapter());
    // A header takes all 3 spans and so sits alone on its row, while an icon takes 1.
    // getItemViewType returns only ICON or HEADER, so the default branch is not reached.
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        int itemViewType = mRecyclerView.getAdapter().getItemViewType(position);
        switch (itemViewType) {
          case SceneIconAdapter.ICON:
            return 1;
          case SceneIconAdapter.HEADER:
            return gridLayoutManager.getSpanCount();
          default:
            return -1;
        }
      }
    });
  }

  /**
   * Sixteen icons and no headers. With 3 columns this fills five rows and leaves one icon on a
   * sixth row. Field initialisers run at construction, before onCreate builds the adapter.
   */
  private final HeaderOrIcon[] gridItemsClassic = new HeaderOrIcon[] {
      new HeaderOrIcon(SceneIcon.DEFAULT),
      new HeaderOrIcon(SceneIcon.OTHER),
      new HeaderOrIcon(SceneIcon.RELAX),
      new HeaderOrIcon(SceneIcon.ENTERTAIN),
      new HeaderOrIcon(SceneIcon.STUDY),
      new HeaderOrIcon(SceneIcon.MOVIE_TIME),
      new HeaderOrIcon(SceneIcon.READING),
      new HeaderOrIcon(SceneIcon.OFFICE),
      new HeaderOrIcon(SceneIcon.DINNER),
      new HeaderOrIcon(SceneIcon.COOKING),
      new HeaderOrIcon(SceneIcon.EXERCISE),
      new HeaderOrIcon(SceneIcon.CLEANING),
      new HeaderOrIcon(SceneIcon.BEDROOM),
      new HeaderOrIcon(SceneIcon.HIGH),
      new HeaderOrIcon(SceneIcon.MEDIUM),
      new HeaderOrIcon(SceneIcon.LOW)
  };

  /**
   * Each header starts a new full-width row. A section of six icons fills two rows exactly, while
   * the seven icons under the hobby header spill one onto a third row, and the three under the
   * work header leave a partial row.
   */
  private final HeaderOrIcon[] gridItemsExtended = new HeaderOrIcon[] {
      // Extended/secret icons
      new HeaderOrIcon(R.string.settings_header_rise),
      new HeaderOrIcon(SceneIcon.MINTTEA),
      new HeaderOrIcon(SceneIcon.TEATIME),
      new HeaderOrIcon(SceneIcon.TEA),
      new HeaderOrIcon(SceneIcon.COFFEE),
      new HeaderOrIcon(SceneIcon.COFFEE_PHONE),
      new HeaderOrIcon(SceneIcon.AVOCADO),

      new HeaderOrIcon(R.string.settings_header_eating),
      new HeaderOrIcon(SceneIcon.PIZZA),
      new HeaderOrIcon(SceneIcon.SUSHI),
      new HeaderOrIcon(SceneIcon.RICE),
      new HeaderOrIcon(SceneIcon.COOKING2),
      new HeaderOrIcon(SceneIcon.OVENMITT),
      new HeaderOrIcon(SceneIcon.DINNER2),

      new HeaderOrIcon(R.string.settings_header_party),
      new HeaderOrIcon(SceneIcon.WHISKEY),
      new HeaderOrIcon(SceneIcon.BEERS),
      new HeaderOrIcon(SceneIcon.ENTERTAIN),
      new HeaderOrIcon(SceneIcon.BBQ),
      new HeaderOrIcon(SceneIcon.CARDS),
      new HeaderOrIcon(SceneIcon.BOOMBOX),

      new HeaderOrIcon(R.string.settings_header_chill),
      new HeaderOrIcon(SceneIcon.FILM),
      new HeaderOrIcon(SceneIcon.MOVIE_TIME2),
      new HeaderOrIcon(SceneIcon.GAMING),
      new HeaderOrIcon(SceneIcon.PROJECTOR),
      new HeaderOrIcon(SceneIcon.RECORD),
      new HeaderOrIcon(SceneIcon.READING),

      new HeaderOrIcon(R.string.settings_header_hobby),
      new HeaderOrIcon(SceneIcon.MUSIC2),
      new HeaderOrIcon(SceneIcon.HOBBY2),
      new HeaderOrIcon(SceneIcon.EXERCISE2),
      new HeaderOrIcon(SceneIcon.SURFBOARD),
      new HeaderOrIcon(SceneIcon.DIARY),
      new HeaderOrIcon(SceneIcon.ROADBIKE),
      new HeaderOrIcon(SceneIcon.CLEANING2),

      new HeaderOrIcon(R.string.settings_header_kids),
      new HeaderOrIcon(SceneIcon.LEGO),
      new HeaderOrIcon(SceneIcon.CRAYONS),
      new HeaderOrIcon(SceneIcon.CUPCAKE),
      new HeaderOrIcon(SceneIcon.ABCBOOK),
      new HeaderOrIcon(SceneIcon.BABYTOY),
      new HeaderOrIcon(SceneIcon.BABYROOM),

      new HeaderOrIcon(R.string.settings_header_work),
      new HeaderOrIcon(SceneIcon.OFFICE),
      new HeaderOrIcon(SceneIcon.STUDY2),
      new HeaderOrIcon(SceneIcon.NOTEPAD),

      new HeaderOrIcon(R.string.settings_header_spaces),
      new HeaderOrIcon(SceneIcon.CUSTOM2),
      new HeaderOrIcon(SceneIcon.LIVING_ROOM),
      new HeaderOrIcon(SceneIcon.BEDROOM2),
      new HeaderOrIcon(SceneIcon.ENTRYWAY),
      new HeaderOrIcon(R.string.settings_header_default),
      new HeaderOrIcon(SceneIcon.RELAX2),
      new HeaderOrIcon(SceneIcon.EVERYDAY2),
      new HeaderOrIcon(SceneIcon.BRIGHT2),
      new HeaderOrIcon(SceneIcon.DEFAULT2)

  };

  /**
   * Restyles the title view from the layout after setHeaderTitle has set its text: a custom font
   * at 16 sp with letter spacing of 0.15 em.
   */
  private void updateToolbarTitleFontAndSize() {
    TextView toolbarTitle = (TextView) findViewById(R.id.actionbar_title);
    toolbarTitle.setTypeface(ResourcesCompat.getFont(this, R.font.brandon_medium));
    toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    toolbarTitle.setLetterSpacing(0.15f);
  }

  /**
   * One holder class serves both layouts. Binding touches mSceneIcon only on icon rows and
   * mSceneHeader only on header rows, so each layout needs only its own view.
   */
  static class SceneIconViewHolder extends RecyclerView.ViewHolder {
    ImageView mSceneIcon;
    AppCompatTextView mSceneHeader;
    public SceneIconViewHolder(View itemView) {
      super(itemView);
      mSceneIcon = itemView.findViewById(R.id.scene_icon);
      mSceneHeader = itemView.findViewById(R.id.scene_header);
    }
  }

  /**
   * An entry is an icon when mSceneIcon is set. Otherwise it is a header, shown from mHeaderId
   * when that is non-zero, or else from the mHeader text.
   */
  private class HeaderOrIcon {
    SceneIcon mSceneIcon;
    String mHeader;
    int mHeaderId;

    public HeaderOrIcon(SceneIcon sceneIcon) {
      mSceneIcon = sceneIcon;
    }

    public HeaderOrIcon(int headerId) {
      mHeaderId = headerId;
    }
  }

  private class SceneIconAdapter extends RecyclerView.Adapter<SceneIconViewHolder> {

    public static final int ICON = 1;
    public static final int HEADER = 2;

    private LinkedList<HeaderOrIcon> mSceneIconList;

    public SceneIconAdapter() {
      HeaderOrIcon[] list = gridItemsClassic;
      if (mExtendedIcons) {
        list = gridItemsExtended;
      }


      // Copies the chosen array into the adapter's own list. Positions in the grid map one to one
      // onto this list.
      mSceneIconList = new LinkedList<>(Arrays.asList(list));
    }
    @NonNull
    @Override
    public SceneIconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Only the two view types from getItemViewType arise, so the null return is not reached in
      // practice.
      View sceneIconView = null;
      if (viewType == ICON) {
        sceneIconView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_scene_icon, parent, false);
        return new SceneIconViewHolder(sceneIconView);
      } else if (viewType == HEADER) {
        sceneIconView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_scene_header, parent, false);
        return new SceneIconViewHolder(sceneIconView);
      }
      return null;
    }

    @Override
    public int getItemViewType(int position) {
      if (mSceneIconList.get(position).mSceneIcon != null) {
        return ICON;
      } else {
        return HEADER;
      }
    }

    @Override
    public void onBindViewHolder(@NonNull SceneIconViewHolder holder, int position) {
      // Guards against a position past the end of the list; such a row is left unbound.
      if (position < mSceneIconList.size()) {
        HeaderOrIcon headerOrIcon = mSceneIconList.get(position);
        if (headerOrIcon.mSceneIcon != null) {
          int iconResource = headerOrIcon.mSceneIcon.getOnResource();
          holder.mSceneIcon.setImageResource(iconResource);
          // Each bind sets a new listener, so a reused holder never keeps the listener from an
          // earlier position.
          holder.mSceneIcon.setOnClickListener(view -> {
            // Names the tapped icon for the shared-element transition back to the caller, and
            // speeds up the window transition with an accelerating curve.
            holder.mSceneIcon.setTransitionName(SCENE_ICON_TRANSITION_NAME);
            getWindow().getEnterTransition().setInterpolator(new AccelerateInterpolator());

            Intent intent = new Intent();
            intent.putExtra(EXTRA_SCENE_DATA, mSceneIconList.get(position).mSceneIcon);

            setResult(RESULT_OK, intent);
            onBackPressed();
          });
        } else if (headerOrIcon.mHeaderId != 0) {
          holder.mSceneHeader.setText(headerOrIcon.mHeaderId);
        } else {
          holder.mSceneHeader.setText(headerOrIcon.mHeader);
        }
      }
    }

    @Override
    public int getItemCount() {
      return mSceneIconList.size();
    }
  }
}
