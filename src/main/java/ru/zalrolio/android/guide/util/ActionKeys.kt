/*
 * Defines the action string used to mark unzip requests.
 */
package ru.zalrolio.android.guide.util

const val ACTION_UNZIP = "ru.valaam.android.guide.ACTION_UNZIP"
