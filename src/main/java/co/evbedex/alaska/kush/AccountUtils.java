/*
 * Static helpers that walk every space of the current model through ModelUtils.crawlModel, using
 * one SpaceCrawler per task. repairAccount runs two passes in order: CleanSpaces deletes line-less
 * areas of open-plan spaces through KushHelper, then SceneAdder asks KushHelper to force OTA
 * downloads or deploys for "sativa" devices in spaces that are updating them. isAccountValid
 * counts spaces with SpaceCounter. removeEmptySpaces runs only the cleaning pass.
 */
package co.evbedex.alaska.kush;

import co.evbedex.alaska.model.NoonArea;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonLease;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.ModelUtilsKt;
import co.evbedex.alaska.utils.OtaUtils;
import co.evbedex.alaska.utils.SimpleCallback;
import co.evbedex.alaska.utils.Tag;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public class AccountUtils {
  private static final String TAG = Tag.make( AccountUtils.class );

  /**
   * Wait limit for kush synchronous calls
   */
  public static final int MAX_WAIT = 10;

  public static void repairAccount() {
    Logger.Companion.d( TAG, "Begin account repair" );
    NoonModel model = NoonModelService.getInstance().getModel();

    Logger.Companion.d( TAG, "Begin room clean" );
    ModelUtils.crawlModel( model, new CleanSpaces() );

    Logger.Companion.d( TAG, "Begin scene addition" );
    ModelUtils.crawlModel( model, new SceneAdder() );

    Logger.Companion.d( TAG, "finished account repair" );
  }

  private static void cleanEmptyStructures( NoonModel model ) {
    /* Counts structures with and without spaces; nothing is removed */
    int structureCountWithSpaces = 0;
    int structureCountWithoutSpaces = 0;

    List<NoonLease> leases = model.getLeases();
    // Counting only happens when there are at least two leases. A lease whose structure is null is
    // counted as having spaces.
    if( leases != null && leases.size() > 1 ) {
      for( NoonLease lease : leases ) {
        NoonStructure structure = lease.getStructure();
        if( structure != null && ( structure.getSpaces() == null || structure.getSpaces().size() == 0 ) ) {
          structureCountWithoutSpaces++;
        } else {
          structureCountWithSpaces++;
        }
      }

      for( NoonLease lease : leases ) {
        NoonStructure structure = lease.getStructure();
        if( structureCountWithoutSpaces + structureCountWithSpaces > 1 ) {
          if( structure != null ) {
            if( structure.getSpaces() == null || structure.getSpaces().size() == 0 ) {
              structureCountWithoutSpaces--;
            }
          }
        }
      }
    }
  }

  public static void removeEmptySpaces() {
    NoonModel model = NoonModelService.getInstance().getModel();
    Logger.Companion.d( TAG, "Begin room clean" );
    ModelUtils.crawlModel( model, new CleanSpaces() );
  }

  /**
   * Picks sativa devices whose OTA state is missing or whose install state is "objectCancelled",
   * then requests a forced download for each one with a guid. The null check comes first in the
   * OR, so getInstallState is never called on a missing state. Results only reach a named
   * SimpleCallback.
   */
  private static void forceOtaDownloadObjectCancelledDevices( NoonSpace space ) {

    List<NoonDevice> sativaListCancelledObject = (List<NoonDevice>)CollectionsKt.filter(
      space.getDevices(), ( device ) -> {
        boolean objectCancelledSativa = ( device.getOtaState() == null )   ||
                                        Objects.equals(
          device.getOtaState().getInstallState(),
          "objectCancelled"
        );
        return Objects.equals( device.getType(), "sativa" ) && objectCancelledSativa ;
      } );

    for( NoonDevice device : sativaListCancelledObject ) {

      if( device != null && device.getGuid() != null ) {
        KushHelper.getInstance().forceOtaDownload(
          device.getGuid(),
          new SimpleCallback<>( "force ota download (AccountUtils)" )
        );
      }
    }
  }

  /**
   * Follows the download helper's pattern, but needs a non-null OTA state whose install state is
   * "objectStagedInTarget", and forces a deploy instead.
   */
  private static void forceOtaDeployObjectStagedInTargetDevices( NoonSpace space ) {

    List<NoonDevice> sativaListStagedInTarget = (List<NoonDevice>)CollectionsKt.filter(
      space.getDevices(), ( device ) -> {
        boolean objectStagedInTargetSativa =  device.getOtaState() != null &&
                                         Objects.equals(
          device.getOtaState().getInstallState(),
          "objectStagedInTarget"
        );
        return Objects.equals( device.getType(), "sativa" ) && objectStagedInTargetSativa ;
      } );

    for( NoonDevice device : sativaListStagedInTarget ) {

      if( device != null && device.getGuid() != null ) {
        KushHelper.getInstance().forceOtaDeploy(
          device.getGuid(),
          new SimpleCallback<>( "force ota deploy (AccountUtils)" )
        );
      }
    }
  }

  /**
   * True when ModelUtils.value reports isMaster true for any device. An empty list gives false.
   */
  private static boolean hasMaster( List<NoonDevice> devices ) {
    return CollectionsKt.any(
      devices, (device) -> ModelUtils.value( device.isMaster() )
    );
  }

  public static boolean isAccountValid() {
    return isAccountValid( NoonModelService.getInstance().getModel() );
  }

  /**
   * Valid means the crawl visited at least one space. A model with zero spaces returns false.
   */
  public static boolean isAccountValid( NoonModel model ) {
    SpaceCounter counter = new SpaceCounter();
    ModelUtils.crawlModel( model, counter );
    int spaceCount = counter.getCount();
    Logger.Companion.d( TAG, "isAccountValid: space count = " + spaceCount );
    return  spaceCount > 0;
  }


  private static class SpaceCounter implements ModelUtils.SpaceCrawler {

    private int mCount;

    public int getCount() {
      return mCount;
    }

    /**
     * Called once for each space the crawl visits, so the count equals the number of spaces.
     */
    @Override public void processSpace( NoonSpace space ) {
      mCount++;
    }
  }

  private static class SceneAdder implements ModelUtils.SpaceCrawler {

    @Override public void processSpace( NoonSpace space ) {
      // Spaces without devices are skipped before OtaUtils is asked whether they are updating
      // sativas. Only spaces that are updating get both force steps.
      if( space.getDevices().size() == 0 ) {
        return;
      }

      if( !OtaUtils.spaceIsUpdatingSativas( space ) ) {
        return;
      }
      forceOtaDownloadObjectCancelledDevices( space );
      forceOtaDeployObjectStagedInTargetDevices( space );
    }

  }

  private static class CleanSpaces implements ModelUtils.SpaceCrawler {

    @Override public void processSpace( NoonSpace space ) {
      // Only open-plan spaces are cleaned. Each subspace with null or empty lines is deleted
      // synchronously, unless the parent space's guid is "room_add_room". The log line prints the
      // parent's guid, not the area's.
      if( ModelUtilsKt.isOpenPlan( space ) ) {
        if( space.getSubspaces() != null && space.getSubspaces().size() > 0 ) {
          for( NoonArea area : space.getSubspaces() ) {
            if( area.getLines() != null && area.getLines().size() != 0 ) {
              continue;
            }

            Logger.Companion.d( TAG, "removing area: " + space.getGuid() );
            if( !space.getGuid().equals( "room_add_room" ) ) {

              KushHelper.getInstance().deleteSpaceSync( area.getGuid() );
            }
          }
        }

      }
    }
  }

  /**
   * Deletes each device of a space whose line is missing or has no lights, and waits up to
   * MAX_WAIT on each deletion before going on. An interrupt is only printed, and the loop
   * continues.
   */
  private static class CleanDevices implements ModelUtils.SpaceCrawler {
    @Override public void processSpace( NoonSpace space ) {
      if( space.getDevices() == null || space.getDevices().size() <= 0 ) {
        return;
      }

      deleteInvalidDevices( space );
    }

    private void deleteInvalidDevices( NoonSpace space ) {
      for( NoonDevice device : space.getDevices() ) {
        if( deviceValid( device ) ) {
          continue;
        }

        try {
          SynchronousCallback callback = new SynchronousCallback<>( null );

          Logger.Companion.d( TAG, "removing device: " + device.getGuid() );
          KushHelper.getInstance().deleteDevice( device.getGuid(), callback );

          callback.await( MAX_WAIT );
        } catch( InterruptedException e ) {
          e.printStackTrace();
        }
      }
    }

    private boolean deviceValid( NoonDevice device ) {
      if( device.getLine() == null ) {
        return false;
      }

      NoonLine line = device.getLine();
      if( line.getLights() ==null || line.getLights().size() <=0 ) {
        return false;
      }

      return true;
    }
  }
}
