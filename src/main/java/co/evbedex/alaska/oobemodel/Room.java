/*
 * Holds one room or area during setup: its display name, type string, UUID, current line index,
 * smart lights and a stack of light-creation request lists. Static factories build new lists of
 * candidate rooms and areas from RoomIcon and SubspaceUtils.Area, resolving display names through
 * a Context. Rooms built by the factories have no UUID; it stays null until setUuid is called.
 */
package co.evbedex.alaska.oobemodel;

import android.content.Context;

import co.evbedex.alaska.model.NoonCreateLightRequest;
import co.evbedex.alaska.utils.RoomIcon;
import co.evbedex.alaska.utils.SubspaceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Represents a room where smart lights are located
 */
public class Room {

    private String mName;
    private String mUuid;
    private String mType;
    private int mCurrentLineIndex;
    private List<Light> mSmartLights;
    private Stack<List<NoonCreateLightRequest>> mCreateLightStack;


    /**
     * Each getPossibleRooms or getPossibleAreas call replaces these static lists wholesale, so a
     * list returned earlier is not updated by later calls.
     */
    private static ArrayList<Room> mPossibleRooms;
    private static ArrayList<Room> mPossibleAreas;

    public Room(String name) {
        init(name, null);
    }

    public Room(String name, String type) {
        init(name, type);
    }

    /**
     * Both constructors go through init, so the create-light stack always starts empty and
     * non-null. The one-argument constructor leaves the type null.
     */
    private void init(String name, String type) {
        mName = name;
        mType = type;
        mCreateLightStack = new Stack<>();
    }

    /**
     * Names come from the context's string resources at call time, so the candidate names follow
     * the current locale of that context.
     */
    private static void initPossibleRoomList(Context context) {
        mPossibleRooms = new ArrayList<>(RoomIcon.getRoomsForOobe().size());
        for (RoomIcon roomIcon : RoomIcon.getRoomsForOobe()) {
            String name = context.getString(roomIcon.getDisplayNameId());
            mPossibleRooms.add(new Room(name, roomIcon.getRoomType()));
        }
    }

    private static void updatePossibleAreaList(Context context) {
        mPossibleAreas = new ArrayList<>(SubspaceUtils.Area.getAreasForOobe().size());
        for (SubspaceUtils.Area area : SubspaceUtils.Area.getAreasForOobe()) {
            String name = context.getString(area.getDisplayNameId());
            mPossibleAreas.add(new Room(name, area.getType()));
        }
    }

    public static ArrayList<Room> getPossibleRooms(Context context) {
        initPossibleRoomList(context);
        return mPossibleRooms;
    }

    public static ArrayList<Room> getPossibleAreas(Context context) {
        updatePossibleAreaList(context);
        return mPossibleAreas;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Creates an empty list on first read and keeps it, so callers can add lights to the returned
     * list. If null is passed to setSmartLights, the next read replaces it with a new empty list.
     */
    public List<Light> getSmartLights() {
        if (mSmartLights == null) {
            mSmartLights = new ArrayList<>(0);
        }

        return mSmartLights;
    }

    public void setSmartLights(List<Light> smartLights) {
        mSmartLights = smartLights;
    }

    public int getCurrentLineIndex() {
        return mCurrentLineIndex;
    }

    public void setCurrentLineIndex(int currentLineIndex) {
        mCurrentLineIndex = currentLineIndex;
    }

    /**
     * Returns the room's own stack rather than a copy, so pushes and pops by callers change this
     * room.
     */
    public Stack<List<NoonCreateLightRequest>> getCreateLightStack() {
        return mCreateLightStack;
    }

    public void setCreateLightStack(Stack<List<NoonCreateLightRequest>> createLightStack) {
        mCreateLightStack = createLightStack;
    }
}
