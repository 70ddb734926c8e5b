/*
 * Fetches library data (the cover's edition list, events, an event's editions, free-text search
 * results and books) from the service returned by MavenFlipApp.getService and exposes each result
 * as LiveData. Every method follows the same path: read an endpoint URL from string resources,
 * enqueue an asynchronous Retrofit call, and return a new MutableLiveData that the callback fills
 * once. No state is shared between calls, so each call starts its own request and returns its own
 * LiveData. The list methods post an empty list on failure, while search and books post null.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.LibraryBook
import com.maven.mavenflip.model.neoflip.LibraryBookItem
import com.maven.mavenflip.model.neoflip.LibraryCover
import com.maven.mavenflip.model.neoflip.LibraryEvent
import com.maven.mavenflip.model.neoflip.LibraryEventEdition
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflip.LibraryEventItem
import com.maven.mavenflip.model.neoflip.LibrarySearch
import com.maven.mavenflip.util.DateUtil
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit
import java.util.Date

class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    fun getLibraryCover(cd: String): LiveData<List<LibraryEventEditionItem>> {
        // A new LiveData is built on every call, so its value is null until the callback runs;
        // calling again starts a second request rather than reusing this one.
        var libraryEventEdition: MutableLiveData<List<LibraryEventEditionItem>> = MutableLiveData<List<LibraryEventEditionItem>>()

        MavenFlipApp.getService(1,getApplication())
            .getLibraryCover(cd, getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoCapa))
            .enqueue(object : Callback<LibraryCover> {
                // postValue hands the value to the main thread whichever thread runs the callback;
                // a missing body or list becomes an empty list, so observers of this method never
                // receive null.
                override fun onResponse(response: Response<LibraryCover>?,retrofit: Retrofit) =
                    libraryEventEdition.postValue(response?.body()?.listEventEditionItem ?: ArrayList())
                override fun onFailure(t: Throwable?) {
                    // A failed request also posts an empty list, so observers cannot tell an error
                    // from a cover with no editions.
                    libraryEventEdition.postValue(ArrayList())
                }
            })

        return libraryEventEdition
    }

    fun getLibraryEvent(cd: String): LiveData<List<LibraryEventItem>> {
        var libraryEventItem: MutableLiveData<List<LibraryEventItem>> = MutableLiveData<List<LibraryEventItem>>()

        // Same pattern as the cover request, but it reads the event list from the body and uses
        // the events URL resource.
        MavenFlipApp.getService(1,getApplication())
            .getLibraryEvent(cd, getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoEventos))
            .enqueue(object : Callback<LibraryEvent> {
                override fun onResponse(response: Response<LibraryEvent>?,retrofit : Retrofit) =
                    libraryEventItem.postValue(response?.body()?.listEvent ?: ArrayList())
                override fun onFailure(t: Throwable?) {
                    libraryEventItem.postValue(ArrayList())
                }
        })

        return libraryEventItem
    }

    fun getLibraryEventEdition(cd: String, idEvent: Int): LiveData<List<LibraryEventEditionItem>> {
        var libraryEventEdition: MutableLiveData<List<LibraryEventEditionItem>> = MutableLiveData<List<LibraryEventEditionItem>>()

        MavenFlipApp.getService(1,getApplication())
            .getLibraryEventEdition(cd, idEvent, getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoEventosEdicoes))
            .enqueue(object : Callback<LibraryEventEdition> {
                override fun onResponse(response: Response<LibraryEventEdition>?,retrofit: Retrofit) =
                    libraryEventEdition.postValue(response?.body()?.listIssue ?: ArrayList())
                override fun onFailure(t: Throwable?) {
                    libraryEventEdition.postValue(ArrayList())
                }
            })
        return libraryEventEdition
    }

    fun getLibraryFreeSearch(cd: String, keyWord: String,exactKeyword: String,exactKeywords : String,removeKeyword :String, order: String, books: String?,
                             startDate: Date?, endDate: Date?, page: Int): LiveData<LibrarySearch?> {
        var librarySearch: MutableLiveData<LibrarySearch?> = MutableLiveData<LibrarySearch?>()
        val url = getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoPesquisa)
        // The endpoint takes date and time, so the start date is padded to the first minute of the
        // day and the end date to the last, and the range covers both whole days; a null date
        // stays null and is passed through as is.
        val startFormattedDate = startDate?.let { DateUtil.formatServiceDefault(it) + " 00:00" }
        val endFormattedDate = endDate?.let { DateUtil.formatServiceDefault(it) + " 23:59" }
        MavenFlipApp.getService(1,getApplication())
            .getLibraryFreeSearch(cd, page, order, books, startFormattedDate, endFormattedDate, url, keyWord,exactKeyword,exactKeywords,removeKeyword)
            .enqueue(object : Callback<LibrarySearch> {
                override fun onResponse(response: Response<LibrarySearch>?, retrofit: Retrofit) =
                    librarySearch.postValue(response?.body())
                override fun onFailure(t: Throwable?) {
                    // A failure posts null, the same value as a null body, so observers treat both
                    // as no result.
                    librarySearch.postValue(null)
                }
            })
        return librarySearch
    }

    fun getBooks(cd: String): LiveData<List<LibraryBookItem>?> {
        var libraryBookItem: MutableLiveData<List<LibraryBookItem>?> = MutableLiveData<List<LibraryBookItem>?>()
        MavenFlipApp.getService(1,getApplication())
            .getBooks(cd, getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoCadernos))
            .enqueue(object : Callback<LibraryBook> {
                override fun onResponse(response: Response<LibraryBook>?,retrofit: Retrofit) =
                    libraryBookItem.postValue(response?.body()?.listBookItem)
                override fun onFailure(t: Throwable?) {
                    libraryBookItem.postValue(null)
                }
            })
        return libraryBookItem
    }

}
