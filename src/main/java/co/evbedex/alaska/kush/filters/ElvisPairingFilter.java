/*
 * Passes a change that reports either a finished bonding or a failed one. A finished bonding needs
 * a children field and a mode of bonded in the same change. A failure is any of seven named mode
 * values. All three flags come from a single pass over the fields, so the order of the fields
 * makes no difference.
 */
package co.evbedex.alaska.kush.filters;

import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;

public class ElvisPairingFilter implements Predicate<NoonChange> {

    @Override
    public boolean test(@NonNull NoonChange noonChange) throws Exception {
        boolean hasElvisNow = false, bonded = false, bondingFail = false;
        if(noonChange != null && noonChange.getFields().size() > 0) {
            for(NoonField f : noonChange.getFields()) {
                if (f.getName().equalsIgnoreCase("children")) {
                    hasElvisNow = true;
                }
                // The cast expects a mode field to hold a String. "bonded" is compared ignoring
                // case, but the failure names in the switch below must match case exactly.
                if(f.getName().equalsIgnoreCase("mode") && ((String)f.getValue()).equalsIgnoreCase("bonded")) {
                    bonded = true;
                }
                if(f.getName().equalsIgnoreCase("mode")) {
                    // Check for any bonding failure modes
                    switch((String)f.getValue()) {
                        case "bondingFailed":
                        case "bondingNotFound":
                        case "bondingFailedTooMany5":
                        case "bondingFailedTooMany6":
                        case "bondingFailedTooMany7":
                        case "bondingFailedTooMany8":
                        case "bondingFailedOver11":
                            bondingFail = true;
                            break;
                    }
                }
            }
        }
        // Pass when children and a bonded mode arrive together, or on any bonding failure
        return (hasElvisNow && bonded) || bondingFail;
    }
}
