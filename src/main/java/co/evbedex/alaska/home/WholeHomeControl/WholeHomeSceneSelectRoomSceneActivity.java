/*
 * Lets the user pick one scene of a single space, or the all-off option, for that space's entry in
 * a whole-home scene, then goes on to the whole-home scene edit screen. onCreate reads the space
 * guid and the whole-home scene from the intent extras, builds the header, restores any earlier
 * choice through checkWholeHomeSceneSpace, and wires up the list and buttons. The inner
 * SceneAdapter and the all-off row share mSelectedSceneGuid and the all-off radio's checked state;
 * each click changes them and calls notifyDataSetChanged so every row is redrawn from them. Save
 * writes the choice into mScene, and onBackPressed passes mScene on to WholeHomeSceneEditActivity
 * and finishes.
 */
package co.evbedex.alaska.home.WholeHomeControl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

import co.evbedex.alaska.R;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.model.NoonWholeHomeSceneSpace;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

public class WholeHomeSceneSelectRoomSceneActivity extends SetupBaseActivity {

  private static final String TAG = Tag.make( WholeHomeSceneSelectRoomSceneActivity.class );
  private NoonWholeHomeScene mScene;
  private NoonSpace mSpace;
  private String mSpaceGuid;
  private SceneAdapter mAdapter;
  /**
   * Empty string means no room scene is selected. Binding calls equalsIgnoreCase on this value, so
   * it has to stay non-null.
   */
  private String mSelectedSceneGuid = "";
  RecyclerView mRecycler;
  RadioButton mAllOff;
  TextView mAllOffTitle;
  TextView mHeader;
  ConstraintLayout mAllOffWrapper;
  Button mSave;



  @Override protected void onCreate( Bundle savedInstanceState ) {
    // Restored state makes the activity close the whole task instead of rebuilding. Passing null
    // to super below also keeps the framework from restoring view state.
    if( savedInstanceState != null ) {
      Log.e( TAG, "Permissions were revoked and our context has changed. Relaunch app." );
      super.onCreate( savedInstanceState );
      finishAffinity();
      return;
    }
    super.onCreate( null );
    setContentView( R.layout.activity_whole_home_scene_select_room_scene );
    mRecycler = (RecyclerView) findViewById( R.id.recycler );
    mAllOff = (RadioButton) findViewById( R.id.all_off_radio );
    mAllOffTitle = (TextView) findViewById( R.id.all_off_title );
    mHeader = (TextView) findViewById( R.id.header );
    mAllOffWrapper = (ConstraintLayout) findViewById( R.id.all_off_wrapper );
    mSave = (Button) findViewById( R.id.save_button );

    Log.d( TAG, "onCreate:" );
    subscribeToViperMsg();
    // The guid is used twice: here to find the NoonSpace whose scenes are listed, and on save to
    // find the whole-home scene entry to update.
    if( getIntent().getStringExtra( "extra_space_guid" ) != null ) {
      mSpaceGuid = getIntent().getStringExtra( "extra_space_guid" );
      mSpace = ModelUtils.findSpaceInCurrentStructure( mSpaceGuid );
    } else {
      Log.e( TAG, "onCreate: space was null." );
    }
    setHeaderTitle( R.string.home_control );

    if( getIntent().getExtras() != null && getIntent().getExtras().get( "EXTRA_WHOLE_HOME_SCENE" ) != null ) {
      mScene = (NoonWholeHomeScene) getIntent().getExtras().get( "EXTRA_WHOLE_HOME_SCENE" );
    }

    String headerString = getResources().getString( R.string.whole_home_scene_add_a_scene_part_one )
                          + " "
                          + mSpace.getName();

    mHeader.setText( headerString );
    // Has to run after mScene is read from the extras and mAllOff is bound, because it sets the
    // starting selection and the all-off radio from the scene's stored entry for this space.
    checkWholeHomeSceneSpace();

    Log.d( TAG , "onCreate: space = " + mSpace );

    mAdapter = new SceneAdapter( this, mSpace );
    LinearLayoutManager layoutManager = new LinearLayoutManager( this, LinearLayoutManager.VERTICAL, false );
    mRecycler.setAdapter( mAdapter );
    mRecycler.setLayoutManager( layoutManager );
    mAllOffTitle.setText( R.string.all_off );
    // Choosing all-off clears the room scene guid and redraws the list. onBindViewHolder unchecks
    // every row while all-off is checked.
    mAllOff.setOnClickListener( ( view ) -> {
      if( view.isSelected() ) {
        ( (RadioButton)view ).setChecked( false );
      } else {
        mSelectedSceneGuid = "";
        mAdapter.notifyDataSetChanged();
      }

    } );
    // A tap anywhere on the wrapper row acts like the radio. Because the click did not land on the
    // radio, this branch also checks the radio itself.
    mAllOffWrapper.setOnClickListener( ( view ) -> {
      if( mAllOff.isSelected() ) {
        mAllOff.setChecked( false );
      } else {
        mSelectedSceneGuid = "";
        mAllOff.setChecked( true );
        mAdapter.notifyDataSetChanged();
      }

    } );

    mSave.setOnClickListener( view -> {
      if( mSelectedSceneGuid != null ) {
        // Only the entry whose space guid equals mSpaceGuid is updated. This match is
        // case-sensitive, while checkWholeHomeSceneSpace matches case-insensitively. The current
        // guid is stored either way. allOff becomes true when the all-off radio is checked and is
        // cleared to null otherwise.
        for( NoonWholeHomeSceneSpace space : mScene.getSpaces() ) {
          if( space.getSpaceGuid().equals( mSpaceGuid ) ) {
            space.setSceneGuid( mSelectedSceneGuid );
            if( mAllOff.isChecked() ) {
              space.setAllOff( true );
            } else {
              space.setAllOff( null );
            }
          }
        }
      }

      // Save ends here, and so does the system back key, so mScene is handed on in both cases.
      // Going back without saving passes the scene on unchanged.
      onBackPressed();
    } );



  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    Log.d( TAG, "onBackPressed: " + mScene );
    // The scene goes back as an extra so the edit screen gets the changed entry.
    Intent intent = new Intent( this, WholeHomeSceneEditActivity.class );
    intent.putExtra( "EXTRA_WHOLE_HOME_SCENE", mScene );
    startActivity( intent );
    finish();
  }

