/*
 * Wraps one FixtureType with setup-screen state: whether it is selected, whether it is animated,
 * and how many bulbs it holds. A fixture built from a type starts unselected with a bulb count of
 * 1.
 */
package co.evbedex.alaska.oobemodel;

/**
 * Maintains all data for a fixture type
 */
public class Fixture {

    private FixtureType mFixtureType;
    private boolean mSelected;
    private boolean mAnimated;
    private int mBulbCount;

    public Fixture(FixtureType fixtureType) {
        mFixtureType = fixtureType;
        mSelected = false;
        mBulbCount = 1;
    }

    /**
     * Takes only the fixture type from the given fixture, and the copy starts unselected.
     */
    public Fixture(Fixture fixture) {
        mFixtureType = fixture.getFixtureType();
        mSelected = false;
    }

    public FixtureType getFixtureType() {
        return mFixtureType;
    }

    public String getFixtureId() {
        return mFixtureType.getFixtureId();
    }

    public boolean getIsSelected() {
        return mSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mSelected = isSelected;
    }

    public boolean isAnimated() {
        return mAnimated;
    }

    public void setAnimated(boolean animated) {
        mAnimated = animated;
    }

    /**
     * Widens the int field to long, so callers get the same number as a long.
     */
    public long getBulbCount() {
        return mBulbCount;
    }

    public void setBulbCount(int bulbCount) {
        mBulbCount = bulbCount;
    }

    /** The cloud's bulb quantity is a Long. */
    public void setBulbCount(Long bulbCount) {
        // intValue keeps only the low 32 bits of the Long, and a null argument throws
        // NullPointerException.
        mBulbCount = bulbCount.intValue();
    }
}
