/*
 * Stores the app's data in one SQLite database and turns rows into model objects. Every read goes
 * through a private row mapper (publishes, issues, page, readHotspots) that builds a fresh object
 * per cursor row and turns some null text columns into "". The saves first look the row up by its
 * unique key (cd for publications, ed for editions), then insert or update, so saving the same key
 * again updates the row in place. createIssuePage rewrites an edition's pages, hotspots and
 * sections in one transaction. Download state lives in issue.downloadStatus and page.textContent,
 * and resetDownload clears both.
 */
package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.model.neoflip.Favorite;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: publications, editions (issue), their pages with links and videos, the
 * indexes (sections), favourites and the config key-values (LOGIN, USER, EMAIL, settings).
 * Editions are known by ed, which the web service keeps unique. Lists of editions come newest first.
 */
public class Repository extends SQLiteOpenHelper {

    private static final String NAME = "mavenflip.db";

    /**
     * Opening is lazy: SQLiteOpenHelper creates or opens the file on the first getReadableDatabase
     * or getWritableDatabase call, and runs onCreate only when the file does not exist yet.
     */
    public Repository(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so each key has at most one row, which setConfig's replace
        // overwrites.
        db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
        // cd UNIQUE backs savePublish, which finds the existing row by cd before it decides to
        // insert.
        db.execSQL("CREATE TABLE publish (dbId INTEGER PRIMARY KEY AUTOINCREMENT, cd TEXT UNIQUE, titulo TEXT, sobre TEXT)");
        // An insert with an ed that is already stored would fail, so saveIssue looks the row up by
        // ed first; favority and downloadStatus start at 0 because saveIssue never writes them.
        db.execSQL("CREATE TABLE issue (dbId INTEGER PRIMARY KEY AUTOINCREMENT, idPublish INTEGER, cd TEXT, ed TEXT UNIQUE,"
                + " titulo TEXT, capaedicao TEXT, data INTEGER, numero TEXT, acesso TEXT, linkshare TEXT,"
                + " favority INTEGER DEFAULT 0, downloadStatus INTEGER DEFAULT 0)");
        // number is the page's 0-based place in the edition and issueId is the issue's dbId, while
        // pageId is the server's id; textContent stays '' until a download stores the page's text.
        db.execSQL("CREATE TABLE page (dbId INTEGER PRIMARY KEY AUTOINCREMENT, issueId INTEGER, number INTEGER, pageId INTEGER,"
                + " ed TEXT, cd TEXT, pdf TEXT, thumb TEXT, textURL TEXT, textContent TEXT DEFAULT '', width INTEGER,"
                + " height INTEGER, favority INTEGER DEFAULT 0)");
        // Links and videos hang off page.dbId, and only createIssuePage deletes them, before it
        // deletes their pages.
        db.execSQL("CREATE TABLE link (dbId INTEGER PRIMARY KEY AUTOINCREMENT, pageDbId INTEGER, x INTEGER, y INTEGER,"
                + " width INTEGER, height INTEGER, href TEXT)");
        db.execSQL("CREATE TABLE video (dbId INTEGER PRIMARY KEY AUTOINCREMENT, pageDbId INTEGER, x INTEGER, y INTEGER,"
                + " width INTEGER, height INTEGER, href TEXT, icon TEXT, video_id TEXT, online INTEGER)");
        // numberPage is 1-based, unlike page.number, and holds 0 when the section's page was not
        // found.
        db.execSQL("CREATE TABLE idx (dbId INTEGER PRIMARY KEY AUTOINCREMENT, issueId INTEGER, pageId INTEGER,"
                + " title TEXT, numberPage INTEGER)");
        // The composite key lets a page be a favourite only once; page -1 marks the whole edition.
        db.execSQL("CREATE TABLE favorite (cd TEXT, ed TEXT, page INTEGER, imageUrl TEXT, date INTEGER, title TEXT,"
                + " PRIMARY KEY (cd, ed, page))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Config

    /** The stored value, or "" when the key was never set. */
    public String getConfig(String key) {
        // An empty cursor (key never set) and a NULL value both give "".
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM config WHERE key = ?", new String[]{key})) {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        }
    }

    public void setConfig(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // CONFLICT_REPLACE removes any row with the same key and inserts the new one, so the same
        // call both creates and overwrites a setting.
        getWritableDatabase().insertWithOnConflict("config", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Publications

    public List<Publish> getAllPublish() {
        // Ordering by dbId keeps the order of first insertion, because updates in savePublish keep
        // the old dbId.
        return publishes("SELECT dbId, cd, titulo, sobre FROM publish ORDER BY dbId", new String[0]);
    }

    /** Null when no publication has this dbId. */
    public Publish getPublish(int dbId) {
        List<Publish> list = publishes("SELECT dbId, cd, titulo, sobre FROM publish WHERE dbId = ?", new String[]{String.valueOf(dbId)});
        return list.isEmpty() ? null : list.get(0);
    }

    public Publish getPublishByCd(String cd) {
        // Since cd is UNIQUE, the list holds at most one publication.
        List<Publish> list = publishes("SELECT dbId, cd, titulo, sobre FROM publish WHERE cd = ?", new String[]{cd});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Inserts or updates the publication by cd and returns its dbId. */
    public int savePublish(Publish publish) {
        ContentValues v = new ContentValues();
        v.put("cd", publish.cd);
        v.put("titulo", publish.titulo);
        v.put("sobre", publish.sobre);
        // Updating in place keeps the old dbId, so editions already pointing at it through
        // idPublish stay linked.
        Publish old = getPublishByCd(publish.cd);
        if (old == null) {
            // insert returns the new row id, which AUTOINCREMENT makes the dbId, or -1 when the
            // insert fails.
            publish.dbId = (int) getWritableDatabase().insert("publish", null, v);
        } else {
            getWritableDatabase().update("publish", v, "dbId = ?", new String[]{String.valueOf(old.dbId)});
            publish.dbId = old.dbId;
        }
        return publish.dbId;
    }

    private List<Publish> publishes(String sql, String[] args) {
        List<Publish> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Publish p = new Publish();
                p.dbId = c.getInt(0);
                p.cd = c.getString(1);
                p.titulo = c.getString(2);
                p.sobre = c.getString(3);
                list.add(p);
            }
        }
        return list;
    }

    // Editions

    private static final String ISSUE_COLUMNS = "SELECT dbId, idPublish, cd, ed, titulo, capaedicao, data, numero, acesso,"
            + " linkshare, favority, downloadStatus FROM issue ";
    /**
     * Newest by data first, with ties broken by the row inserted later; two editions with equal
     * data and dbIds 5 and 7 list as 7, then 5.
     */
    private static final String NEWEST_FIRST = " ORDER BY data DESC, dbId DESC";

    public List<Issue> getAllIssue() {
        return issues(ISSUE_COLUMNS + NEWEST_FIRST, new String[0]);
    }

    public List<Issue> getAllIssue(String cd) {
        return issues(ISSUE_COLUMNS + "WHERE cd = ?" + NEWEST_FIRST, new String[]{cd});
    }

    /** Editions whose offline download is complete. */
    public List<Issue> getAllIssueDownloads() {
        // 100 is the percent PdfController writes only after the last page is stored.
        return issues(ISSUE_COLUMNS + "WHERE downloadStatus = 100" + NEWEST_FIRST, new String[0]);
    }

    public Issue getIssue(int dbId) {
        List<Issue> list = issues(ISSUE_COLUMNS + "WHERE dbId = ?", new String[]{String.valueOf(dbId)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Null when the edition is not stored. */
    public Issue getIssueByEd(String ed) {
        // Binding a null selection argument would throw, so a missing ed gives null here instead.
        if (ed == null) return null;
        List<Issue> list = issues(ISSUE_COLUMNS + "WHERE ed = ?", new String[]{ed});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Inserts the edition or updates its published fields by ed; a stored row keeps its
     * downloadStatus and favority. Sets and returns issue.dbId.
     */
    public int saveIssue(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("idPublish", issue.idPublish);
        v.put("cd", issue.cd);
        v.put("ed", issue.ed);
        v.put("titulo", issue.titulo);
        v.put("capaedicao", issue.capaedicao);
        v.put("data", issue.data);
        v.put("numero", issue.numero);
        v.put("acesso", issue.acesso);
        v.put("linkshare", issue.linkshare);
        // The update writes neither downloadStatus nor favority, so the stored values are copied
        // into the object to match the row.
        Issue old = getIssueByEd(issue.ed);
        if (old == null) {
            // A new row takes the column defaults (0) for favority and downloadStatus; the
            // object's own values for them are not written.
            issue.dbId = (int) getWritableDatabase().insert("issue", null, v);
        } else {
            getWritableDatabase().update("issue", v, "dbId = ?", new String[]{String.valueOf(old.dbId)});
            issue.dbId = old.dbId;
            issue.downloadStatus = old.downloadStatus;
            issue.favority = old.favority;
        }
        return issue.dbId;
    }

    public void setDownloadStatus(int issueDbId, int status) {
        ContentValues v = new ContentValues();
        v.put("downloadStatus", status);
        getWritableDatabase().update("issue", v, "dbId = ?", new String[]{String.valueOf(issueDbId)});
    }

    /** Forgets what a download stored in the database: the status and the pages' text. */
    public void resetDownload(int issueDbId) {
        // Status 0 drops the edition from getAllIssueDownloads. The page, link and video rows
        // stay, so a new download reuses them and does not fetch the pages from the server again.
        setDownloadStatus(issueDbId, 0);
        ContentValues v = new ContentValues();
        v.put("textContent", "");
        getWritableDatabase().update("page", v, "issueId = ?", new String[]{String.valueOf(issueDbId)});
    }

    private List<Issue> issues(String sql, String[] args) {
        List<Issue> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Issue i = new Issue();
                i.dbId = c.getInt(0);
                // idPublish is nullable: a NULL column stays null, which createIssuePage treats as
                // unknown and fills from cd.
                i.idPublish = c.isNull(1) ? null : c.getInt(1);
                i.cd = c.getString(2) == null ? "" : c.getString(2);
                i.ed = c.getString(3);
                i.titulo = c.getString(4);
                i.capaedicao = c.getString(5);
                // data is read as a long, the same value that NEWEST_FIRST sorts on.
                i.data = c.getLong(6);
                i.numero = c.getString(7);
                i.acesso = c.getString(8) == null ? "" : c.getString(8);
                i.linkshare = c.getString(9);
                i.favority = c.getInt(10);
                i.downloadStatus = c.getInt(11);
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Stores the edition (see saveIssue) with its pages, their links and videos, and its indexes,
     * replacing pages and indexes stored before. idPublish comes from the publication of issue.cd
     * (0 when it is unknown), numberPage from the index page's place in pages (1-based).
     * Returns the issue with dbId set.
     */
    public Issue createIssuePage(Issue issue, List<Page> pages, List<Index> indexes) {
        // Nested calls such as saveIssue get the same database object on this thread, so their
        // writes join this transaction.
        SQLiteDatabase db = getWritableDatabase();
        // Any exception before setTransactionSuccessful rolls back every delete and insert below,
        // leaving the pages stored before in place.
        db.beginTransaction();
        try {
            // Only an unset idPublish is looked up; for example, an edition whose cd matches no
            // stored publication gets 0.
            if (issue.idPublish == null) {
                Publish publish = getPublishByCd(issue.cd);
                issue.idPublish = publish == null ? 0 : publish.dbId;
            }
            // saveIssue runs first because the child rows need issue.dbId, and for a stored ed
            // that is the existing row's id.
            saveIssue(issue);
            String[] issueId = {String.valueOf(issue.dbId)};
            // Links and videos are deleted before the pages because the subqueries find them
            // through this edition's page rows.
            db.execSQL("DELETE FROM link WHERE pageDbId IN (SELECT dbId FROM page WHERE issueId = ?)", issueId);
            db.execSQL("DELETE FROM video WHERE pageDbId IN (SELECT dbId FROM page WHERE issueId = ?)", issueId);
            db.delete("page", "issueId = ?", issueId);
            db.delete("idx", "issueId = ?", issueId);
            for (int n = 0; n < pages.size(); n++) {
                Page page = pages.get(n);
                ContentValues v = new ContentValues();
                v.put("issueId", issue.dbId);
                // The list index becomes the 0-based number that getAllPage sorts on and that
                // searchWordInIssue turns into a page number.
                v.put("number", n);
                v.put("pageId", page.pageId);
                v.put("ed", issue.ed);
                v.put("cd", issue.cd);
                v.put("pdf", page.pdf);
                v.put("thumb", page.thumb);
                v.put("textURL", page.textURL);
                v.put("width", page.width);
                v.put("height", page.height);
                v.put("favority", page.favority);
                // The new dbId is written back into the Page so its links and videos can point to
                // it.
                page.dbId = (int) db.insert("page", null, v);
                for (Link link : page.links) {
                    ContentValues l = area(page.dbId, link.x, link.y, link.width, link.height);
                    l.put("href", link.href);
                    db.insert("link", null, l);
                }
                for (Video video : page.videos) {
                    ContentValues l = area(page.dbId, video.x, video.y, video.width, video.height);
                    l.put("href", video.href);
                    l.put("icon", video.icon);
                    l.put("video_id", video.video_id);
                    l.put("online", video.online);
                    video.dbId = (int) db.insert("video", null, l);
                }
            }
            for (Index index : indexes) {
                // The first page with a matching pageId wins: with pageIds [501, 502, 503] and an
                // index on 502, n is 1 and numberPage is 2; an index whose pageId is not found
                // keeps 0.
                index.numberPage = 0;
                for (int n = 0; n < pages.size(); n++) {
                    if (pages.get(n).pageId == index.pageId) {
                        index.numberPage = n + 1;
                        break;
                    }
                }
                ContentValues v = new ContentValues();
                v.put("issueId", issue.dbId);
                v.put("pageId", index.pageId);
                v.put("title", index.title);
                v.put("numberPage", index.numberPage);
                db.insert("idx", null, v);
            }
            // This is reached only when every insert ran without throwing; endTransaction then
            // commits, and otherwise rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return issue;
    }

    /**
     * Holds the placement columns that link and video rows share.
     */
    private static ContentValues area(int pageDbId, int x, int y, int width, int height) {
        ContentValues v = new ContentValues();
        v.put("pageDbId", pageDbId);
        v.put("x", x);
        v.put("y", y);
        v.put("width", width);
        v.put("height", height);
        return v;
    }

    // Pages

    private static final String PAGE_COLUMNS = "SELECT dbId, pageId, ed, cd, pdf, thumb, textURL, width, height, favority, textContent FROM page ";

    /** The edition's pages in reading order with their links and videos; withText also fills textContent. */
    public List<Page> getAllPage(int issueDbId, boolean withText) {
        List<Page> list = new ArrayList<>();
        // Sorting by number returns the pages in the order createIssuePage received them.
        try (Cursor c = getReadableDatabase().rawQuery(PAGE_COLUMNS + "WHERE issueId = ? ORDER BY number",
                new String[]{String.valueOf(issueDbId)})) {
            while (c.moveToNext()) {
                Page p = page(c, withText);
                // Each page costs two more queries, one for its links and one for its videos.
                readHotspots(p);
                list.add(p);
            }
        }
        return list;
    }

    /** The page (by the server's pageId) with its text; an empty Page with "" text when it is not stored. */
    public Page getPageText(int pageId) {
        // The query is not limited to one edition, and pageId has no unique constraint, so when
        // stored pages share a pageId the first row returned is used.
        try (Cursor c = getReadableDatabase().rawQuery(PAGE_COLUMNS + "WHERE pageId = ?", new String[]{String.valueOf(pageId)})) {
            if (c.moveToFirst()) return page(c, true);
        }
        Page page = new Page();
        page.pageId = pageId;
        return page;
    }

    /** Stores the page's favority. */
    public void updatePage(Page page) {
        ContentValues v = new ContentValues();
        v.put("favority", page.favority);
        // Only favority is written; the other fields of the Page are ignored.
        getWritableDatabase().update("page", v, "dbId = ?", new String[]{String.valueOf(page.dbId)});
    }

    public void updatePageText(int pageDbId, String text) {
        ContentValues v = new ContentValues();
        v.put("textContent", text);
        getWritableDatabase().update("page", v, "dbId = ?", new String[]{String.valueOf(pageDbId)});
    }

    private static Page page(Cursor c, boolean withText) {
        Page p = new Page();
        p.dbId = c.getInt(0);
        p.pageId = c.getInt(1);
        p.ed = c.getString(2);
        p.cd = c.getString(3);
        p.pdf = c.getString(4);
        // thumb and textURL become "" instead of null, so PdfController can test them with
        // isNotEmpty.
        p.thumb = c.getString(5) == null ? "" : c.getString(5);
        p.textURL = c.getString(6) == null ? "" : c.getString(6);
        p.width = c.getInt(7);
        p.height = c.getInt(8);
        p.favority = c.getInt(9);
        // Without withText, or when the column is NULL, textContent keeps the Page's default
        // value.
        if (withText && c.getString(10) != null) p.textContent = c.getString(10);
        return p;
    }

    private void readHotspots(Page page) {
        String[] pageDbId = {String.valueOf(page.dbId)};
        // Ordering by dbId gives back the insertion order, which is the order of page.links passed
        // to createIssuePage.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT x, y, width, height, href FROM link WHERE pageDbId = ? ORDER BY dbId", pageDbId)) {
            while (c.moveToNext()) {
                Link l = new Link();
                l.x = c.getInt(0);
                l.y = c.getInt(1);
                l.width = c.getInt(2);
                l.height = c.getInt(3);
                l.href = c.getString(4) == null ? "" : c.getString(4);
                page.links.add(l);
            }
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT x, y, width, height, href, icon, video_id, online, dbId FROM video"
                + " WHERE pageDbId = ? ORDER BY dbId", pageDbId)) {
            while (c.moveToNext()) {
                Video v = new Video();
                v.x = c.getInt(0);
                v.y = c.getInt(1);
                v.width = c.getInt(2);
                v.height = c.getInt(3);
                v.href = c.getString(4) == null ? "" : c.getString(4);
                v.icon = c.getString(5);
                v.video_id = c.getString(6);
                v.online = c.getInt(7);
                // Videos carry their own dbId back; links do not.
                v.dbId = c.getInt(8);
                page.videos.add(v);
            }
        }
    }

    /** The edition's sections in page order. */
    public List<Index> getAllIndex(int issueDbId) {
        List<Index> list = new ArrayList<>();
        // Sections on the same page keep their insertion order, and sections whose page was not
        // found (numberPage 0) come first.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT pageId, title, numberPage FROM idx WHERE issueId = ? ORDER BY numberPage, dbId",
                new String[]{String.valueOf(issueDbId)})) {
            while (c.moveToNext()) {
                Index i = new Index();
                i.pageId = c.getInt(0);
                i.title = c.getString(1) == null ? "" : c.getString(1);
                i.numberPage = c.getInt(2);
                list.add(i);
            }
        }
        return list;
    }

    /** The edition's pages whose stored text contains the word (case-insensitive for ASCII), in page order. */
    public List<TextItemSearch> searchWordInIssue(String word, int issueDbId) {
        List<TextItemSearch> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT dbId, pageId, cd, ed, number, textContent FROM page"
                + " WHERE issueId = ? AND textContent LIKE ? ORDER BY number", new String[]{String.valueOf(issueDbId), "%" + word + "%"})) {
            while (c.moveToNext()) {
                TextItemSearch t = new TextItemSearch();
                t.idPage = c.getInt(0);
                t.pageid = c.getInt(1);
                t.cd = c.getString(2);
                t.ed = c.getString(3);
                // The column is 0-based, so a page stored with number 0 is reported as page 1.
                t.number = c.getInt(4) + 1;
                t.textContent = c.getString(5);
                list.add(t);
            }
        }
        return list;
    }

    // Favourites: page -1 stands for the whole edition

    public boolean isFavorite(String cd, String ed) {
        // -1 is the page value that stands for the whole edition.
        return isFavorite(cd, ed, -1);
    }

    public boolean isFavorite(String cd, String ed, int page) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM favorite WHERE cd = ? AND ed = ? AND page = ?",
                new String[]{cd, ed, String.valueOf(page)})) {
            // True when at least one row matches; the primary key allows only one.
            return c.moveToFirst();
        }
    }

