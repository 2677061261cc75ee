/*
 * Checks how ModelUtilsKt counts a line's fixtures: fan types and otherNonLight count as fans and
 * every other type counts as a light, with zero for a null line or a line with no lights.
 */
package co.evbedex.alaska.oobe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.utils.ModelUtilsKt;

/** How a line's fixtures count as lights or fans, which decides whether setup asks for a light on a fan line. */
public class FixtureCountTest {

    private static NoonLine lineOf(String... fixtureTypes) {
        List<NoonLight> lights = new ArrayList<>();
        for (String type : fixtureTypes) {
            // One NoonLight per type, with 1L as its third argument and the type last; the other
            // arguments stay null.
            lights.add(new NoonLight(null, null, 1L, null, type));
        }
        NoonLine line = new NoonLine();
        line.setLights(lights);
        return line;
    }

    @Test
    public void fansAndOtherDevicesCountAsFansAndEveryOtherFixtureAsALight() {
        // Five fixtures split 3 to 2: ceilingFan, exhaustFan and otherNonLight count as fans, and
        // pendant and recessedDownlight count as lights.
        NoonLine line = lineOf("ceilingFan", "exhaustFan", "otherNonLight", "pendant", "recessedDownlight");
        assertEquals(3, ModelUtilsKt.getNumberOfFans(line));
        assertEquals(2, ModelUtilsKt.getNumberOfLights(line));

        assertEquals(0, ModelUtilsKt.getNumberOfFans(null));
        assertEquals(0, ModelUtilsKt.getNumberOfLights(new NoonLine()));
    }
}
