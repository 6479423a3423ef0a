/*
 * Stand-in for Google Play services' Task, the result the fused location stand-in hands back
 * (the real play-services-tasks needs Play services' basement library at run time): an already
 * finished result whose success listener runs at once.
 */
package com.google.android.gms.tasks

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { listener(result) }

    /** Never called back: the stand-in's calls throw their failures instead of returning a task. */
    fun addOnFailureListener(listener: (Exception) -> Unit) = this
}
