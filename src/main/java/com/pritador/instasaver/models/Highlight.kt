package com.pritador.instasaver.models

import java.io.Serializable

/**
 * A highlight reel of an account.
 */
class Highlight : Serializable {
    var id: String? = null
    var title: String? = null
    var coverUrl: String? = null
}
