package co.evbedex.alaska.utils

/**
 * The tag comes from the receiver's runtime class, so subclasses log under their own tag.
 */
fun Any.logd(msg: String) {
    Logger.d(Tag.make(this.javaClass), msg)
}

fun Any.loge(msg: String) {
    Logger.e(Tag.make(this.javaClass), msg)
}

fun Any.logi(msg: String) {
    Logger.i(Tag.make(this.javaClass), msg)
}

/** The two-argument form callers also use; same tag rule. */
@JvmName("logdOf")
fun logd(any: Any, msg: String) = any.logd(msg)

@JvmName("logeOf")
fun loge(any: Any, msg: String) = any.loge(msg)
