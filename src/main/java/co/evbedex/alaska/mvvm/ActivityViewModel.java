/*
 * Empty base type that bounds the view model an activity can hold.
 */
package co.evbedex.alaska.mvvm;

public class ActivityViewModel {
}
