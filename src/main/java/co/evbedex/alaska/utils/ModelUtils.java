/*
 * Static helpers that search, query and edit the lighting model: leases own structures, structures
 * own spaces, and spaces own devices, lines, subspaces and scenes, with lines owning lights. Most
 * lookups walk that tree in order and return the first match or null. Many helpers read the
 * current structure, model and user lists held by NoonModelService, so their results follow
 * whatever that singleton holds when they run. Other helpers build display names, sort orders and
 * online counts from the same tree, and a few edit it in place: grid-view preference text,
 * device-line rebinding and space removal. The nested SpaceCrawler visitors let crawlModel drive a
 * per-space callback across every leased structure.
 */
package co.evbedex.alaska.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonArea;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonIncomingInvitation;
import co.evbedex.alaska.model.NoonLease;
import co.evbedex.alaska.model.NoonLeaseAccessUser;
import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLightLevel;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonNightLightMode;
import co.evbedex.alaska.model.NoonOutgoingInvitation;
import co.evbedex.alaska.model.NoonPreference;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSceneSchedule;
import co.evbedex.alaska.model.NoonScheduleOff;
import co.evbedex.alaska.model.NoonScheduleOn;
import co.evbedex.alaska.model.NoonSmartBulb;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonUser;
import co.evbedex.alaska.model.NoonVacationMode;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.oobemodel.BulbType;
import co.evbedex.alaska.oobemodel.FixtureType;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import kotlin.collections.CollectionsKt;

import org.apache.commons.lang.ObjectUtils;

public class ModelUtils {

    /**
     * Log tag passed to Logger in findLine, getSimpleDisplayNameFromLine, getDisplayNameFromLine,
     * doesContainNonRemoteControllable and isInNightlightHours.
     */
    private static final String TAG = ContentValues.class.getSimpleName();

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private ModelUtils() {
    }

