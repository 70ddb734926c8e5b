package com.maven.mavenflip;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.maven.mavenflip.db.Config;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.events.EventUpdatedCompleted;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.webservice.MavenFlipService;
import com.squareup.okhttp.ResponseBody;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.List;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.http.Header;

/**
 * The application: the local database, the web service, the settings and the download
 * controller. At start it syncs the publications and their editions from the web service into
 * the database off the main thread; loadingIssues is true until then, and EventUpdatedCompleted is
 * posted sticky when it ends (with or without the network).
 */
public class MavenFlipApp extends Application {

    // Every URL is passed whole (@Url), so the base URL is never used.
    private static final String BASE_URL = "http://127.0.0.1/";

    private static MavenFlipService service;

    private Repository datasource;
    private Config config;
    private PdfController downloaderController;

    public volatile boolean loadingIssues = true;

    /** The edition open in the reader, for the search screen. */
    public Issue actualIssue;

    /**
     * The web service (type 1, the only one: the publishing web service). Its header values travel
     * URL-encoded (UTF-8), as the HTTP client takes only ASCII in a header.
     */
    public static MavenFlipService getService(int type, Context context) {
        if (service == null) {
            MavenFlipService calls = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(MavenFlipService.class);
            service = (MavenFlipService) Proxy.newProxyInstance(MavenFlipService.class.getClassLoader(),
                    new Class<?>[]{MavenFlipService.class}, (proxy, method, args) -> {
                        for (int i = 0; args != null && i < args.length; i++)
                            if (args[i] instanceof String && method.getParameterAnnotations()[i][0] instanceof Header)
                                args[i] = URLEncoder.encode((String) args[i], "UTF-8");
                        return method.invoke(calls, args);
                    });
        }
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        datasource = new Repository(this);
        service = null;
        getService(1, this);
        config = new Config(datasource);
        downloaderController = new PdfController(this);
        PDFBoxResourceLoader.init(getApplicationContext());
        FacebookSdk.sdkInitialize(this);

        loadingIssues = true;
        Thread sync = new Thread(this::syncIssues, "MavenFlipSync");
        sync.setDaemon(true);
        sync.start();
    }

    private void syncIssues() {
        try {
            IssuesXmlParser parser = new IssuesXmlParser();
            List<Publish> publications;
            try (ResponseBody body = getService(1, this).getGeneric(getString(R.string.urlWebservicePublications)).execute().body()) {
                publications = parser.parsePublications(body == null ? null : body.byteStream());
            }
            for (Publish publish : publications) {
                datasource.savePublish(publish);
                String url = getString(R.string.urlWebservicePublish) + "?cd=" + URLEncoder.encode(publish.cd, "UTF-8");
                try (ResponseBody body = getService(1, this).getGeneric(url).execute().body()) {
                    for (Issue issue : parser.parseXml(body == null ? null : body.byteStream())) {
                        issue.idPublish = publish.dbId;
                        issue.cd = publish.cd;
                        datasource.saveIssue(issue);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MavenFlipApp", "sync", e);
        }
        loadingIssues = false;
        EventBus.getDefault().postSticky(new EventUpdatedCompleted());
    }

    public Repository getDatasourcereadonly() {
        return datasource;
    }

    public Repository getDatasourceWrite() {
        return datasource;
    }

    public Config getConfig() {
        return config;
    }

    public PdfController getDownloaderController() {
        return downloaderController;
    }

    /** Read each time: the subscriber is logged in while config LOGIN is "TRUE". */
    public boolean isLogin() {
        return "TRUE".equals(datasource.getConfig("LOGIN"));
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Removes a downloaded edition's files and download state at once. */
    public void deleteIssue(int issueDbId) {
        downloaderController.deleteIssue(issueDbId);
    }
}
