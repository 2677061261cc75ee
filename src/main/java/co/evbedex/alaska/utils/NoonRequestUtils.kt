/*
 * Builds a NoonAlterSpaceRequest from a NoonSpace, copying name, type and icon and reducing lines
 * and scenes to lists of their guids; a null space leaves these request fields null.
 */
package co.evbedex.alaska.utils

import co.evbedex.alaska.model.NoonAlterSpaceRequest
import co.evbedex.alaska.model.NoonSpace

class NoonRequestUtils {

    companion object REQUESTS {
        fun getAlterSpaceRequest(space: NoonSpace?): NoonAlterSpaceRequest {
            val request = NoonAlterSpaceRequest()
            request.name = space?.name
            request.type = space?.type
            request.icon = space?.icon
            request.lines = space?.lines?.map { line -> line.guid }
            request.scene_order = space?.scenes?.map { scene -> scene.guid }
            return request
        }
    }
}
