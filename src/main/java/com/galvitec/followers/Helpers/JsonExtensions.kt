package com.galvitec.followers.Helpers

/**
 * Serialises any object with the app's shared Jackson mapper.
 */
fun Any.toJsonString(): String = JsonUtils.toJsonString(this)
