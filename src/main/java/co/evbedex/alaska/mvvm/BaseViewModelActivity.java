/*
 * Activity base that holds one view model of a chosen ActivityViewModel subtype for subclasses to
 * set.
 */
package co.evbedex.alaska.mvvm;

import co.evbedex.alaska.oobe.OobeBaseActivity;

public abstract class BaseViewModelActivity<ViewModel extends ActivityViewModel> extends OobeBaseActivity {

    protected ViewModel viewModel;

}
