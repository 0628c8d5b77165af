/*
 * JSON envelope around the excursions list; the list is nullable, so callers must handle null.
 */
package ru.zalrolio.android.network.data.excursion

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ExcursionsWrapper(@SerializedName("excursions") val excursions: List<Excursion>?): Serializable