  /**
   * Shows the space's scenes, one row each with a radio button. Which row is checked is worked out
   * on every bind from the activity's selection and its all-off radio.
   */
  public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.SceneViewHolder> {

    private Context mContext;
    private NoonSpace mNoonSpace;

    public SceneAdapter( @NonNull Context context, NoonSpace space ) {
      mContext = context;

      if( space == null ) {
        return;
      }
      List<NoonScene> sceneList = space.getScenes();
      // Night light scenes are not offered for whole home control
      Iterator<NoonScene> iterator = sceneList.iterator();
      while( iterator.hasNext() ) {
        NoonScene scene = iterator.next();
        if( scene.getName().equalsIgnoreCase( "Night Light" ) ) {
          iterator.remove();
          Log.d( WholeHomeSceneSelectRoomSceneActivity.TAG, "SceneAdapter: removing night light scene." );
        }
      }
      mNoonSpace = space;
    }

    @NonNull
    @Override
    public SceneViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
      View view = LayoutInflater.from( mContext ).inflate( R.layout.view_whole_home_scene_room_item_view, parent, false );
      return new SceneViewHolder( view );
    }

    @Override
    public void onBindViewHolder( @NonNull SceneViewHolder holder, int position ) {

      Log.d( WholeHomeSceneSelectRoomSceneActivity.TAG, "onBindViewHolder: " + position );

      // Rows are read by position from mSpace's scenes, and getItemCount reads mNoonSpace. Both
      // refer to the space passed in from onCreate.
      holder.setScene( mSpace.getScenes().get( position ) );
      holder.mTextView.setOnClickListener( view -> {
        getActivity().mSelectedSceneGuid = mNoonSpace.getScenes().get( position ).getGuid();
        getActivity().mAllOff.setChecked( false );
        SceneAdapter.this.notifyDataSetChanged();
      });
      // A row is checked only when its guid matches the selection. The all-off test below
      // overrides that, so a restored all-off state leaves every row unchecked.
      if( !mSelectedSceneGuid.equalsIgnoreCase( mSpace.getScenes().get( position ).getGuid() ) ) {
        holder.mRadioButton.setChecked( false );
      } else {
        holder.mRadioButton.setChecked( true );
      }
      if( mAllOff.isChecked() ) {
        holder.mRadioButton.setChecked( false );
      }
      // Clicking the row selects its scene and unchecks all-off. Redrawing every row then clears
      // the previously checked one.
      holder.itemView.setOnClickListener( (view) -> {
        if( holder.mRadioButton.isSelected() ) {
          holder.mRadioButton.setChecked( false );
        } else {
          getActivity().mSelectedSceneGuid = getActivity().mSpace.getScenes().get( position ).getGuid();
          getActivity().mAllOff.setChecked( false );
          holder.mRadioButton.setChecked( true );

        }
        SceneAdapter.this.notifyDataSetChanged();
      } );
      // Clicking the radio makes the same selection as the row click. Here the button checks
      // itself, so the listener does not set it.
      holder.mRadioButton.setOnClickListener( ( view ) -> {
        if( view.isSelected() ) {
          ( (RadioButton)view ).setChecked( false );
        } else {
          getActivity().mSelectedSceneGuid = getActivity().mSpace.getScenes().get( position ).getGuid();
          getActivity().mAllOff.setChecked( false );

        }
       SceneAdapter.this.notifyDataSetChanged();
      } );



    }

    @Override
    public int getItemCount() {
      return mNoonSpace.getScenes().size();
    }

    /**
     * Lets the listeners reach the outer activity's selection fields and all-off radio.
     */
    private WholeHomeSceneSelectRoomSceneActivity getActivity() {
      return WholeHomeSceneSelectRoomSceneActivity.this;
    }


    class SceneViewHolder extends RecyclerView.ViewHolder {
      TextView mTextView;
      RadioButton mRadioButton;
      private NoonScene mNoonScene;

      public SceneViewHolder( @NonNull View itemView ) {
        super( itemView );
        mTextView = (TextView) itemView.findViewById( R.id.title );
        mRadioButton = (RadioButton) itemView.findViewById( R.id.radio );
      }

      public void setScene( @NonNull NoonScene scene ) {
        mNoonScene = scene;
        mTextView.setText( mNoonScene.getName() );
      }
    }

  }

  /**
   * Looks for this space's entry in the whole-home scene, matching guids case-insensitively. A
   * stored scene guid becomes the selection. If the entry also has allOff true, the all-off radio
   * is checked and the search stops. A null or empty scene leaves "" with all-off unchecked.
   */
  private void checkWholeHomeSceneSpace() {
    if( mScene == null || mScene.getSpaces() == null || mScene.getSpaces().size() == 0 ) {
      return;
    }
    
    for( NoonWholeHomeSceneSpace space : mScene.getSpaces() ) {
      if( space.getSpaceGuid().equalsIgnoreCase( mSpaceGuid ) ) {
        if( space.getSceneGuid() != null ) {
          mSelectedSceneGuid = space.getSceneGuid();
        }
        if( space.getAllOff() != null && space.getAllOff() ) {
          mAllOff.setChecked( true );
          return;
        }
      }
    }

  }
}