    /**
     * Hands every space of every leased structure to the crawler, in lease order. A null model,
     * null lease list, null lease or lease without a structure is skipped, so the crawler only
     * sees spaces of structures that exist.
     */
    public static void crawlModel(NoonModel model, SpaceCrawler crawler) {
        if (model != null && model.getLeases() != null) {
            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null)
                    crawlStructure(lease.getStructure(), crawler);
            }
        }
    }

    /**
     * Calls the crawler once for each entry of the structure's space list, null entries included,
     * so each SpaceCrawler must cope with a null space. The structure itself must not be null.
     */
    public static void crawlStructure(NoonStructure structure, SpaceCrawler crawler) {
        if (structure.getSpaces() != null) {
            for (NoonSpace space : structure.getSpaces()) {
                crawler.processSpace(space);
            }
        }
    }

    /**
     * The source of the current structure depends on whether a context is given. Without one, it
     * uses the structure NoonModelService already holds. With one, it resolves the structure
     * through getCurrentStructure, which may also write the saved structure guid. A missing
     * structure, vacation mode or enabled flag on either path falls through to false.
     */
    public static boolean isCurrentStructureOnVacation(@Nullable Context context, NoonModel noonModel) {

        NoonStructure noonStructure;
        NoonVacationMode noonVacationMode;
        Boolean enabled;

        if (context == null) {
            if (NoonModelService.getInstance().getCurrentStructure() != null) {
                noonStructure = NoonModelService.getInstance().getCurrentStructure();
                if (noonStructure != null) {
                    noonVacationMode = noonStructure.getVacationMode();
                    if (noonVacationMode != null) {
                        enabled = noonVacationMode.getEnabled();
                        if (enabled != null) {
                            return enabled;
                        }
                    }
                }
            }
        } else {
            // The noonModel argument is read only on this path; the null-context path uses the
            // service's structure instead.
            noonStructure = ModelUtils.getCurrentStructure(context, noonModel);
            if (noonStructure != null) {
                noonVacationMode = noonStructure.getVacationMode();
                if (noonVacationMode != null) {
                    enabled = noonVacationMode.getEnabled();
                    if (enabled != null) {
                        return enabled;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Matches the structure guid with case-sensitive equals, unlike findStructure, which ignores
     * case, and returns the first lease that matches. The model's lease list is cast to ArrayList,
     * so it must be one, and the model itself must not be null.
     */
    @Nullable
    public static NoonLease findLease(String structureGuid, NoonModel model) {

        ArrayList<NoonLease> leases = (ArrayList<NoonLease>) model.getLeases();

        if (leases != null && !leases.isEmpty()) {
            for (NoonLease lease : leases) {
                if (lease.getStructure() != null && lease.getStructure().getGuid() != null && lease.getStructure().getGuid().equals(structureGuid)) {
                    return lease;
                }
            }
        }

        return null;
    }

    /**
     * Looks the lease up in the model held by NoonModelService and routes the grant name, compared
     * ignoring case, to one of five ModelUtilsKt checks. A null structure guid, a structure with
     * no lease or any other grant name gives false. For example, "LIGHTCONTROL" reaches
     * hasLightControl, while "lightcontrols" matches nothing and returns false.
     */
    public static boolean hasGrant(@Nullable String structureGuid, String grantName) {

        if (structureGuid == null) {
            return false;
        }

        NoonLease lease;
        NoonModel model = NoonModelService.getInstance().getModel();

        lease = findLease(structureGuid, model);

        if (lease != null) {
            if (grantName.equalsIgnoreCase("userManagement")) {
                return ModelUtilsKt.hasUserManagement(lease);
            }

            if (grantName.equalsIgnoreCase("structureManagement")) {
                return ModelUtilsKt.hasStructureManagerment(lease);
            }

            if (grantName.equalsIgnoreCase("deviceConfig")) {
                return ModelUtilsKt.hasDeviceConfig(lease);
            }

            if (grantName.equalsIgnoreCase("lightConfig")) {
                return ModelUtilsKt.hasLightConfig(lease);
            }

            if (grantName.equalsIgnoreCase("lightControl")) {
                return ModelUtilsKt.hasLightControl(lease);
            }
        }

        return false;
    }

    /**
     * Returns null at once for a null or empty guid. Otherwise it compares guids ignoring case and
     * returns the first leased structure that matches, so "ABC" finds a structure whose guid is
     * "abc".
     */
    @Nullable
    public static NoonStructure findStructure(String structureGuid, NoonModel model) {

        if (structureGuid == null || structureGuid.length() == 0) {
            return null;
        }

        if (model != null && model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target structure
            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null) {
                    NoonStructure structure = lease.getStructure();
                    if (structure != null && structure.getGuid() != null && structure.getGuid().equalsIgnoreCase(structureGuid)) {
                        return structure;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches every leased structure in the service's model for a top-level space with this guid,
     * ignoring case, and returns the structure that holds it; subspace guids are not searched.
     * Unlike findStructure, it calls getSpaces on each non-null lease's structure without a null
     * check, so every such lease must carry a structure. The service's model must not be null.
     */
    @Nullable
    public static NoonStructure findStructureFromSpaceGuid(String spaceGuid) {

        NoonModel model = NoonModelService.getInstance().getModel();

        if (model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target space
            for (NoonLease lease : model.getLeases()) {
                if (lease != null) {
                    NoonStructure structure = lease.getStructure();
                    if (structure.getSpaces() != null) {
                        for (NoonSpace space : structure.getSpaces()) {
                            if (space != null && space.getGuid() != null && space.getGuid().equalsIgnoreCase(spaceGuid)) {
                                return structure;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resolves the current structure from the guid saved under CurrentStructure in ALASKA_PREFS
     * and keeps that saved guid in step with the model. With no saved guid, the first non-null
     * structure is saved and returned. A saved guid that matches returns its structure unchanged.
     * A saved guid that matches nothing makes the second loop fall back to the first non-null
     * structure and save it, so a saved "B" against structures "A" and "C" stores and returns "A".
     * A null or empty model returns null and leaves the preference alone.
     */
    @Nullable
    public static NoonStructure getCurrentStructure(Context context, NoonModel model) {

        String currentStructureGuid = context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getString("CurrentStructure", "");

        if (model != null && model.getLeases() != null && model.getLeases().size() > 0) {

            List<NoonLease> leases = model.getLeases();

            for (NoonLease lease : leases) {
                if (lease != null) {
                    NoonStructure structure = lease.getStructure();
                    // The empty-guid test inside the condition lets the first non-null structure
                    // match when nothing is saved yet.
                    if (structure != null && (structure.getGuid().contentEquals(currentStructureGuid) || currentStructureGuid.isEmpty())) {
                        if (currentStructureGuid.isEmpty()) {
                            // apply updates the in-memory preferences at once and writes them to
                            // disk in the background, so the next getString already sees the new
                            // guid.
                            SharedPreferences.Editor editor = context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit();
                            editor.putString("CurrentStructure", structure.getGuid());
                            editor.apply();
                        }
                        return structure;
                    }
                }
            }
            // Reached only when a guid was saved but no structure's guid matched it.
            if (!currentStructureGuid.isEmpty()) {
                for (NoonLease lease : leases) {
                    if (lease != null) {
                        NoonStructure structure = lease.getStructure();
                        if (structure != null) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit();
                            editor.putString("CurrentStructure", structure.getGuid());
                            editor.apply();
                            return structure;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the current structure's space list as getSpaces gives it, or a new empty list when
     * the service has no current structure. If getSpaces returns null, the result is null too.
     */
    public static List<NoonSpace> getCurrentSpaces() {
        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();
        List<NoonSpace> spaces = new LinkedList<>();
        if (structure != null) {
            spaces = structure.getSpaces();
        }
        return spaces;
    }

    /**
     * Collects the structure of each non-null lease in the service's model, in lease order, and
     * skips leases without one. The service's model and its lease list must not be null.
     */
    public static List<NoonStructure> getStructures() {
        List<NoonStructure> structures = new ArrayList<>();

        for (NoonLease l : NoonModelService.getInstance().getModel().getLeases()) {
            if (l != null && l.getStructure() != null) {
                structures.add(l.getStructure());
            }
        }

        return structures;
    }

    /**
     * Copies the model by writing it into a Parcel and reading a new instance back through
     * CREATOR. The copy is only as deep as writeToParcel and CREATOR make it, and both must read
     * and write fields in the same order.
     */
    public static NoonModel deepClone(NoonModel original) {

        if (original == null)
            return null;

        NoonModel clone;

        Parcel parcel = Parcel.obtain();

        original.writeToParcel(parcel, 0);
        // Rewinds to the start after writing. Without this, createFromParcel would begin reading
        // at the end of the written data.
        parcel.setDataPosition(0);

        clone = NoonModel.CREATOR.createFromParcel(parcel);
        // Returns the Parcel to the system pool; it must not be used after this call.
        parcel.recycle();

        return clone;
    }

    /**
     * Runs a FindDevice crawler over all spaces of all structures. That crawler never stops early,
     * so a guid present in several spaces yields the last one visited. Matching uses
     * Objects.equals, so it is case-sensitive.
     */
    @Nullable
    public static NoonDevice findDevice(String deviceGuid, NoonModel model) {
        FindDevice crawler = new FindDevice(deviceGuid);
        crawlModel(model, crawler);
        return crawler.result;
    }

    /**
     * Scans one space's devices and returns the first whose guid matches ignoring case. A null
     * space, a null device list or no match gives null.
     */
    @Nullable
    public static NoonDevice findDevice(String deviceGuid, NoonSpace space) {
        if (space != null && space.getDevices() != null) {
            for (NoonDevice device : space.getDevices()) {
                if (device != null && device.getGuid() != null && device.getGuid().equalsIgnoreCase(deviceGuid)) {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * Scans the devices of the service's current structure with case-sensitive equals, so it can
     * miss a device that the case-insensitive findDevice(String, NoonSpace) would find. The
     * structure's space list must not be null when a structure exists.
     */
    @Nullable
    public static NoonDevice findDeviceInCurrentStructure(String deviceGuid) {

        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null) {
            for (NoonSpace space : structure.getSpaces()) {
                if (space != null) {
                    if (space.getDevices() != null && space.getDevices().size() > 0) {
                        for (NoonDevice device : space.getDevices()) {
                            if (device != null && device.getGuid() != null && device.getGuid().equals(deviceGuid)) {
                                return device;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only the first device whose type equals "sativa", ignoring case, decides the answer: its
     * scenesAllowed flag is returned, with null read as false. Later devices of that type are
     * never read, and a space with none returns false. Device entries must be non-null, because
     * getType is called on each one.
     */
    public static boolean areScenesAllowedInSpace(NoonSpace space) {

        if (space == null || space.getDevices() == null) {
            return false;
        }

        for (NoonDevice d : space.getDevices()) {

            if (d.getType() != null && d.getType().equalsIgnoreCase("sativa")) {
                return d.getScenesAllowed() != null && d.getScenesAllowed();
            }
        }

        return false;
    }

    /**
     * Finds the space anywhere in the service model by guid, then returns its first subspace with
     * a matching guid. Objects.equals also pairs a null subspaceGuid with a subspace whose guid is
     * null.
     */
    @Nullable
    public static NoonArea findSubspace(String spaceGuid, String subspaceGuid) {
        NoonSpace space = findSpace(spaceGuid);
        if (space != null) {
            for (NoonArea subspace : space.getSubspaces()) {
                if (Objects.equals(subspace.getGuid(), subspaceGuid)) {
                    return subspace;
                }
            }
        }

        return null;
    }

    /**
     * Performs the same subspace match as the guid-based overload, but on a space the caller
     * already holds. The space's subspace list and its entries must not be null.
     */
    @Nullable
    public static NoonArea findSubspace(NoonSpace space, String subspaceGuid) {
        if (space != null) {
            for (NoonArea subspace : space.getSubspaces()) {
                if (Objects.equals(subspace.getGuid(), subspaceGuid)) {
                    return subspace;
                }
            }
        }

        return null;
    }

    /**
     * Walks the leased structures in order. Within each space it checks the space's own guid
     * before that space's subspaces, then moves on to the next space. A subspace match returns a
     * new NoonSpace that carries only the subspace's name and guid, with no devices, lines or
     * scenes copied over. Setting fields on that object does not change the model.
     */
    @Nullable
    public static NoonSpace findSpace(String spaceGuid, @Nullable NoonModel model) {
        if (model != null && model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target space
            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null) {
                    for (NoonSpace space : lease.getStructure().getSpaces()) {
                        if (space != null && Objects.equals(space.getGuid(), spaceGuid)) {
                            return space;
                        }
                        //For open floor plan rooms, convert subspace -> NoonSpace
                        if (space != null) {
                            for (NoonArea subspace : space.getSubspaces()) {
                                if (subspace != null && Objects.equals(subspace.getGuid(), spaceGuid)) {
                                    NoonSpace fakeSpace = new NoonSpace();
                                    fakeSpace.setName(subspace.getName());
                                    fakeSpace.setGuid(subspace.getGuid());
                                    return fakeSpace;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches targetSpace's guid against each space and then against that space's subspaces, like
     * the model-wide findSpace; a subspace hit again returns a new NoonSpace with only a name and
     * guid. A null or empty list gives null. Each non-null space must have a non-null guid,
     * because equals is called on it.
     */
    @Nullable
    public static NoonSpace findSpace(NoonSpace targetSpace, @Nullable List<NoonSpace> spaces) {
        if (spaces == null || spaces.size() == 0)
            return null;

        for (NoonSpace space : spaces) {
            if (space != null) {
                if (space.getGuid().equals(targetSpace.getGuid())) {
                    return space;
                }
                //For open floor plan rooms, convert subspace -> NoonSpace
                for (NoonArea subspace : space.getSubspaces()) {
                    if (subspace != null && Objects.equals(subspace.getGuid(), targetSpace.getGuid())) {
                        NoonSpace fakeSpace = new NoonSpace();
                        fakeSpace.setName(subspace.getName());
                        fakeSpace.setGuid(subspace.getGuid());
                        return fakeSpace;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares top-level space guids of the service's current structure, ignoring case. Subspaces
     * are not searched, and entries must be non-null with non-null guids. When nothing matches,
     * both branches return null.
     */
    @Nullable
    public static NoonSpace findSpaceInCurrentStructure(String spaceGuid) {

        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null && structure.getSpaces() != null) {
            // Search the model hierarchically for the target space
            for (NoonSpace space : structure.getSpaces()) {
                if (space.getGuid().equalsIgnoreCase(spaceGuid)) {
                    return space;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Runs the same case-insensitive top-level search as findSpaceInCurrentStructure, but over the
     * structure passed in.
     */
    @Nullable
    public static NoonSpace findSpaceInStructure(NoonStructure structure, String spaceGuid) {

        if (structure != null && structure.getSpaces() != null) {
            // Search the model hierarchically for the target space
            for (NoonSpace space : structure.getSpaces()) {
                if (space.getGuid().equalsIgnoreCase(spaceGuid)) {
                    return space;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Removes every space of the current structure whose guid matches ignoring case, not only the
     * first.
     */
    public static void removeSpaceFromStructure(String spaceGuid) {
        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null && structure.getSpaces() != null) {
            // Search the model hierarchically for the target space
            Iterator<NoonSpace> it = structure.getSpaces().iterator();
            while (it.hasNext()) {
                if (it.next().getGuid().equalsIgnoreCase(spaceGuid)) {
                    it.remove();
                }
            }
        } else {
            return;
        }
    }

    /**
     * Searches the model NoonModelService holds, with the same subspace handling as
     * findSpace(String, NoonModel).
     */
    @Nullable
    public static NoonSpace findSpace(String spaceGuid) {
        return findSpace(spaceGuid, NoonModelService.getInstance().getModel());
    }

    /*
    * Only works with current structure.
    *
    * */
    @Nullable
    public static NoonSpace findSpaceWithDeviceSerial(String deviceSerial) {

        // Compares deviceSerial, ignoring case, with four characters cut from each device serial:
        // the four that end just before its last character. A serial "ABCDEFGHIJ" of length 10
        // gives substring(5, 9), which is "FGHI". A serial shorter than five characters makes
        // substring throw, so every serial present must be at least that long.
        String serial;

        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null && structure.getSpaces() != null) {
            // Search the model hierarchically for the target space
            for (NoonSpace space : structure.getSpaces()) {
                if (space.getDevices() != null && space.getDevices().size() > 0) {
                    for (NoonDevice d : space.getDevices()) {
                        if (d.getSerial() != null) {
                            int serialLength = d.getSerial().length();
                            serial = d.getSerial().substring(serialLength - 5, serialLength - 1);

                            if (serial.equalsIgnoreCase(deviceSerial)) {
                                return space;
                            }
                        }
                    }
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Uses the same four-character slice of each serial as findSpaceWithDeviceSerial, but inside
     * one space, and returns the device itself. currentSpace must not be null.
     */
    @Nullable
    public static NoonDevice findDeviceWithDeviceSerial(NoonSpace currentSpace, String deviceSerial) {

        String serial;

        NoonSpace space = currentSpace;

        if (space.getDevices() != null && space.getDevices().size() > 0) {
            for (NoonDevice d : space.getDevices()) {
                if (d.getSerial() != null) {
                    int serialLength = d.getSerial().length();
                    serial = d.getSerial().substring(serialLength - 5, serialLength - 1);
                    if (serial.equalsIgnoreCase(deviceSerial)) {
                        return d;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds the saved space order for a structure from the "space-order" preference. The value
     * loses its braces and is split on commas; each piece loses parentheses, brackets, spaces and
     * double quotes and is then split on "#uuid". A piece containing the structure's guid supplies
     * the order, and a later such piece replaces an earlier one. A piece reading [#uuid "S" #uuid
     * "A" #uuid "B"] becomes #uuidS#uuidA#uuidB and splits into "", "S", "A", "B", so for
     * structure S the order is A then B.
     */
    @Nullable
    public static List<NoonSpace> getSpaceOrder(NoonStructure structure) {

        // With no preference list at all the result is null rather than an empty list.
        if (NoonModelService.getInstance().getModel().getPreferences() == null)
            return null;

        if (structure != null && structure.getGuid() != null) {

            List<NoonSpace> list = new ArrayList<>();

            String guid = structure.getGuid();
            List<NoonPreference> noonPrefs = NoonModelService.getInstance().getModel().getPreferences();
            String[] guidArray = {};

            for (NoonPreference pref : noonPrefs) {
                if (pref.getKey().equalsIgnoreCase("space-order")) {
                    String val = pref.getValue().replace("{", "").replace("}", "");
                    String[] values = val.split(",");
                    for (String v : values) {
                        String[] temp;
                        temp = v.replace("(", "").replace(")", "").replace("[", "").replace("]", "").replace(" ", "").replace("\"", "").split("#uuid");
                        for (String t : temp) {
                            if (guid.equalsIgnoreCase(t)) {
                                guidArray = temp;
                            }
                        }
                    }
                }
            }

            // Empty tokens and the structure's own guid are skipped. Each remaining guid is
            // resolved in the service's current structure, not in the structure argument, and
            // guids with no such space are dropped. When no piece names the structure, the result
            // is an empty list.
            for (String g : guidArray) {
                if (!g.equalsIgnoreCase("") && !g.equalsIgnoreCase(guid)) {
                    if (findSpaceInCurrentStructure(g) != null) {
                        list.add(findSpaceInCurrentStructure(g));
                    }
                }
            }

            return list;
        }

        return null;
    }

    /**
     * Looks only at the first GRID_VIEW preference and returns whether its raw value contains guid
     * as a substring. This matches a guid whether it appears as a structure key or inside a space
     * list. A later GRID_VIEW entry is never checked.
     */
    public static Boolean hasExistingPreference(String guid) {
        List<NoonPreference> preferences = NoonModelService.getInstance().getModel().getPreferences();
        if (preferences != null) {
            for (NoonPreference pref : preferences) {
                if (pref.getKey().equals("GRID_VIEW")) {
                    String preference = pref.getValue();
                    if (preference.contains(guid)) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any preference has the exact key GRID_VIEW, whatever its value.
     */
    public static Boolean hasGridViewPreference() {
        List<NoonPreference> preferences = NoonModelService.getInstance().getModel().getPreferences();
        if (preferences != null) {
            for (NoonPreference pref : preferences) {
                if (pref.getKey().equals("GRID_VIEW")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the new text for the GRID_VIEW preference after adding or removing spaceGuid in the
     * list kept under the current structure's guid. The caller is left to store the result. When
     * no GRID_VIEW preference exists, it builds a one-entry string. Without a current structure in
     * that case, it returns "".
     */
    public static String createGridViewString(Boolean add, String spaceGuid) {
        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();
        if (ModelUtils.hasGridViewPreference()) {
            List<NoonPreference> preferences = NoonModelService.getInstance().getModel().getPreferences();
            if (preferences != null) {
                for (NoonPreference pref : preferences) {
                    if (pref.getKey().equals("GRID_VIEW")) {
                        Gson gson = new Gson();
                        String preference = pref.getValue();

                        // fromJson with LinkedTreeMap.class turns JSON arrays into ArrayList
                        // values, which the instanceof test below expects. Text that fails to
                        // parse leaves map null, and the stored value is then returned unchanged.
                        LinkedTreeMap<String, Object> map = null;
                        try {
                            map = gson.fromJson(preference, LinkedTreeMap.class);
                        } catch (JsonSyntaxException jse) {
                            // Malformed preference is ignored
                        }
                        if (map != null) {
                            if (structure != null && map.containsKey(structure.getGuid())) {

                                ArrayList<String> sList = null;
                                try {
                                    Object obj = map.get(structure.getGuid());
                                    if (obj != null && obj instanceof ArrayList) {
                                        sList = (ArrayList<String>) map.get(structure.getGuid());
                                    }
                                } catch (JsonSyntaxException jse) {
                                    // Malformed preference is ignored
                                }

                                // A value that is not an ArrayList leaves the map as it is. Adding
                                // appends even when the guid is already listed. Removing the last
                                // guid drops the structure's key, so {S:[A]} minus A becomes {}.
                                if (sList != null) {
                                    if (add) {
                                        sList.add(spaceGuid);
                                    } else {
                                        sList.remove(spaceGuid);
                                        if (sList.isEmpty()) {
                                            map.remove(structure.getGuid());
                                        }
                                    }
                                }
                            } else if (structure != null) {
                                // This branch runs whatever add is, creating the structure's entry
                                // with spaceGuid as its only element.
                                ArrayList<String> newList = new ArrayList<>();
                                newList.add(spaceGuid);
                                map.put(structure.getGuid(), newList);
                            }
                        }

                        if (map != null) {
                            preference = gson.toJson(map);
                        }
                        return preference;
                    }
                }
            }
        } else {
            if (structure != null) {
                // Built by concatenation, so structure S and space A give {S: [A]} with no quotes
                // around either guid.
                return "{" + structure.getGuid() + ": [" + spaceGuid + "]}";
            }
        }

        return "";
    }

    /**
     * Rewrites the first GRID_VIEW preference and returns the re-serialized text for the caller to
     * store. It drops the entry for structureGuid and every entry whose key no longer names a
     * structure in the service's model. Unparseable text is returned as stored, and "" comes back
     * when no GRID_VIEW preference exists. The model's preference list must not be null here.
     */
    public static String deleteStructureGridViewPreference(String structureGuid) {
        for (NoonPreference pref : NoonModelService.getInstance().getModel().getPreferences()) {
            if (pref != null && pref.getKey() != null && pref.getKey().equals("GRID_VIEW")) {
                Gson gson = new Gson();
                String preference = pref.getValue();
                LinkedTreeMap<String, Object> map = null;
                try {
                    map = gson.fromJson(preference, LinkedTreeMap.class);
                } catch (JsonSyntaxException jse) {
                    //Do nothing
                }
                if (map != null) {
                    // The iterator's remove deletes entries from the map itself during the walk
                    // over keySet. For keys S1, S2 and S3, where S2 is gone from the model and
                    // structureGuid is S3, only S1 survives.
                    Iterator<String> it = map.keySet().iterator();

                    while (it.hasNext()) {
                        String s = it.next();
                        if (findStructure(s, NoonModelService.getInstance().getModel()) == null) {
                            it.remove();
                        } else if (s.equals(structureGuid)) {
                            it.remove();
                        }
                    }
                    preference = gson.toJson(map);
                }
                return preference;
            }
        }

        return "";
    }

    /**
     * Copies the current structure's non-null spaces into a new list, leaving out the one whose
     * guid is "room_add_room", ignoring case. Every other space must have a non-null guid. The
     * result is empty when there is no current structure or space list.
     */
    public static List<NoonSpace> filterAddRoomsOut() {
        List<NoonSpace> spaces = new ArrayList<>();
        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null && structure.getSpaces() != null) {
            for (NoonSpace space : structure.getSpaces()) {
                if (space != null && !space.getGuid().equalsIgnoreCase("room_add_room")) {
                    spaces.add(space);
                }
            }
        } else {
            return spaces;
        }

        return spaces;
    }

    /*
     * Finds the space holding the device with the given guid across all structures.
     * */
    @Nullable
    public static NoonSpace findSpaceFromDeviceGuid(@NonNull String deviceGuid) {

        // Compares device guids ignoring case and returns the first space holding a match,
        // visiting leases and spaces in order. Every lease, listed space and device must be
        // non-null, because their getters are called without checks. The service's model must not
        // be null either.
        NoonModel model = NoonModelService.getInstance().getModel();

        if (model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target space
            for (NoonLease lease : model.getLeases()) {
                if (lease.getStructure() != null) {
                    NoonStructure structure = lease.getStructure();
                    if (structure != null && structure.getSpaces() != null) {
                        for (NoonSpace space : structure.getSpaces()) {
                            if (space.getDevices() != null && space.getDevices().size() > 0) {
                                for (NoonDevice d : space.getDevices()) {
                                    if (d.getGuid() != null) {
                                        if (d.getGuid().equalsIgnoreCase(deviceGuid)) {
                                            return space;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Returns the first non-null device whose isMaster flag is true, with null read as false; no
     * such device gives null. A non-null space must have a non-null device list.
     */
    @Nullable
    public static NoonDevice findMaster(@Nullable NoonSpace space) {
        if (space != null) {
            for (NoonDevice device : space.getDevices()) {
                if (device != null) {
                    if (value(device.isMaster(), false)) {
                        return device;
                    }
                }
            }
        }

        return null;
    }

    public static NoonLight findLight(String lightGuid, NoonModel model) {

        if (model != null && model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target space
            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null) {
                    for (NoonSpace space : lease.getStructure().getSpaces()) {
                        if (space != null) {
                            for (NoonLine l : space.getLines()) {
                                if (l != null) {
                                    for (NoonLight light : l.getLights()) {
                                        if (Objects.equals(lightGuid, light.getGuid())) {
                                            return light;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs the same case-sensitive light match on one line only; a null line gives null.
     */
    public static NoonLight findLight(String lightGuid, NoonLine noonLine) {
        if (noonLine != null) {
            for (NoonLight light : noonLine.getLights()) {
                if (Objects.equals(lightGuid, light.getGuid())) {
                    return light;
                }
            }
        }
        return null;
    }

    /**
     * A line counts as online when its bulb type is one of the two BulbType smart-bulb ids,
     * ignoring case. Otherwise the space's master must be online and at least one device wired to
     * the line must be online. With the master online and two devices on the line, one offline and
     * one online, the result is true. With the master offline, the result is false whatever the
     * line's devices report.
     */
    public static boolean isOnline(@Nullable NoonLine line, @Nullable NoonSpace space) {
        if (line == null || space == null) {
            return false;
        }

        // Smart bulb lines are always treated as online
        if (line.getBulbType() != null && (line.getBulbType().equalsIgnoreCase(BulbType.LIFX.getBulbId())
                || line.getBulbType().equalsIgnoreCase(BulbType.HUE.getBulbId()))) {
            return true;
        }

        if (!isOnline(space)) {
            return false;
        }

        // Gathers the devices whose line guid matches ignoring case and skips devices with no
        // line. In the loop below, a null isOnline flag on a gathered device counts as offline.
        List<NoonDevice> devices = new LinkedList<>();
        for (NoonDevice device : space.getDevices()) {
            if (device == null) {
                continue;
            }

            if (device.getLine() == null) {
                continue;
            }

            if (!device.getLine().getGuid().equalsIgnoreCase(line.getGuid())) {
                continue;
            }

            devices.add(device);
        }

        for (NoonDevice device : devices) {
            if (value(device.isOnline())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the space anywhere in the model by guid. An unknown guid gives a null space and
     * therefore false.
     */
    public static boolean isOnline(@Nullable NoonLine line, String spaceGuid) {
        return isOnline(line, findSpace(spaceGuid));
    }

    /**
     * A null device or a null online flag both give false.
     */
    public static boolean isOnline(@Nullable NoonDevice device) {
        if (device != null) {
            return value(device.isOnline());
        }

        return false;
    }

    /**
     * Finds the space anywhere in the model by guid and defers to isOnline(NoonSpace). An unknown
     * guid counts as offline.
     */
    public static boolean isOnline(String spaceGuid) {
        return isOnline(findSpace(spaceGuid));
    }

    /**
     * A space's online state comes from its master device's flag alone, and other devices are not
     * consulted. No master, a null flag or a null space all give false.
     */
    public static boolean isOnline(NoonSpace space) {
        NoonDevice masterDevice = findMaster(space);

        if (masterDevice != null) {
            return value(masterDevice.isOnline());
        }

        return false;
    }

    /**
     * True when some device in the space sits on the line, comparing line guids ignoring case, and
     * has isMaster true. Null devices, device lines, guids and flags are skipped. The space's
     * device list must not be null.
     */
    public static boolean hasMasterSwitch(@NotNull NoonLine line, @NotNull NoonSpace space) {

        for (NoonDevice d : space.getDevices()) {
            if (d != null) {
                if (d.getLine() != null && d.getLine().getGuid() != null) {
                    if (line.getGuid() != null && d.getLine().getGuid().equalsIgnoreCase(line.getGuid())) {
                        if (d.isMaster() != null && d.isMaster()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasMasterSwitch(@NotNull NoonLine line, String spaceGuid) {
        // Wrapper for accessing which can use spaceGuid and return a value if spaceGuid invalid
        boolean returnVal = false;
        NoonSpace space = findSpace(spaceGuid);

        if (space != null) {
            returnVal = hasMasterSwitch(line, space);
        } else {
            returnVal = false;
        }

        return returnVal;
    }

    /**
     * Returns the first master device on the line, in device order, which is the same device
     * hasMasterSwitch tests for. The first call decides whether the second pass runs, and both
     * passes use the same conditions, so null means no master sits on that line.
     */
    @Nullable
    public static NoonDevice getMasterSwitch(@NotNull NoonLine line, @NotNull NoonSpace space) {

        NoonDevice masterSwitch = null;

        if (hasMasterSwitch(line, space)) {
            for (NoonDevice d : space.getDevices()) {
                if (d != null) {
                    if (d.getLine() != null && d.getLine().getGuid() != null) {
                        if (line.getGuid() != null && d.getLine().getGuid().equalsIgnoreCase(line.getGuid())) {
                            if (d.isMaster() != null && d.isMaster()) {
                                masterSwitch = d;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return masterSwitch;
    }

    /**
     * A null space or null device list gives zero offline devices and therefore true.
     */
    public static boolean areAllSwitchesOnline(NoonSpace space) {
        return getSwitchesOffline(space) == 0;
    }

    /**
     * Finds the space anywhere in the model by guid. An unknown guid yields 0, because
     * getDevicesForLine returns an empty list for a null space.
     */
    public static int getSwitchesOffline(String lineGuid, String spaceGuid) {
        return getSwitchesOffline(lineGuid, findSpace(spaceGuid));
    }

    /**
     * Counts the line's devices whose online flag is false or null, using the filter in
     * getDevicesForLine.
     */
    private static int getSwitchesOffline(String lineGuid, NoonSpace space) {
        int count = 0;
        List<NoonDevice> devices = getDevicesForLine(lineGuid, space);
        for (NoonDevice device : devices) {
            if (!isOnline(device)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts devices whose online flag is not true, so a null flag counts as offline. Device
     * entries must be non-null.
     */
    public static int getSwitchesOffline(NoonSpace space) {
        int count = 0;

        if (space == null || space.getDevices() == null) {
            return count;
        }

        for (NoonDevice device : space.getDevices()) {
            if (!value(device.isOnline())) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts, across every leased structure, the spaces whose master is not online, using
     * OfflineCrawler. A null space entry also counts, because isOnline on null is false. A null
     * model gives 0.
     */
    public static int getRoomsOffline(NoonModel model) {

        OfflineCrawler crawler = new OfflineCrawler();
        crawlModel(model, crawler);
        return crawler.mRoomsOffline;
    }

    /**
     * Returns 1 as soon as any device in the current structure reports isOnline false, and 0
     * otherwise. The result tells whether such a device exists, not how many there are. Devices
     * whose flag is null don't trigger it, unlike in getSwitchesOffline.
     */
    public static int getRoomsOfflineInCurrentStructure() {

        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null && structure.getSpaces() != null) {
            // Search the model hierarchically for the target space
            for (NoonSpace space : structure.getSpaces()) {
                if (space != null && space.getDevices() != null) {
                    for (NoonDevice d : space.getDevices()) {
                        if (d != null) {
                            if (d.isOnline() != null && !d.isOnline()) {
                                return 1;
                            }
                        }
                    }
                }
            }
        } else {
            return 0;
        }

        return 0;
    }

    /**
     * Returns the first scene with a matching guid under Objects.equals. A null space, or a null
     * or empty scene list, gives null.
     */
    @Nullable
    public static NoonScene findScene(String sceneGuid, @Nullable NoonSpace space) {
        if (space != null) {
            List<NoonScene> scenes = space.getScenes();
            if (scenes != null && scenes.size() > 0) {
                for (NoonScene scene : scenes) {
                    if (scene != null && Objects.equals(scene.getGuid(), sceneGuid)) {
                        return scene;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the space anywhere in the model first; an unknown space guid gives null.
     */
    @Nullable
    public static NoonScene findScene(String sceneGuid, String spaceGuid) {
        return findScene(sceneGuid, findSpace(spaceGuid));
    }

    /**
     * Returns the scene's position in the space's list. It gives 0 both for a match at position 0
     * and for no match at all, so the result alone can't tell the two apart.
     */
    public static int findSceneIndex(String sceneGuid, @Nullable NoonSpace space) {
        if (space != null) {
            List<NoonScene> scenes = space.getScenes();
            if (scenes != null) {
                for (int i = 0; i < scenes.size(); i++) {
                    NoonScene scene = scenes.get(i);
                    if (scene != null && Objects.equals(scene.getGuid(), sceneGuid)) {
                        return i;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Counts scenes whose name is non-null and isn't exactly "Night Light". The test is by name
     * and case-sensitive, whereas filterNightLightOut tests the scene type "nightLight". The scene
     * list and its entries must be non-null.
     */
    public static int getStandardSceneCount(@Nullable NoonSpace space) {

        int count = 0;

        if (space != null) {
            for (NoonScene scene : space.getScenes()) {
                if (scene.getName() != null && !scene.getName().equals("Night Light")) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Counts non-null devices that aren't masters, with a null isMaster read as not master. For
     * [master, null, device with isMaster null, non-master], the filtered list holds two devices,
     * so the result is 2.
     */
    public static int getNextExtensionCount(List<NoonDevice> devices) {
        return CollectionsKt.filter(devices, device -> {
            if (device == null) {
                return false;
            }

            if (!value(device.isMaster(), false)) {
                return true;
            }

            return false;
        }).size();
    }

    /**
     * Gives a natural order for names that contain numbers. The names are first compared with all
     * digits removed, lowercased and trimmed, and on a tie the leftover numbers decide. "Switch 2"
     * and "Switch 10" both reduce to "switch", then 2 and 10 compare as numbers, so "Switch 2"
     * sorts first where plain string order would not. A null on either side goes to
     * ObjectUtils.compare, which puts null before non-null.
     */
    public static int compareDisplayNames(@Nullable String lhs, @Nullable String rhs) {
        if (lhs == null || rhs == null) {
            return ObjectUtils.compare(lhs, rhs);
        }

        int result = ObjectUtils.compare(lhs.toLowerCase().replaceAll("\\d", "").trim(), rhs.toLowerCase().replaceAll("\\d", "").trim());
        if (result == 0) {
            // Removes pipes and ASCII letters, keeping digits and any other characters, and an
            // empty residue counts as 0. If a residue such as "1 2" fails to parse, a value parsed
            // before the exception is kept and the other stays 0.
            String ln = lhs.toLowerCase().replaceAll("\\|", "").replaceAll("[A-Za-z]", "").trim();
            String rn = rhs.toLowerCase().replaceAll("\\|", "").replaceAll("[A-Za-z]", "").trim();

            int lnumb = 0;
            int rnumb = 0;

            try {
                lnumb = ln.isEmpty() ? 0 : Integer.parseInt(ln);
                rnumb = rn.isEmpty() ? 0 : Integer.parseInt(rn);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            return Integer.compare(lnumb, rnumb);
        }

        return result;
    }

    /**
     * Orders lines by display name ignoring case, and compareNullables places a null line or name
     * after non-null ones. Lines with equal names are split by their devices in this space. If
     * each line has exactly one device, masters sort before others and then device names decide.
     * Otherwise the line with fewer devices comes first, so a line with one device sorts before
     * one with two.
     */
    public static int compareLines(@Nullable NoonLine lhs, @Nullable NoonLine rhs, @NotNull NoonSpace space) {
        if (lhs == null || rhs == null) {
            return compareNullables(lhs, rhs);
        }

        String lhsName = lhs.getDisplayName();
        String rhsName = rhs.getDisplayName();

        if (lhsName == null || rhsName == null) {
            return compareNullables(lhsName, rhsName);
        }

        int result = ObjectUtils.compare(lhsName.toLowerCase(), rhsName.toLowerCase());

        if (result == 0) {
            List<NoonDevice> lhsDevices = getDevicesForLine(lhs.getGuid(), space);
            List<NoonDevice> rhsDevices = getDevicesForLine(rhs.getGuid(), space);

            if (lhsDevices.size() == 1 && rhsDevices.size() == 1) {
                return compareDevicesByType(lhsDevices.get(0), rhsDevices.get(0));
            } else {
                return Integer.compare(lhsDevices.size(), rhsDevices.size());
            }
        }

        return result;
    }

    /**
     * Masters sort first: Boolean.compare(true, false) is 1, and negating it makes a master on the
     * left return -1. Ties fall to the device display names.
     */
    public static int compareDevicesByType(@Nullable NoonDevice lhs, @Nullable NoonDevice rhs) {
        if (lhs == null || rhs == null) {
            return compareNullables(lhs, rhs);
        }

        int result = (Boolean.compare(value(lhs.isMaster(), false), value(rhs.isMaster(), false))) * -1;

        if (result == 0) {
            result = compareDevicesByName(lhs, rhs);
        }

        return result;
    }

    /**
     * Compares lowercased display names through ObjectUtils.compare, which puts a null name first.
     * compareNullables does the opposite and puts null devices last.
     */
    private static int compareDevicesByName(@Nullable NoonDevice lhs, @Nullable NoonDevice rhs) {
        if (lhs == null || rhs == null) {
            return compareNullables(lhs, rhs);
        }

        String lhsName = lhs.getDisplayName();
        String rhsName = rhs.getDisplayName();

        return ObjectUtils.compare(lhsName != null ? lhsName.toLowerCase() : lhsName, rhsName != null ? rhsName.toLowerCase() : rhsName);
    }

    /**
     * Finds the space only within the current structure and only by top-level guid, so a space in
     * another structure or a subspace guid yields an empty list.
     */
    public static List<NoonDevice> getDevicesForLine(String lineGuid, String spaceGuid) {
        return getDevicesForLine(lineGuid, findSpaceInCurrentStructure(spaceGuid));
    }

    /**
     * Collects, in device order, the devices whose line guid equals lineGuid under Objects.equals,
     * skipping null devices and devices without a line. A null space gives an empty list, and a
     * null lineGuid matches lines whose guid is null. A non-null space must have a non-null device
     * list.
     */
    private static List<NoonDevice> getDevicesForLine(String lineGuid, NoonSpace space) {
        List<NoonDevice> devices = new ArrayList<>();
        if (space != null) {
            for (NoonDevice device : space.getDevices()) {
                if (device == null) {
                    continue;
                }
                NoonLine line = device.getLine();
                if (line == null || !Objects.equals(line.getGuid(), lineGuid)) {
                    continue;
                }
                devices.add(device);
            }
        }

        return devices;
    }

    /**
     * Points each device's line at the NoonLine instance with the same guid held by its space, so
     * the device and the space then share one line object; it always returns null. The structure
     * must exist in the model and every device must have a line, because neither is null-checked.
     * If several lines share a guid, the last one found wins.
     */
    public static NoonLine updateDeviceLinesToSpaceLines(String structureGuid, NoonModel model) {

        if (structureGuid == null) {
            return null;
        }

        NoonStructure structure = findStructure(structureGuid, model);
        List<NoonSpace> spaces = structure.getSpaces();

        for (NoonSpace space : spaces) {
            if (space != null) {
                // Open plan spaces keep their lines in subspaces, so this branch searches each
                // area's lines; the type test is the case-sensitive string "Open Plan".
                if (space.getType().equals("Open Plan")) {
                    for (NoonDevice device : space.getDevices()) {
                        if (device != null) {
                            String guid = device.getLine().getGuid();
                            for (NoonArea a : space.getSubspaces()) {
                                if (a.getLines() != null) {
                                    for (NoonLine line : a.getLines()) {
                                        if (line.getGuid().equals(guid)) {
                                            device.setLine(line);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (NoonDevice device : space.getDevices()) {
                        if (device != null) {
                            String guid = device.getLine().getGuid();
                            for (NoonLine line : space.getLines()) {
                                if (line.getGuid().equals(guid)) {
                                    device.setLine(line);
                                }
                            }
                        }
                    }
                }
            }

        }

        return null;
    }

    /**
     * Performs the same rebinding for the structure whose guid matches the service's current
     * structure, looked up in the model passed in, which may be a different instance such as a
     * deepClone copy. Devices without a line are skipped here. The current structure must exist in
     * that model, and its space list is cast to ArrayList, so it must be one.
     */
    public static NoonLine updateDeviceLinesToSpaceLines(NoonModel model) {

        NoonStructure currentStructure = NoonModelService.getInstance().getCurrentStructure();

        if (currentStructure == null) {
            return null;
        }

        NoonStructure structure = findStructure(currentStructure.getGuid(), model);

        ArrayList<NoonSpace> spaces;
        spaces = (ArrayList<NoonSpace>) structure.getSpaces();

        if (spaces == null || spaces.size() == 0)
            return null;

        for (NoonSpace space : spaces) {
            if (space != null) {
                //Sometimes device.getLine() is null, hence this causes exception when accessing .getGuid()
                if (space.getType().equals("Open Plan")) {
                    for (NoonDevice device : space.getDevices()) {
                        if (device != null && device.getLine() != null) {
                            String guid = device.getLine().getGuid();
                            for (NoonArea a : space.getSubspaces()) {
                                if (a.getLines() != null) {
                                    for (NoonLine line : a.getLines()) {
                                        if (line.getGuid().equals(guid)) {
                                            device.setLine(line);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (NoonDevice device : space.getDevices()) {
                        if (device != null && device.getLine() != null) {
                            String guid = device.getLine().getGuid();

                            for (NoonLine line : space.getLines()) {
                                if (line.getGuid().equals(guid)) {
                                    device.setLine(line);
                                }
                            }
                        }
                    }
                }
            }

        }

        return null;
    }


    /**
     * Returns the first line in the space whose guid equals lineGuid under Objects.equals. A miss
     * or a null space is logged at debug level and gives null.
     */
    @Nullable
    public static NoonLine findLine(String lineGuid, @Nullable NoonSpace space) {
        if (space != null) {
            for (NoonLine line : space.getLines()) {
                if (line != null && line.getGuid() != null) {
                    if (Objects.equals(line.getGuid(), lineGuid)) {
                        return line;
                    }
                }
            }
        }
        Logger.Companion.d(TAG, "createdevice in findLine() returned null");
        return null;
    }

    /**
     * Searches the lines of the current structure's spaces through getCurrentSpaces, so the result
     * comes from the service's current structure. A null space list gives null.
     */
    @Nullable
    public static NoonLine findLine(Context context, String lineGuid, NoonModel model) {

        List<NoonSpace> spaces = getCurrentSpaces();

        if (spaces == null) {
            return null;
        }

        for (NoonSpace space : spaces) {
            if (space != null) {
                for (NoonLine l : space.getLines()) {
                    if (l != null) {
                        if (Objects.equals(l.getGuid(), lineGuid)) {
                            return l;
                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * Finds the current structure by guid inside the given model and searches its spaces' lines
     * there, so the returned line belongs to that model instance rather than to the service's. The
     * structure must be present in the model.
     */
    @Nullable
    public static NoonLine findLine(String lineGuid, NoonModel model) {

        NoonStructure currentStructure = NoonModelService.getInstance().getCurrentStructure();

        if (currentStructure == null) {
            return null;
        }

        NoonStructure structure = findStructure(currentStructure.getGuid(), model);

        List<NoonSpace> spaces;
        spaces = structure.getSpaces();

        if (spaces == null) {
            return null;
        }

        for (NoonSpace space : spaces) {
            if (space != null) {
                for (NoonLine l : space.getLines()) {
                    if (l != null) {
                        if (Objects.equals(l.getGuid(), lineGuid)) {
                            return l;
                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * Finds the space anywhere in the model, then searches its lines. An unknown space guid is
     * logged and gives null.
     */
    @Nullable
    public static NoonLine findLine(String lineGuid, String spaceGuid) {
        return findLine(lineGuid, findSpace(spaceGuid));
    }

    /**
     * Searches every line of every top-level space in the current structure, case-sensitive and
     * skipping nulls, and returns the first match.
     */
    @Nullable
    public static NoonLine findLineInCurrentStructure(String lineGuid) {

        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null && structure.getSpaces() != null) {
            // Search the model hierarchically for the target space
            for (NoonSpace space : structure.getSpaces()) {
                if (space != null) {
                    if (space.getLines() != null && space.getLines().size() > 0) {
                        for (NoonLine l : space.getLines()) {
                            if (l != null) {
                                if (l.getGuid() != null && l.getGuid().equals(lineGuid)) {
                                    return l;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Finds the space anywhere in the model, then asks each of its devices in turn.
     */
    @Nullable
    public static NoonSmartBulb findSmartBulb(String bulbGuid, String spaceGuid) {
        return findSmartBulb(bulbGuid, findSpace(spaceGuid));
    }

    /**
     * Returns the first bulb found across the space's devices, in device order. Null devices are
     * passed on, and the device overload handles them.
     */
    @Nullable
    public static NoonSmartBulb findSmartBulb(String bulbGuid, @Nullable NoonSpace space) {
        if (space != null) {
            for (NoonDevice device : space.getDevices()) {
                NoonSmartBulb bulb = findSmartBulb(bulbGuid, device);
                if (bulb != null) {
                    return bulb;
                }
            }
        }

        return null;
    }

    /**
     * Matches bulb guids with Objects.equals among the device's smart bulbs. A non-null device
     * must have a non-null bulb list.
     */
    @Nullable
    public static NoonSmartBulb findSmartBulb(String bulbGuid, @Nullable NoonDevice device) {
        if (device != null) {
            for (NoonSmartBulb bulb : device.getSmartBulbs()) {
                if (bulb != null && bulb.getGuid() != null) {
                    if (Objects.equals(bulb.getGuid(), bulbGuid)) {
                        return bulb;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches each light level's line guid against lineGuid and returns the first hit. Levels
     * without a line or a line guid are skipped.
     */
    @Nullable
    public static NoonLightLevel findLightLevel(String lineGuid, @Nullable NoonScene scene) {
        if (scene != null) {
            if (scene.getLightLevels() != null) {
                for (NoonLightLevel level : scene.getLightLevels()) {
                    if (level != null && level.getLine() != null) {
                        if (level.getLine().getGuid() != null) {
                            NoonLine lightLine = level.getLine();
                            if (lightLine.getGuid() != null) {
                                if (Objects.equals(lightLine.getGuid(), lineGuid)) {
                                    return level;
                                }
                            }
                        }
                    }

                }
            }
        }

        return null;
    }

    /**
     * Searches one structure's schedules for an exact match. Each schedule needs a non-null guid,
     * and the schedule list must be non-null.
     */
    @Nullable
    public static NoonSceneSchedule findSceneSchedule(@Nullable String scheduleGuid, @Nullable NoonStructure structure) {
        if (scheduleGuid == null || structure == null) {
            return null;
        }

        for (NoonSceneSchedule schedule : structure.getSceneSchedules()) {
            if (schedule.getGuid().equals(scheduleGuid)) {
                return schedule;
            }
        }

        return null;
    }

    /**
     * Runs the same exact match across every leased structure. A null scheduleGuid or a null
     * schedule list is skipped rather than causing a failure.
     */
    @Nullable
    public static NoonSceneSchedule findSceneSchedule(@Nullable String scheduleGuid, @Nullable NoonModel model) {
        if (model != null && model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target space
            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null) {
                    NoonStructure structure = lease.getStructure();
                    if (structure != null && structure.getSceneSchedules() != null && scheduleGuid != null) {
                        for (NoonSceneSchedule schedule : structure.getSceneSchedules()) {
                            if (schedule.getGuid().equals(scheduleGuid)) {
                                return schedule;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns, in line order, the lines whose bulb type is null; line entries must be non-null.
     */
    public static List<NoonLine> getLinesWithoutBulbTypes(
            @Nullable NoonSpace space) {
        List<NoonLine> lines = new ArrayList<>();
        if (space != null) {
            for (NoonLine l : space.getLines()) {
                if (l.getBulbType() == null) {
                    lines.add(l);
                }
            }
        }

        return lines;
    }

    /**
     * Returns the lines whose light list is null or empty, skipping null lines. The space and its
     * line list must not be null.
     */
    public static List<NoonLine> getLinesWithoutFixtures(NoonSpace space) {

        List<NoonLine> lines = new ArrayList<>();

        for (NoonLine l : space.getLines()) {
            if (l != null) {
                List<NoonLight> lights = l.getLights();
                if (lights == null || lights.size() == 0) {
                    lines.add(l);
                }
            }
        }

        return lines;
    }

    /**
     * Groups the space's devices by line guid, ignoring case, in the order each line is first
     * seen, and keeps only groups with more than one device. Devices D1 on L1, D2 on L2 and D3 on
     * L1 form L1 [D1, D3] and L2 [D2], and only L1 is returned. Each group keeps the line object
     * of its first device.
     */
    public static List<MultiwayLine> getMultiwayLines(@Nullable NoonSpace space) {

        List<MultiwayLine> lines = new ArrayList<>();
        List<MultiwayLine> multiwayLines = new ArrayList<>();

        if (space == null) {
            return multiwayLines;
        }

        for (NoonDevice d : space.getDevices()) {
            if (d == null) {
                continue;
            }
            NoonLine line = d.getLine();
            if (line == null) {
                continue;
            }
            boolean found = false;
            for (MultiwayLine ml : lines) {
                if (ml.mLine == null || ml.mLine.getGuid() == null) {
                    continue;
                }
                if (ml.mLine.getGuid().equalsIgnoreCase(line.getGuid())) {
                    found = true;
                    ml.addDevice(d);
                    break;
                }
            }
            if (!found) {
                MultiwayLine ml = new MultiwayLine(line);
                ml.addDevice(d);
                lines.add(ml);
            }

        }

        for (MultiwayLine ml : lines) {
            if (ml.mDevices.size() > 1) {
                multiwayLines.add(ml);
            }
        }

        return multiwayLines;
    }

    /**
     * Finds the space anywhere in the model and passes its lines' display names to the recursive
     * helper, starting at 1. An unknown space gives the default multiway name.
     */
    public static String getNextMultiwayDisplayName(Context context, String spaceGuid) {
        NoonSpace space = findSpace(spaceGuid);
        if (space != null) {
            return getNextMultiwayDisplayName(context, 1, CollectionsKt.map(space.getLines(), NoonLine::getDisplayName));
        }

        return context.getString(R.string.multiway_group_display_default);
    }

    /**
     * Formats the name for count and returns it if no line already uses it; otherwise it tries
     * count + 1. If the names for 1 and 2 are taken, the third call returns the name for 3, and
     * the recursion goes one level deeper for each taken name.
     */
    private static String getNextMultiwayDisplayName(Context context, int count, List<String> displayNames) {
        String displayName = context.getString(R.string.multiway_group_display_fmt, count);
        if (!CollectionsKt.contains(displayNames, displayName)) {
            return displayName;
        }

        return getNextMultiwayDisplayName(context, count + 1, displayNames);
    }

    /**
     * Gives one more than the number of multiway groups, so a space with two groups gets 3 and a
     * null space gets 1.
     */
    public static int getNextMultiwayLabelIndex(@Nullable NoonSpace space) {
        return getMultiwayLines(space).size() + 1;
    }

    /**
     * Falls back to the first scene when no scene is active, and an empty list gives null. The
     * space and its scene list must be non-null.
     */
    public static NoonScene getScene(NoonSpace space) {
        NoonScene scene = space.getActiveScene();
        if (scene == null && space.getScenes().size() > 0) {
            scene = space.getScenes().get(0);
        }

        return scene;
    }

    /**
     * Keeps scenes in order, except null scenes, scenes with a null type and scenes of type
     * "nightLight", ignoring case.
     */
    public static List<NoonScene> filterNightLightOut(NoonSpace space) {
        List<NoonScene> filtered = new ArrayList<>();

        if (space == null || space.getScenes() == null || space.getScenes().size() == 0) {
            return filtered;
        }

        for (NoonScene scene : space.getScenes()) {
            if (scene == null) {
                continue;
            }
            if (scene.getType() == null) {
                continue;
            }
            if (scene.getType().equalsIgnoreCase("nightLight")) {
                continue;
            }
            filtered.add(scene);
        }

        return filtered;
    }

    /**
     * Returns the first scene of type "nightLight", ignoring case, skipping the same entries as
     * filterNightLightOut.
     */
    @Nullable
    public static NoonScene findNightLightScene(NoonSpace space) {
        if (space == null || space.getScenes() == null) {
            return null;
        }

        for (NoonScene scene : space.getScenes()) {
            if (scene == null) {
                continue;
            }
            if (scene.getType() == null) {
                continue;
            }
            if (scene.getType().equalsIgnoreCase("nightLight")) {
                return scene;
            }
        }

        return null;
    }

    /**
     * True when a line's current dimming level or line state differs from the active scene's level
     * for that line. A null current value on the line doesn't count as a difference, and lines the
     * scene names but the space lacks are skipped. For a scene level of 50 and a line now at 30,
     * the result is true.
     */
    public static boolean isSpaceLightingConfigModified(String spaceGuid) {
        NoonSpace space = findSpace(spaceGuid);
        if (space != null) {
            NoonScene scene = space.getActiveScene();
            if (scene != null) {
                for (NoonLightLevel level : scene.getLightLevels()) {
                    if (level.getLine() != null) {
                        if (level.getLine().getGuid() != null) {
                            NoonLine line = findLine(level.getLine().getGuid(), space);
                            if (line != null) {
                                if (line.getDimmingLevel() != null && !line.getDimmingLevel().equals(level.getValue())) {
                                    return true;
                                }
                                if (line.getLineState() != null && !line.getLineState().equals(level.getLineState())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gives a short name for a line. A multiway line uses its own display name, and any other line
     * uses the display name of the first device on it. A nameless master device gets the director
     * string, while a nameless non-master gives null. If no device is on the line, an error is
     * logged and the result is "".
     */
    public static String getSimpleDisplayNameFromLine(Context context, NoonSpace noonSpace, NoonLine noonLine) {

        if (noonLine == null || noonLine.getGuid() == null) {
            return "";
        }

        boolean isMultiway = false;

        List<MultiwayLine> multiwayLines = ModelUtils.getMultiwayLines(noonSpace);
        for (MultiwayLine ml : multiwayLines) {
            if (ml.getLine().getGuid().equalsIgnoreCase(noonLine.getGuid())) {
                isMultiway = true;
                break;
            }
        }

        if (isMultiway) {
            return noonLine.getDisplayName();
        }

        NoonDevice foundDevice = null;
        for (NoonDevice device : noonSpace.getDevices()) {
            if (device.getLine() == null) {
                continue;
            }
            if (device.getLine().getGuid() == null) {
                continue;
            }
            if (device.getLine().getGuid().equalsIgnoreCase(noonLine.getGuid())) {
                foundDevice = device;
                break;
            }
        }

        if (foundDevice == null) {
            Logger.Companion.e(TAG, "No matching device found for this line!!!");
            return "";
        }

        if (foundDevice.getDisplayName() != null) {
            return foundDevice.getDisplayName();
        } else {
            if (foundDevice.isMaster() != null && foundDevice.isMaster()) {
                return context.getString(R.string.switch_director);
            } else {
                return foundDevice.getDisplayName();
            }
        }
    }

    /**
     * Finds the space anywhere in the model, where a subspace guid gives a new NoonSpace, and then
     * calls the space overload.
     */
    public static String getSimpleDisplayNameFromLine(Context context, String spaceGuid, NoonLine line) {
        NoonSpace space = findSpace(spaceGuid, NoonModelService.getInstance().getModel());
        return getSimpleDisplayNameFromLine(context, space, line);
    }

    /**
     * Builds "area | fixtures" for a line in an open plan subspace, and otherwise "device |
     * fixtures" from the first device on the line. With neither an area nor a device, a smart-bulb
     * line returns only that bulb type's settings name, and any other line returns only the
     * fixture list. A line in area "Kitchen" with two fixture types gives "Kitchen | " followed by
     * the two names joined by ", ". A null space or line is logged and gives "".
     */
    public static String getDisplayNameFromLine(Context context, NoonSpace noonSpace, NoonLine noonLine) {

        if (noonSpace == null || noonLine == null) {
            Logger.Companion.e(TAG, "getDisplayNameFromLine called with space or line null!!!");
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String areaName = getAreaNameFromLine(noonSpace, noonLine);
        sb.append(areaName);

        if (!areaName.isEmpty()) {
            sb.append(" | ");
        } else {
            List<NoonDevice> list = getDevicesForLine(noonLine.getGuid(), noonSpace);
            if (list.size() > 0) {
                sb.append(list.get(0).getDisplayName());
                sb.append(" | ");
            } else {
                if (noonLine.getBulbType() != null) {
                    if (noonLine.getBulbType().equals(BulbType.LIFX.getBulbId())) {
                        return sb.append(context.getString(BulbType.LIFX.getNameSettingsResId())).toString();
                    } else if (noonLine.getBulbType().equals(BulbType.HUE.getBulbId())) {
                        return sb.append(context.getString(BulbType.HUE.getNameSettingsResId())).toString();
                    }
                }
            }
        }

        sb.append(getFixtureListFromLine(context, noonLine));

        return sb.toString();
    }

    /**
     * Finds the space anywhere in the model. An unknown guid gives a null space, which the
     * overload logs and answers with "".
     */
    public static String getDisplayNameFromLine(Context context, String spaceGuid, NoonLine line) {
        NoonSpace space = findSpace(spaceGuid, NoonModelService.getInstance().getModel());

        return getDisplayNameFromLine(context, space, line);
    }

    /**
     * Joins the display names of a line's fixtures with ", " after sorting them by FixtureType
     * order. With no lights, a smart-bulb line gives that bulb's settings name and any other line
     * gives "".
     */
    public static String getFixtureListFromLine(Context context, NoonLine noonLine) {

        if (noonLine == null) {
            return "";
        }

        List<NoonLight> lights;
        StringBuilder sb = new StringBuilder();

        lights = noonLine.getLights();

        // Sort lights by fixture type
        if (lights != null) {
            // Sorts the list getLights returned in place, so the line's own order changes if that
            // is the list it stores. getFixtureTypeEnum must return non-null for every light.
            Collections.sort(lights, (light1, light2) -> {
                FixtureType fixtureType1 = FixtureType.getFixtureTypeEnum(light1.getFixtureType());
                FixtureType fixtureType2 = FixtureType.getFixtureTypeEnum(light2.getFixtureType());
                return fixtureType1.compareTo(fixtureType2);
            });
        }

        if (lights == null || lights.size() == 0) {

            if (Objects.equals(noonLine.getBulbType(), BulbType.LIFX.getBulbId())) {
                sb.append(context.getString(R.string.settings_lifx));
            } else if (Objects.equals(noonLine.getBulbType(), BulbType.HUE.getBulbId())) {
                sb.append(context.getString(R.string.settings_hue));
            }

        } else {
            boolean first = true;
            for (NoonLight light : lights) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(context.getString(FixtureType.getFixtureTypeEnum(light.getFixtureType()).getNameResId()));
            }
        }

        return sb.toString();
    }

    /**
     * Applies only to spaces whose type is "openPlan", ignoring case: it returns the name of the
     * first subspace that lists a line with pLine's guid, and a null name becomes "". Other space
     * types, or no matching area, give "". The space must not be null.
     */
    public static String getAreaNameFromLine(NoonSpace space, NoonLine pLine) {
        if (space.getType() != null) {
            if (space.getType().equalsIgnoreCase("openPlan")) {
                for (NoonArea area : space.getSubspaces()) {
                    if (area != null) {
                        for (NoonLine line : area.getLines()) {
                            if (line != null) {
                                if (Objects.equals(line.getGuid(), pLine.getGuid())) {
                                    return area.getName() != null ? area.getName() : "";
                                }
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Finds the space anywhere in the model before the space overload runs, so the guid must name
     * an existing space.
     */
    public static String getAreaNameFromLine(String spaceGuid, NoonLine line) {
        NoonSpace space = findSpace(spaceGuid);
        return getAreaNameFromLine(space, line);
    }

    /**
     * Reads a null Boolean as false.
     */
    public static boolean value(@Nullable Boolean value) {
        return value(value, false);
    }

    /**
     * Returns defaultValue exactly as given whenever value is null.
     */
    public static <T> T value(@Nullable T value, @NotNull T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Collects the lines whose remoteControllable flag is true or null, and only one of the two
     * checks can add a given line. Together with getNonRemoteControllableLines, every non-null
     * line lands in exactly one of the two lists.
     */
    public static List<NoonLine> getRemoteControllableLines(NoonSpace space) {

        List<NoonLine> remoteControllableLines = new ArrayList<>();

        for (NoonLine line : space.getLines()) {
            if (line != null) {
                if (line.getRemoteControllable() != null && line.getRemoteControllable()) {
                    remoteControllableLines.add(line);
                }
                if (line.getRemoteControllable() == null) {
                    remoteControllableLines.add(line);
                }
            }
        }

        return remoteControllableLines;
    }

    /**
     * Returns only the lines whose flag is explicitly false. A null flag is left out, to match
     * getRemoteControllableLines, which treats null as controllable.
     */
    public static List<NoonLine> getNonRemoteControllableLines(NoonSpace space) {

        List<NoonLine> nonRemoteControllableLines = new ArrayList<>();

        for (NoonLine line : space.getLines()) {
            if (line != null) {
                if (line.getRemoteControllable() != null && !line.getRemoteControllable()) {
                    nonRemoteControllableLines.add(line);
                }
            }
        }

        return nonRemoteControllableLines;
    }

    /**
     * Stops at the first line with an explicit false flag, logging each flag it reads at debug
     * level along the way.
     */
    public static boolean doesContainNonRemoteControllable(NoonSpace space) {
        for (NoonLine line : space.getLines()) {
            if (line != null) {
                Logger.Companion.d(TAG, "doesContainNonRemoteControllable: " + line.getRemoteControllable());
                if (line.getRemoteControllable() != null && !line.getRemoteControllable()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Picks the lines that light control applies to. Smart-bulb lines, matched by their bulb type
     * strings, are always taken. Any other line must be remote controllable (null counts as yes),
     * have at least one light, and have no "ceilingFan" or "exhaustFan" fixture. A controllable
     * line with one plain fixture and one ceilingFan is left out, and so is a controllable line
     * with no lights. Line entries must be non-null.
     */
    public static List<NoonLine> getLightLines(NoonSpace space) {

        List<NoonLine> lightLines = new ArrayList<>();

        if (space.getLines() != null) {
            for (NoonLine line : space.getLines()) {
                boolean isValidForLightControl = true;
                if (line.getRemoteControllable() != null) {
                    isValidForLightControl = line.getRemoteControllable();
                }
                //Smart bulb lines are added regardless of remote controllability
                if (line.getBulbType() != null && line.getBulbType().equalsIgnoreCase("lifx")) {
                    lightLines.add(line);
                } else if (line.getBulbType() != null && line.getBulbType().equalsIgnoreCase("hue")) {
                    lightLines.add(line);
                } else if (isValidForLightControl) {
                    boolean containsFanLight = false;
                    if (line.getLights() != null && line.getLights().size() > 0) {
                        for (NoonLight light : line.getLights()) {
                            if (light.getFixtureType() != null) {
                                if (light.getFixtureType().equalsIgnoreCase("ceilingFan") || light.getFixtureType().equalsIgnoreCase("exhaustFan")) {
                                    containsFanLight = true;
                                    break;
                                }
                            }
                        }
                        if (!containsFanLight) {
                            lightLines.add(line);
                        }
                    }
                }
            }
        }


        return lightLines;
    }

    /**
     * Picks the remote-controllable lines (null counts as yes) whose first light has the fixture
     * type "ceilingFan" or "exhaustFan". Later lights aren't checked, so [ceilingFan, other] is a
     * fan line while [other, ceilingFan] isn't. The light list and the first light's fixture type
     * must be non-null.
     */
    public static List<NoonLine> getFanLines(NoonSpace space) {

        List<NoonLine> fanLines = new ArrayList<>();

        for (NoonLine line : space.getLines()) {

            boolean isValidForFanControl = true;
            if (line.getRemoteControllable() != null) {
                isValidForFanControl = line.getRemoteControllable();
            }

            if (isValidForFanControl) {
                boolean containsFanLight = false;
                if (line.getLights().size() > 0) {
                    if (line.getLights().get(0).getFixtureType().equalsIgnoreCase("ceilingFan") || line.getLights().get(0).getFixtureType().equalsIgnoreCase("exhaustFan")) {
                        containsFanLight = true;
                    }
                    if (containsFanLight) {
                        fanLines.add(line);
                    }
                }
            }
        }

        return fanLines;
    }

    /**
     * Returns the first whole-home scene whose guid matches under Objects.equals, visiting leases
     * in order. Each structure's scene list must be non-null.
     */
    @Nullable
    public static NoonWholeHomeScene findWholeHomeScene(@NonNull NoonModel model, @NonNull String sceneGuid) {

        if (model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target space
            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null) {
                    for (NoonWholeHomeScene scene : lease.getStructure().getScenes()) {
                        if (scene != null) {
                            if (Objects.equals(scene.getGuid(), sceneGuid)) {
                                return scene;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the scenes of the structure passed in; a null structure gives null.
     */
    @Nullable
    public static NoonWholeHomeScene findWholeHomeSceneInCurrentStructure(@Nullable NoonStructure structure, @NonNull String guid) {

        if (structure != null) {
            for (NoonWholeHomeScene scene : structure.getScenes()) {
                if (scene != null) {
                    if (Objects.equals(scene.getGuid(), guid)) {
                        return scene;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the structure whose scene list holds a scene with the same guid, ignoring case.
     * Structures with a null guid or fewer than two scenes are passed over, so a match in a
     * structure with a single scene is not found.
     */
    @Nullable
    public static NoonStructure findStructureFromWholeHomeScene(@NonNull NoonModel model, @NonNull NoonWholeHomeScene scene) {

        NoonStructure structure = null;

        for (NoonLease l : model.getLeases()) {
            if (l != null && l.getStructure() != null && l.getStructure().getGuid() != null) {

                if (l.getStructure().getScenes() != null && l.getStructure().getScenes().size() >= 2) {

                    structure = l.getStructure();

                    for (NoonWholeHomeScene wholeHomeScene : l.getStructure().getScenes()) {
                        if (wholeHomeScene.getGuid() != null) {
                            if (wholeHomeScene.getGuid().equalsIgnoreCase(scene.getGuid())) {
                                return structure;
                            }
                        }

                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks the structure's scenes for the guid, ignoring case. The structure, its scene list and
     * each scene's guid must be non-null.
     */
    public static boolean isWholeHomeSceneGuid(@NonNull String guid, NoonStructure structure) {

        for (NoonWholeHomeScene whs : structure.getScenes()) {
            if (whs.getGuid().equalsIgnoreCase(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first whole-home scene named "Away", ignoring case, visiting leases in order.
     * Every scene there needs a non-null name.
     */
    @Nullable
    public static NoonWholeHomeScene findAwayScene(@NonNull NoonModel model) {
        if (model != null && model.getLeases() != null && model.getLeases().size() > 0) {
            // Search the model hierarchically for the target space
            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null) {
                    for (NoonWholeHomeScene scene : lease.getStructure().getScenes()) {
                        if (scene.getName().equalsIgnoreCase("Away")) {
                            return scene;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tells whether s equals, under NoonWholeHomeScene.equals, any whole-home scene of any leased
     * structure. No active-scene state is read.
     */
    public static boolean isActiveScene(@NonNull NoonModel model, NoonWholeHomeScene s) {
        if (model != null && model.getLeases() != null && model.getLeases().size() > 0) {

            for (NoonLease lease : model.getLeases()) {
                if (lease != null && lease.getStructure() != null) {
                    for (NoonWholeHomeScene scene : lease.getStructure().getScenes()) {
                        if (scene.equals(s)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches guids exactly and case-sensitively over the user's incoming invitations in the
     * service's model. A missing user or list gives null.
     */
    @Nullable
    public static NoonIncomingInvitation findIncomingInvite(String inviteGuid) {

        NoonModel model = NoonModelService.getInstance().getModel();

        if (model.getUser() != null && model.getUser().getIncomingInvitations() != null) {
            NoonUser user = model.getUser();
            if (user.getIncomingInvitations().size() > 0) {
                for (NoonIncomingInvitation inc : user.getIncomingInvitations()) {
                    if (inc != null) {
                        if (inc.getGuid() != null) {
                            if (inc.getGuid().equals(inviteGuid)) {
                                return inc;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the same exact guid match over the user's outgoing invitations.
     */
    @Nullable
    public static NoonOutgoingInvitation findOutgoingInvite(String inviteGuid) {

        NoonModel model = NoonModelService.getInstance().getModel();

        if (model.getUser() != null && model.getUser().getOutgoingInvitations() != null) {
            NoonUser user = model.getUser();
            if (user.getOutgoingInvitations().size() > 0) {
                for (NoonOutgoingInvitation out : user.getOutgoingInvitations()) {
                    if (out != null) {
                        if (out.getGuid() != null) {
                            if (out.getGuid().equals(inviteGuid)) {
                                return out;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The structureGuid is only checked for null: the schedule read always belongs to the
     * service's current structure. The on and off times are set on today's date and keep the
     * current seconds. A time counts when it is at or after on and before off, so with on at
     * 20:00, off at 23:00 and now 21:30, the first test returns true. A disabled mode, a missing
     * schedule or no current structure all give false.
     */
    public static boolean isInNightlightHours(String structureGuid) {

        if (structureGuid == null) {
            return false;
        }

        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure == null) {
            return false;
        }

        NoonNightLightMode noonNightLightMode = structure.getNightLightMode();

        if (noonNightLightMode == null) {
            return false;
        }

        if (noonNightLightMode.getEnabled() != null && noonNightLightMode.getEnabled()) {
            NoonScheduleOn noonScheduleOn = noonNightLightMode.getScheduleOn();
            NoonScheduleOff noonScheduleOff = noonNightLightMode.getScheduleOff();

            if (noonScheduleOn != null && noonScheduleOff != null) {

                Calendar currentTime = new GregorianCalendar();
                Calendar calendarOn = new GregorianCalendar();
                Calendar calendarOff = new GregorianCalendar();

                calendarOn.set(Calendar.HOUR_OF_DAY, noonScheduleOn.getHour().intValue());
                calendarOn.set(Calendar.MINUTE, noonScheduleOn.getMinute().intValue());

                calendarOff.set(Calendar.HOUR_OF_DAY, noonScheduleOff.getHour().intValue());
                calendarOff.set(Calendar.MINUTE, noonScheduleOff.getMinute().intValue());

                // In debug builds, logs the current, on and off times in the default
                // SimpleDateFormat pattern before the comparison.
                if (BuildUtils.isDebug()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                    simpleDateFormat.setCalendar(currentTime);
                    String currentDate = simpleDateFormat.format(currentTime.getTime());
                    simpleDateFormat.setCalendar(calendarOn);
                    String firstDate = simpleDateFormat.format(calendarOn.getTime());
                    simpleDateFormat.setCalendar(calendarOff);
                    String lastDate = simpleDateFormat.format(calendarOff.getTime());

                    Logger.Companion.d(TAG, String.format("%s %s %s", currentDate, firstDate, lastDate));
                }

                if (currentTime.compareTo(calendarOn) >= 0 && currentTime.compareTo(calendarOff) < 0) {
                    return true;
                }

                // Schedule crossing midnight
                if (calendarOn.after(calendarOff)) {
                    // For a schedule that crosses midnight, such as on 22:00 and off 06:00, a time
                    // of 23:00 after the on time, or 03:00 before the off time, is night-light hours.
                    if (currentTime.after(calendarOn) || currentTime.before(calendarOff)) {
                        return true;
                    }
                }

            } else {
                return false;
            }
        } else {
            return false;
        }

        // No condition was met
        return false;
    }

    /**
     * Returns the first device in the current structure whose line guid equals lineGuid,
     * case-sensitively. Devices without a guid or a line are skipped, and each device line must
     * have a guid.
     */
    @Nullable
    public static NoonDevice findDeviceInCurrentStructureFromLineGuid(String lineGuid) {

        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

        if (structure != null) {
            for (NoonSpace space : structure.getSpaces()) {
                if (space != null) {
                    if (space.getDevices() != null && space.getDevices().size() > 0) {
                        for (NoonDevice d : space.getDevices()) {
                            if (d != null && d.getGuid() != null) {
                                if (d.getLine() != null) {
                                    if (d.getLine().getGuid().equals(lineGuid)) {
                                        return d;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Scans every invitation and overwrites the result on each match, so it returns the last one
     * in list order that has a structure and matching type and state, both compared ignoring case.
     * Invitations with a structure must have a non-null type and state.
     */
    @Nullable
    public static NoonIncomingInvitation findIncomingInvitation(@NonNull ArrayList<NoonIncomingInvitation> invitations, String type, String state) {
        NoonIncomingInvitation latestIncomingInvite = null;

        for (NoonIncomingInvitation i : invitations) {
            if (i.getStructure() != null) {
                if (i.getType().equalsIgnoreCase(type) && i.getState().equalsIgnoreCase(state)) {
                    latestIncomingInvite = i;
                }
            }
        }
        return latestIncomingInvite;
    }

    /**
     * Follows the same last-match rule as findIncomingInvitation, over outgoing invitations.
     */
    @Nullable
    public static NoonOutgoingInvitation findOutgoingInvitation(@NonNull ArrayList<NoonOutgoingInvitation> invitations, String type, String state) {
        NoonOutgoingInvitation latestOutgoingInvite = null;
        for (NoonOutgoingInvitation i : invitations) {
            if (i.getStructure() != null) {
                if (i.getType().equalsIgnoreCase(type) && i.getState().equalsIgnoreCase(state)) {
                    latestOutgoingInvite = i;
                }
            }
        }
        return latestOutgoingInvite;
    }

    /**
     * Matches guids ignoring case over the lease access users NoonModelService holds. A null or
     * empty list gives null.
     */
    @Nullable
    public static NoonLeaseAccessUser findLeaseUser(String guid) {
        ArrayList<NoonLeaseAccessUser> leaseUsers = NoonModelService.getInstance().getLeaseAccessUsers();
        if (leaseUsers != null && leaseUsers.size() > 0) {
            for (NoonLeaseAccessUser leaseUser : leaseUsers) {
                if (leaseUser.getGuid() != null) {
                    if (leaseUser.getGuid().equalsIgnoreCase(guid)) {
                        return leaseUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches email addresses ignoring case over the same lease access users list, skipping users
     * without an email.
     */
    @Nullable
    public static NoonLeaseAccessUser findLeaseUserByEmail(String emailAddress) {
        ArrayList<NoonLeaseAccessUser> leaseUsers = NoonModelService.getInstance().getLeaseAccessUsers();
        if (leaseUsers != null && leaseUsers.size() > 0) {
            for (NoonLeaseAccessUser leaseUser : leaseUsers) {
                if (leaseUser.getEmail() != null) {
                    if (leaseUser.getEmail().equalsIgnoreCase(emailAddress)) {
                        return leaseUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches invite guids ignoring case over the same lease access users list, skipping users
     * without one.
     */
    @Nullable
    public static NoonLeaseAccessUser findLeaseUserByInviteGuid(String guid) {
        ArrayList<NoonLeaseAccessUser> leaseUsers = NoonModelService.getInstance().getLeaseAccessUsers();
        if (leaseUsers != null && leaseUsers.size() > 0) {
            for (NoonLeaseAccessUser leaseUser : leaseUsers) {
                if (leaseUser.getInviteGuid() != null) {
                    if (leaseUser.getInviteGuid().equalsIgnoreCase(guid)) {
                        return leaseUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches guids ignoring case over the structure outgoing invitations the service holds. A
     * null guid returns null before the list is read.
     */
    @Nullable
    public static NoonOutgoingInvitation findStructureInvitation(String guid) {

        if (guid == null) {
            return null;
        }

        ArrayList<NoonOutgoingInvitation> invitations = NoonModelService.getInstance().getStructureOutgoingInvitations();

        if (invitations != null && invitations.size() > 0) {
            for (NoonOutgoingInvitation oi : invitations) {
                if (oi.getGuid() != null) {
                    if (oi.getGuid().equalsIgnoreCase(guid)) {
                        return oi;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Orders values by presence alone: a non-null left value gives -1, two nulls give 0, and a
     * null left with a non-null right gives 1, so nulls sort last. In this file it is called only
     * after one side is found to be null; two non-null values would also give -1.
     */
    public static <T> int compareNullables(@Nullable T lhs, @Nullable T rhs) {
        return lhs != null ? -1 : rhs == null ? 0 : 1;
    }

    // region Nested Objects

    public static class MultiwayLine {
        /**
         * The line shared by the group, taken from the first device seen on it.
         */
        NoonLine mLine;
        /**
         * Devices on the line, in the order added and without duplicates.
         */
        List<NoonDevice> mDevices = new ArrayList<>();

        public MultiwayLine(NoonLine line) {
            mLine = line;
        }

        /**
         * Skips a device that is already present under equals, so adding the same device twice
         * keeps one entry.
         */
        void addDevice(NoonDevice device) {
            if (!mDevices.contains(device)) {
                mDevices.add(device);
            }
        }

        public NoonLine getLine() {
            return mLine;
        }

        public List<NoonDevice> getDevices() {
            return mDevices;
        }
    }

    private static class OfflineCrawler implements SpaceCrawler {
        /**
         * Never reset, so each getRoomsOffline call uses a fresh crawler to start from 0.
         */
        int mRoomsOffline = 0;

        @Override
        public void processSpace(NoonSpace space) {
            if (!isOnline(space)) {
                mRoomsOffline++;
            }
        }
    }

    private static class FindDevice implements SpaceCrawler {
        /**
         * The device guid to find, compared with Objects.equals.
         */
        String mTarget;
        /**
         * Stays null when nothing matches. The loop runs on after a hit, so it ends as the last
         * match in visiting order.
         */
        NoonDevice result = null;

        FindDevice(String target) {
            mTarget = target;
        }

        @Override
        public void processSpace(NoonSpace space) {
            if (space != null && space.getDevices() != null && space.getDevices().size() > 0) {
                for (NoonDevice device : space.getDevices()) {
                    if (device != null) {
                        if (Objects.equals(device.getGuid(), mTarget)) {
                            result = device;
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Interfaces

    public interface SpaceCrawler {
        /**
         * Called once for each space by crawlStructure, null entries included, so implementations
         * must accept null.
         */
        void processSpace(NoonSpace space);
    }

    // endregion
}
