/*
 * Filters changes by where they came from and by field name. When ignoreOurTids is set, a change
 * whose transaction id KushHelper reports as ours is dropped. After that, with no field list every
 * change passes, while with a list a change passes only if one of its fields has a name in the
 * list, matched exactly and with case.
 */
package co.evbedex.alaska.kush.filters;

import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

public final class NoonChangeFilter implements Predicate<NoonChange> {

    private boolean ignoreOurTids;
    private List<String> fieldsToKeep;

    public NoonChangeFilter(boolean ignoreOurTids, @NotNull List<String> fields) {
        this.ignoreOurTids = ignoreOurTids;
        // The given list is stored by reference, so later edits to it change which fields pass.
        fieldsToKeep = fields;
    }

    public NoonChangeFilter(boolean ignoreOurTids, @NotNull String... fields) {
        this.ignoreOurTids = ignoreOurTids;
        fieldsToKeep = Arrays.asList(fields);
    }

    public NoonChangeFilter(boolean ignoreOurTids) {
        this.ignoreOurTids = ignoreOurTids;
        fieldsToKeep = null;
    }

    @Override
    public final boolean test(@NonNull NoonChange change) throws Exception {
        if(change == null) {
            return false;
        }

        // A change without a tid skips this check and is never dropped as one of ours.
        if(ignoreOurTids && change.getTid() != null && KushHelper.getInstance().isOurTransaction(change.getTid().intValue())) {
            return false;
        }

        if(fieldsToKeep == null) {
            return true;
        }

        if(change.getFields().size() > 0) {
            for (NoonField field : change.getFields()) {
                if(field != null) {
                    for (String name : fieldsToKeep) {
                        if(Objects.equals(field.getName(), name)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

}
