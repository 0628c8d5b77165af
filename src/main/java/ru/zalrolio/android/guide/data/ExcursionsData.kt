package ru.zalrolio.android.guide.data

import androidx.lifecycle.MutableLiveData

import ru.zalrolio.android.network.data.excursion.Excursion

/**
 * Container of excursions data
 */
class ExcursionsData : MutableLiveData<List<Excursion>>()
