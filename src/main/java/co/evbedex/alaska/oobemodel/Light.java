/*
 * Pairs a setup Fixture with a NoonSmartBulb and a PHLight bulb reference, each null until set,
 * plus a count that starts at 1. All fields are plain get/set values with no checks.
 */
package co.evbedex.alaska.oobemodel;

import co.evbedex.alaska.model.NoonSmartBulb;

import com.philips.lighting.model.PHLight;

public class Light {

    private Fixture mFixture;
    private NoonSmartBulb mSmartBulb;
    private PHLight mHueBulb;
    private long mCount = 1;

    public NoonSmartBulb getSmartBulb() {
        return mSmartBulb;
    }

    public void setSmartBulb(NoonSmartBulb smartBulb) {
        mSmartBulb = smartBulb;
    }

    public Fixture getFixture() {
        return mFixture;
    }

    public void setFixture(Fixture fixture) {
        mFixture = fixture;
    }

    public long getCount() {
        return mCount;
    }

    public void setCount(long count) {
        mCount = count;
    }

    public PHLight getHueBulb() {
        return mHueBulb;
    }

    public void setHueBulb(PHLight hueBulb) {
        mHueBulb = hueBulb;
    }
}
