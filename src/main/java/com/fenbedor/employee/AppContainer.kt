/*
 * Builds the app's long-lived objects once per process: the backend repository (which also
 * answers the update check as `api`), the in-app updater and the session words. The backend's
 * base URL is the one setting they share.
 */
package com.fenbedor.employee

import android.content.Context
import com.fenbedor.employee.data.Repository
import com.fenbedor.employee.ui.GsUpdater
import com.fenbedor.employee.ui.SessionStrings

class AppContainer(context: Context) {
    val baseUrl: String = Repository.baseUrlOf(context)
    val repository = Repository(context.applicationContext, baseUrl)
    val api: Repository get() = repository
    val updater = GsUpdater(context.applicationContext)
    val strings = SessionStrings()
}
