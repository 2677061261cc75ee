/*
 * Private key string for the space guid, visible only in this file.
 */
package co.evbedex.alaska.home.fragments

private const val SPACE_GUID = "SPACE_GUID"
