/*
 * Declares the GET requests the app makes to the publishing service. Retrofit turns each method
 * into a Call that the caller runs later, and the full address is passed in as the url argument.
 * Results come back as parsed model objects, except for getGeneric and newAuthToken, which return
 * a raw ResponseBody for the caller to read.
 */
package com.maven.mavenflip.webservice;

import com.maven.mavenflip.model.Videoteca;
import com.maven.mavenflip.model.VideotecaCategory;
import com.maven.mavenflip.model.neoflip.CardClub;
import com.maven.mavenflip.model.neoflip.CardClubUserData;
import com.maven.mavenflip.model.neoflip.LibraryBook;
import com.maven.mavenflip.model.neoflip.LibraryCover;
import com.maven.mavenflip.model.neoflip.LibraryEvent;
import com.maven.mavenflip.model.neoflip.LibraryEventEdition;
import com.maven.mavenflip.model.neoflip.LibrarySearch;
import com.squareup.okhttp.ResponseBody;

import java.util.List;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;
import retrofit.http.Url;

/**
 * The publishing web service. Every URL comes whole from a string resource (@Url); Retrofit
 * 2.0.0-beta2 refuses @Url after @Query, so the arguments before the URL travel as headers (their
 * values URL-encoded by MavenFlipApp.getService) and those after it as query parameters. Null
 * values are left out.
 */
public interface MavenFlipService {

    /**
     * Fetches any address and leaves the body unparsed.
     */
    @GET
    Call<ResponseBody> getGeneric(@Url String url);

    /**
     * The four filters are appended as query parameters to the given video-library URL.
     */
    @GET
    Call<List<Videoteca>> getVideoteca(@Url String url, @Query("ep") String ep, @Query("ativo") String active,
                                       @Query("page") String page, @Query("categoria") String idCategory);

    @GET
    Call<List<VideotecaCategory>> getVideotecaCategory(@Url String url, @Query("ep") String ep, @Query("ativo") String active);

    /**
     * Card-club lookup; cd, title and cpf are sent as request headers, not in the URL.
     */
    @GET
    Call<CardClub> getCardClub(@Header("cd") String cd, @Header("title") String title, @Header("cpf") String cpf, @Url String url);

    /**
     * Only cd is a header here; cpf follows the URL and is sent as the cpf query parameter.
     */
    @GET
    Call<CardClubUserData> getCardClubUserData(@Header("cd") String cd, @Url String url, @Query("cpf") String cpf);

    @GET
    Call<LibraryCover> getLibraryCover(@Header("cd") String cd, @Url String url);

    @GET
    Call<LibraryEvent> getLibraryEvent(@Header("cd") String cd, @Url String url);

    /**
     * idEvent is a primitive int, so it is always sent, as its decimal text in the header.
     */
    @GET
    Call<LibraryEventEdition> getLibraryEventEdition(@Header("cd") String cd, @Header("idEvent") int idEvent, @Url String url);

    /**
     * The paging, order, book and date filters go as headers and the four keyword filters as query
     * parameters; page is a primitive int, so it can never be left out.
     */
    @GET
    Call<LibrarySearch> getLibraryFreeSearch(@Header("cd") String cd, @Header("page") int page, @Header("order") String order,
                                             @Header("books") String books, @Header("startDate") String startDate,
                                             @Header("endDate") String endDate, @Url String url,
                                             @Query("keyWord") String keyWord, @Query("exactKeyword") String exactKeyword,
                                             @Query("exactKeywords") String exactKeywords, @Query("removeKeyword") String removeKeyword);

    @GET
    Call<LibraryBook> getBooks(@Header("cd") String cd, @Url String url);

    /**
     * Sends the given token as a header and hands back the raw body.
     */
    @GET
    Call<ResponseBody> newAuthToken(@Header("token") String token, @Url String url);
}
