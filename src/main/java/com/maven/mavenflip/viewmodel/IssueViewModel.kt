/*
 * Wraps network lookups for issues, page text, video library listings and subscriber-club card
 * data as LiveData that screens can observe. Every method except getIssues creates a new
 * MutableLiveData and starts an asynchronous call through the service from
 * MavenFlipApp.getService(1, application). It returns that LiveData at once, before any value
 * exists. The callbacks later post either the decoded result or null, so observers must treat null
 * as covering both missing data and failures. XML bodies go through IssuesXmlParser, while the
 * video and card calls receive bodies that are already typed.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.model.neoflip.CardClub
import com.maven.mavenflip.model.neoflip.CardClubUserData
import com.maven.mavenflip.parser.IssuesXmlParser
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class IssueViewModel(application: Application) : AndroidViewModel(application){

    /**
     * Reads the whole response body as one string through charStream, and use closes the reader
     * afterwards. A missing body or a transport failure posts null; postValue lets the callback
     * set the value from any thread.
     */
    fun getPageText(url:String): LiveData<String> {

        val data = MutableLiveData<String>()

        MavenFlipApp.getService(1,getApplication()).getGeneric(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(response: retrofit.Response<ResponseBody>?, retrofit: Retrofit?) {
                if(response?.body() != null){
                    data.postValue(response?.body()?.charStream()?.use { it.readText() })
                } else {
                    data.postValue(null)
                }
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }

    /**
     * Fetches an arbitrary URL and parses it as an issue list. An empty parse result is turned
     * into null, so observers cannot tell "no issues" apart from a failed request.
     */
    fun getIssuesByUrl(url:String): LiveData<List<Issue>> {

        val data = MutableLiveData<List<Issue>>()


        MavenFlipApp.getService(1,getApplication()).getGeneric(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(response: retrofit.Response<ResponseBody>?, retrofit: Retrofit?) {
                if(response?.body() != null){
                    val issues  = IssuesXmlParser().parseXml(response?.body()?.byteStream())
                    if(issues.size > 0){
                        data.postValue(issues)
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }

    /**
     * Synchronous, unlike the other methods: it returns whatever allIssue currently holds in the
     * app's read-only data source. The cast requires the Application to be a MavenFlipApp.
     */
    fun getIssues(): List<Issue>{
        return (getApplication<Application>() as MavenFlipApp).datasourcereadonly.allIssue
    }

    /**
     * Asks the publish web service for a single edition and posts only the first parsed issue.
     * Example: ed "42" gives the URL base + "?cd=" + the cd resource + "&ed=42". Values are
     * concatenated without URL encoding.
     */
    fun getIssue(ed:String): LiveData<Issue> {

        val data = MutableLiveData<Issue>()
        val cd  =  getApplication<Application>().getResources().getString(R.string.cd)

        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish)+"?cd="+cd+"&ed="+ed
        MavenFlipApp.getService(1,getApplication()).getGeneric(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(response: retrofit.Response<ResponseBody>?, retrofit: Retrofit?) {
                if(response?.body() != null){
                    val issues  = IssuesXmlParser().parseXml(response?.body()?.byteStream())
                    if(issues.size > 0){
                        data.postValue(issues[0])
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }

    /**
     * Uses the same query as getIssue but filters by year through the ano parameter. It posts the
     * full parsed list, or null when the list is empty or the request fails.
     */
    fun getIssueYear(ano:String): LiveData<List<Issue>> {

        val data = MutableLiveData<List<Issue>>()
        val cd  =  getApplication<Application>().getResources().getString(R.string.cd)

        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish)+"?cd="+cd+"&ano="+ ano
        MavenFlipApp.getService(1,getApplication()).getGeneric(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(response: retrofit.Response<ResponseBody>?, retrofit: Retrofit?) {
                if(response?.body() != null){
                    val issues  = IssuesXmlParser().parseXml(response?.body()?.byteStream())
                    if(issues.size > 0){
                        data.postValue(issues)
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }


    /**
     * Differs from getIssue in two ways: the caller supplies cd, and the URL may carry the user's
     * name. The result is still reduced to the first parsed issue.
     */
    fun getPages(cd:String,ed:String): LiveData<Issue> {
        val data = MutableLiveData<Issue>()
        var url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish)+"?cd="+cd+"&ed="+ed
        // The flag resource must equal exactly "true"; the comparison is case-sensitive. The
        // username is appended only when the stored USER config is not empty, so an unset user
        // leaves the URL unchanged.
        if("true" == getApplication<Application>().resources.getString(R.string.send_username_to_service)){
            val username: String = (getApplication<Application>() as MavenFlipApp).datasourcereadonly.getConfig("USER")
            if("" != username){
                url+="&username="+username
            }

        }
        MavenFlipApp.getService(1,getApplication()).getGeneric(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                if(response?.body() != null){
                    val issues  = IssuesXmlParser().parseXml(response?.body()?.byteStream())
                    if(issues.size > 0){
                        data.postValue(issues[0])
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }

    /**
     * Requests one page of video library entries. The page number is sent as text and a null
     * category becomes "0". The newLayoutIssueEP resource and the literal "S" are passed as well.
     * The body is posted as it is, so a response without a parsed body yields null.
     */
    fun getVideoteca(page: Int,idCategory: Int?,uri: String):  LiveData<List<Videoteca>> {
        val appContext = getApplication<Application>()
        val data = MutableLiveData<List<Videoteca>>()
        MavenFlipApp.getService(1,appContext).getVideoteca(uri,appContext.getResources().getString(R.string.newLayoutIssueEP),"S",page.toString(),idCategory?.toString() ?: "0").enqueue(object : Callback<List<Videoteca>> {
            override fun onResponse(response: Response<List<Videoteca>>?, retrofit: Retrofit?) {
                data.postValue(response?.body())
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }

    /**
     * Follows the same pattern as getVideoteca without paging or a category. It posts the typed
     * category list, or null on failure.
     */
    fun getVideotecaCategory(uri: String): LiveData<List<VideotecaCategory>> {
        val appContext = getApplication<Application>()
        val data = MutableLiveData<List<VideotecaCategory>>()
        MavenFlipApp.getService(1,appContext).getVideotecaCategory(uri,appContext.resources.getString(R.string.newLayoutIssueEP),"S").enqueue(object : Callback<List<VideotecaCategory>> {
            override fun onResponse(response: Response<List<VideotecaCategory>>?, retrofit: Retrofit?) {
                data.postValue(response?.body())
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }

    /**
     * Looks up a club card by cpf. The cd and endpoint URL come from resources, and a null title
     * is passed through to the service unchanged.
     */
    fun getCardClub(cpf: String, title:String?): LiveData<CardClub> {
        val appContext = getApplication<Application>()

        val cd         = getApplication<Application>().resources.getString(R.string.cd)

        val url = getApplication<Application>().resources.getString(R.string.neoFlipUrlClubeAssinante)

        val data = MutableLiveData<CardClub>()
        MavenFlipApp.getService(1,appContext).getCardClub(cd,title,cpf,url).enqueue(object: Callback<CardClub>{
            override fun onResponse(response: retrofit.Response<CardClub>?, retrofit: Retrofit?) {
                // A non-null error body marks an unsuccessful HTTP response. Null is posted and
                // the method returns early, so the body is never read in that case.
                if(response?.errorBody() != null){
                    data.postValue(null)
                    return
                }

                data.postValue(response!!.body())
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }

        })
        return data
    }

    /**
     * Mirrors getCardClub but uses the neoFlipUrlCPFDados endpoint and accepts a nullable cpf. The
     * service receives its arguments in the order cd, url, cpf.
     */
    fun getCardClubUserData(cpf: String?): LiveData<CardClubUserData> {
        val appContext = getApplication<Application>()

        val cd         = getApplication<Application>().resources.getString(R.string.cd)

        val url = getApplication<Application>().resources.getString(R.string.neoFlipUrlCPFDados)

        val data = MutableLiveData<CardClubUserData>()

        MavenFlipApp.getService(1,appContext).getCardClubUserData(cd,url,cpf).enqueue(object: Callback<CardClubUserData>{
            override fun onResponse(response: retrofit.Response<CardClubUserData>?, retrofit: Retrofit?) {
                // An error response posts null and stops, in the same way as getCardClub. Any
                // other response posts its decoded body.
                if(response?.errorBody() != null){
                    data.postValue(null)
                    return
                }

                data.postValue(response!!.body())
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }

        })


        return data
    }
}
