package com.pritador.instasaver.models

import java.io.Serializable

/**
 * An account of the photo service, as the service sends it.
 */
class UserAccount : Serializable {
    var id: Int? = null
    var pk: Int? = null
    var username: String? = null
    var fullName: String? = null
    var profilePicUrl: String? = null
}
