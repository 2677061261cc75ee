/*
 * Holds feature flag keys as string constants; GOOGLE_ASSISTANT is the only one.
 */
package co.evbedex.alaska.kush

object FeatureFlag {

    const val GOOGLE_ASSISTANT: String = "googleassistant"
}
