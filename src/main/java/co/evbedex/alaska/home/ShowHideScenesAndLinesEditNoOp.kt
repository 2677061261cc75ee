/*
 * A stateless singleton listener that ignores every click.
 */
package co.evbedex.alaska.home

import android.view.View

internal object ShowHideScenesAndLinesEditNoOp : View.OnClickListener {

    override fun onClick(v: View) {

    }
}
