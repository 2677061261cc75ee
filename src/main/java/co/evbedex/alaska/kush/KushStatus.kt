/*
 * Three states, each with a string code only module code may reassign.
 */
package co.evbedex.alaska.kush

enum class KushStatus(status: String) {
    NOT_READY("KUSH_NOT_READY"),
    READY("KUSH_READY"),
    FAIL("KUSH_FAIL");

    var status: String = status
        internal set
}
