/*
 * Reacts to NoonChange events during extension pairing and handles two kinds of field. A children
 * list marks the line as multiway when it holds two or more entries. It also records each child
 * guid, notifies the helper's callback and queries the space so the new devices and their line can
 * be renamed through the helper. A mode value that reports a bonding failure is sent to the
 * callback as telemetry. State is shared through DirectorBLEHelper and the SetupModel singleton.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.NoonFieldConstants
import com.google.gson.internal.LinkedTreeMap
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ElvisPairingObserver internal constructor(private val helper: DirectorBLEHelper) : Observer<NoonChange> {

    override fun onSubscribe(d: Disposable) {
        // The subscription is kept in the helper's mElvisListener.
        helper.mElvisListener = d
    }

    override fun onNext(elvisPairingChange: NoonChange) {
        Logger.d(DirectorBLEHelper.TAG, "Viper Observer Origin guid: " + elvisPairingChange.guid)
        for (field in elvisPairingChange.fields) {
            Logger.d(DirectorBLEHelper.TAG, "Viper Observer     field: " + field.name + "  value = " + field.value)

            // Field names are lowercased before matching, so only lowercase constants can match,
            // and fields with other names are ignored.
            when (field.name.toLowerCase()) {
                NoonFieldConstants.CHILDREN -> {
					val tempChildrenValue = field.value
					var lineName: String? = null
					if (tempChildrenValue is ArrayList<*>) {
						// With two or more children, the line gets the next multiway display name
						// and the pending mNoExtensionFoundRunnable is cancelled. With fewer,
						// lineName stays null, so nothing is renamed later.
						if (tempChildrenValue.size >= 2) {
							SetupModel.getInstance().setIsMultiwayLine(true)
							lineName = ModelUtils.getNextMultiwayDisplayName(helper.context, helper.mSpace?.guid)
							helper.mHandler.removeCallbacks(helper.mNoExtensionFoundRunnable)
						} else {
							SetupModel.getInstance().setIsMultiwayLine(false)
						}

						// Every query callback below shares this counter and pre-increments it. If
						// it starts at 3, the first renamed device becomes "Extension 4" and the
						// next becomes "Extension 5", in reply order.
						var extensionCounter = ModelUtils.getNextExtensionCount(helper.mSpace?.devices)

						for (e in tempChildrenValue) {
							if (e is LinkedTreeMap<*, *>) {
								// Gson reads untyped JSON objects as LinkedTreeMap, so each child
								// is treated as a string-keyed map, and entries without a
								// non-empty guid are skipped.
								val child = e as Map<String, Any>
								val guid = child["guid"] as String?
								if (guid == null || guid.isEmpty()) {
									continue
								}

								// Disable the listener
								helper.mHandler.post { helper.enableElvisListener(false) }

								// Store the temporary device
								SetupModel.getInstance().getDevicesInMultiway().add(guid)

								// Tell callback that we have a new device
								val callback = helper.callback
								callback?.onExtensionFound(guid)

								// Update new extension name
								val finalLineName = lineName
								val finalGuid = guid

								KushHelper.instance.querySpace(helper.mSpace?.guid,
										object : Callback<NoonStructure> {
											override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
												val structure = response.body()
												val spaces = structure?.spaces
												val space = if (structure != null && spaces != null && spaces.isNotEmpty()) spaces[0] else null
												if (space != null) {
													// The first space in the reply replaces the local
													// copy, and the `!!` throws if there is no current
													// structure at that moment.
													NoonModelService.getInstance().alterSpace(NoonModelService.getInstance().getCurrentStructure()?.guid!!, space)
												}

												Logger.e(DirectorBLEHelper.TAG, "Number of lines in space " + (if (space != null && space.lines != null) space.lines!!.size else null))

												var lineGuid: String? = null
												val devices = space?.devices

												// Update the display name of the new device
												if (devices != null) {
													for (device in devices) {
														if (device.guid != null && device.guid == finalGuid) {
															lineGuid = device.line?.guid
															SetupModel.getInstance().setCurrentLine(lineGuid)
															// This holds for any display name other than
															// "Director". The counter advances even when the
															// rename below is skipped.
															if (device.displayName == "" || device.displayName == "null" || device.displayName != "Director") {
																val extensionName = "Extension " + ++extensionCounter
																val devLine = NoonLine()
																devLine.guid = lineGuid
																val devGuid = device.guid
																if (lineGuid != null && finalLineName != null && devGuid != null) {
																	helper.updateDeviceDisplayName(extensionName, devGuid, devLine)
																}
															}
														}
													}
												}

												// Now update the line name
												if (lineGuid != null && finalLineName != null) {
													// The line is renamed after its devices, using the
													// line guid of the last matching device.
													helper.updateLineDisplayName(finalLineName, lineGuid)
												}
											}

											override fun onFailure(call: Call<NoonStructure>, t: Throwable) {

											}
										})
							}
						}
					}
                }
                NoonFieldConstants.MODE -> {
					val value: String = field.value as String
					// Both general failures are reported under the single label "bondingFailed",
					// matched case-insensitively, while the five counted failures below must match
					// exactly and report their own value.
					if (value.equals("bondingFailed", ignoreCase = true) || value.equals("bondingNotFound", ignoreCase = true)) {
						helper.callback?.sendFailedElvisPairingSetupEventTelemetryData("bondingFailed")
					}
                    when (value) {
                        "bondingFailedTooMany5", "bondingFailedTooMany6", "bondingFailedTooMany7", "bondingFailedTooMany8", "bondingFailedOver11" -> helper.callback?.sendFailedElvisPairingSetupEventTelemetryData(value)
                    }

                }
            }
        }
    }

    override fun onError(e: Throwable) {
        Logger.e(DirectorBLEHelper.TAG, "onError: $e")
    }

    override fun onComplete() {

    }
}
