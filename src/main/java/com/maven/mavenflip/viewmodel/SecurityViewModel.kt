/*
 * Checks credentials against remote endpoints and reports the answer as LiveData<Boolean>. Each
 * method enqueues an asynchronous Retrofit call that returns a raw body, reads it as text and
 * posts true only when it matches "true"; a missing body or a failure posts false. Each call
 * returns a new LiveData.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit
import java.net.URLEncoder

class SecurityViewModel (application: Application) : AndroidViewModel(application) {

    fun login(user: String, password: String): LiveData<Boolean> {
        var result: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
        // Credentials are encoded so characters like '&' or '+' don't alter the query
        val url: String? = getApplication<Application>().getString(R.string.loginWebservice)+
                "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
        MavenFlipApp.getService(1,getApplication())
            .getGeneric(url)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(response: retrofit.Response<ResponseBody>?,retrofit: Retrofit) {
                    val res = response?.body()
                    if (res != null)
                        // string() reads the whole body; lowercasing means "TRUE" or "True" also
                        // count, but any other text, including surrounding whitespace such as
                        // "true\n", gives false.
                        result.postValue(res.string().lowercase() == "true")
                    else
                        result.postValue(false)
                }
                // A network failure is reported as false, the same value as rejected credentials.
                override fun onFailure(t: Throwable?) =
                    result.postValue(false)
            })

        return result
    }

    fun authLogin(token: String) : LiveData<Boolean?> {
        var result: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>()
        MavenFlipApp.getService(1,getApplication())
            .newAuthToken(token, getApplication<Application>().resources.getString(R.string.authToken))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit) {
                    val res : ResponseBody? = response?.body()

                    if(res != null)
                        // This comparison is exact and case-sensitive, unlike login, so "True"
                        // here yields false.
                        result.postValue((res.charStream().readText() == "true"))
                    else
                        result.postValue(false)
                }
                override fun onFailure(t: Throwable?) {
                    result.postValue(false)
                }
            })
        return result
    }

}
