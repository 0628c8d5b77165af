/*
 * Groups one instance of each preference store; the stores keep no values in fields and read
 * SharedPreferences on every call.
 */
package ru.zalrolio.android.guide.util.prefs

class PreferencesHolder {
    val excursionsWrapperPreferences = ExcursionsWrapperPreferences()
    val scenesGroupsPreferences = ScenesGroupsPreferences()
    val scenesWrapperPreferences = ScenesWrapperPreferences()
    val mediaArchiveWrapperPreferences = MediaArchiveWrapperPreferences()
    val downloadedZipPreferences = DownloadedZipPreferences()
}
