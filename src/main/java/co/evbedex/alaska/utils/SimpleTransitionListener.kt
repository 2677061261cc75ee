package co.evbedex.alaska.utils

import androidx.transition.Transition

/**
 * A Transition.TransitionListener that does nothing, so callers override only what they need.
 */
open class SimpleTransitionListener : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition) {}
    override fun onTransitionEnd(transition: Transition) {}
    override fun onTransitionCancel(transition: Transition) {}
    override fun onTransitionPause(transition: Transition) {}
    override fun onTransitionResume(transition: Transition) {}
}
