/*
 * The build constants an Android Gradle build would generate; the Maven build has no such step,
 * so the version name stated in AndroidManifest.xml is kept here.
 */
package com.fenbedor.employee

object BuildConfig {
    const val VERSION_NAME = "2.28.29"
}
