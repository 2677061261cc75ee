/*
 * Passes a change when it carries any mode field, or a buttonPress field whose value is true.
 * Fields are scanned in order, and the first field that qualifies returns true.
 */
package co.evbedex.alaska.kush.filters;

import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;

public class MultiwayFilter implements Predicate<NoonChange> {

    @Override
    public boolean test(@NonNull NoonChange change) throws Exception {
        if(change != null && change.getFields().size() > 0) {
            for(NoonField field : change.getFields()) {
                if(field.getName().equalsIgnoreCase("buttonPress")) {
                    // The value is cast to boolean, so a buttonPress field must hold a Boolean; a
                    // false press keeps scanning instead of failing the change.
                    if((boolean)field.getValue()) {
                        return true;
                    }
                } else if(field.getName().equalsIgnoreCase("mode")) {
                    return true;
                }
            }
        }
        return false;
    }
}
