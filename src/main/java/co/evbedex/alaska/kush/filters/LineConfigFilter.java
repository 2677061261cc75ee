/*
 * Passes only changes that include an actualLinesGuid field, compared without regard to case; null
 * changes and changes with no fields fail.
 */
package co.evbedex.alaska.kush.filters;

import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;

public class LineConfigFilter implements Predicate<NoonChange> {

    @Override
    public boolean test(@NonNull NoonChange change) throws Exception {
        boolean isLineConfigChange = false;
        if(change != null && change.getFields().size() > 0) {
            for(NoonField f : change.getFields()) {
                if(f.getName().equalsIgnoreCase("actualLinesGuid")) {
                    isLineConfigChange = true;
                    // One matching field settles the result, so scanning stops here.
                    break;
                }
            }
        }
        return isLineConfigChange;
    }
}
