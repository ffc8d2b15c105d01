package com.pritador.instasaver.models

/**
 * One picture of a highlight reel.
 */
class HighlightItem {
    var id: String? = null
    var username: String? = null
    var profilePicUrl: String? = null
    var thumbnailUrl: String? = null
    var caption: String? = null
    var timestamp: Long? = null
}
