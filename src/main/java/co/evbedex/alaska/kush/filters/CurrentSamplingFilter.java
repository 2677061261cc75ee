/*
 * Passes only changes whose field list holds a field named currentSamplingState, matched without
 * regard to case, so it can gate a stream of changes down to current sampling updates.
 */
package co.evbedex.alaska.kush.filters;

import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;

public class CurrentSamplingFilter implements Predicate<NoonChange> {

    @Override
    public boolean test(@NonNull NoonChange noonChange) throws Exception {
        boolean isPairing = false;
        // A null change, or one with no fields, fails at once, and getFields() is expected to
        // return a list rather than null.
        if(noonChange != null && noonChange.getFields().size() > 0) {
            for(NoonField f : noonChange.getFields()) {
                // Pass any change that carries a currentSamplingState field
                if(f.getName().equalsIgnoreCase("currentSamplingState")) {
                    isPairing = true;
                    break;
                }
            }
        }
        return isPairing;
    }
}