    public void insertFavorite(String cd, String ed, int page, String imageUrl, long date, String title) {
        ContentValues v = new ContentValues();
        v.put("cd", cd);
        v.put("ed", ed);
        v.put("page", page);
        // A null image URL or title is stored as "".
        v.put("imageUrl", imageUrl == null ? "" : imageUrl);
        v.put("date", date);
        v.put("title", title == null ? "" : title);
        // Marking the same (cd, ed, page) again replaces the row, which updates its date, image
        // and title.
        getWritableDatabase().insertWithOnConflict("favorite", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavorite(String cd, String ed, int page) {
        // Deleting a favourite that is not stored changes nothing.
        getWritableDatabase().delete("favorite", "cd = ? AND ed = ? AND page = ?", new String[]{cd, ed, String.valueOf(page)});
    }

    /** editions: the favourite editions (page -1); otherwise the favourite pages. Newest first. */
    public List<Favorite> getFavorites(boolean editions) {
        List<Favorite> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT cd, ed, page, imageUrl, date, title FROM favorite WHERE "
                + (editions ? "page = -1" : "page > -1") + " ORDER BY date DESC, ed DESC, page", new String[0])) {
            while (c.moveToNext()) {
                list.add(new Favorite(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getLong(4), c.getString(5)));
            }
        }
        return list;
    }
}
