package com.pritador.instasaver.actions

/** What the user does with a saved download. */
enum class ActionType { DELETE, SHARE, REPOST }
