/*
 * Stand-in for the Android data binding runtime (androidx.databinding:databinding-runtime /
 * databinding-adapters), which no registry here serves. Only the members the app's hand-written
 * binding classes call.
 */
package androidx.databinding;

/** Supplies instance binding adapters; the app has none, so it has no members. */
public interface DataBindingComponent {
}
