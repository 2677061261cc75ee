/*
 * Classifies spaces, devices and lines by their type strings and checks a lease's grants, where
 * each grant check also passes for "admin".
 */
package co.evbedex.alaska.utils

import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonSpace

/**
 * Case-insensitive, unlike the other type checks.
 */
val NoonSpace.isOpenPlan: Boolean
    get() = type.equals("openPlan", true)

val NoonDevice.isRoomDirector: Boolean
    get() = type == "sativa"

val NoonLine?.isLifxLine: Boolean
    get() = this?.bulbType ==  "lifx"

val NoonLine?.isHueLine: Boolean
    get() = this?.bulbType == "hue"

/**
 * Counts entries whose fixture type is none of the three non-light types, the exact complement of
 * numberOfFans; a null line or list gives 0.
 */
val NoonLine?.numberOfLights: Int
    get() = this?.lights.orEmpty().count { it.fixtureType != "ceilingFan" && it.fixtureType != "exhaustFan" && it.fixtureType != "otherNonLight" }

val NoonLine?.numberOfFans: Int
    get() = this?.lights.orEmpty().count { it.fixtureType == "ceilingFan" || it.fixtureType == "exhaustFan" || it.fixtureType == "otherNonLight" }

/**
 * A null lease or grants that are not a List give false; e.g. grants ["lightControl"] fail here
 * but pass hasLightControl.
 */
fun NoonLease?.hasUserManagementGrant(): Boolean =
    (this?.grants as? List<*>).orEmpty().any { p -> (p == "admin" || p == "userManagement") }

fun NoonLease?.hasUserManagement(): Boolean =
    (this?.grants as? List<*>).orEmpty().any { p -> (p == "admin" || p == "userManagement") }

fun NoonLease?.hasStructureManagerment(): Boolean =
    (this?.grants as? List<*>).orEmpty().any { p -> (p == "admin" || p == "structureManagement") }

fun NoonLease?.hasDeviceConfig(): Boolean =
    (this?.grants as? List<*>).orEmpty().any { p -> (p == "admin" || p == "deviceConfig") }

fun NoonLease?.hasLightConfig(): Boolean =
    (this?.grants as? List<*>).orEmpty().any { p -> (p == "admin" || p == "lightConfig") }

fun NoonLease?.hasLightControl(): Boolean =
    (this?.grants as? List<*>).orEmpty().any { p -> (p == "admin" || p == "lightControl") }
