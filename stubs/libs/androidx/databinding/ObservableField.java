/*
 * Stand-in for the Android data binding runtime (androidx.databinding:databinding-runtime /
 * databinding-adapters), which no registry here serves. Only the members the app's hand-written
 * binding classes call.
 */
package androidx.databinding;

/** A value that tells its observers when set to a different value. */
public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
