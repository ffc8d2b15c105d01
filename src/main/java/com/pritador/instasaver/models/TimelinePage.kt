package com.pritador.instasaver.models

/**
 * One page of an account's posts; endCursor asks for the next.
 */
class TimelinePage {
    var posts: ArrayList<Post>? = null
    var endCursor: String? = null
    var hasNextPage: Boolean? = null
}
