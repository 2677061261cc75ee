/*
 * Wraps a uuid in quotes after a #uuid tag: abc gives #uuid "abc".
 */
package co.evbedex.alaska.kush

internal object NewSpaceOrderFormatter : (String) -> String {

    override fun invoke(uuid: String): String {
        return "#uuid \"$uuid\""
    }

}
