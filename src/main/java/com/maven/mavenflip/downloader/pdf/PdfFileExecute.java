package com.maven.mavenflip.downloader.pdf;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an edition's files. A file is named from its URL's path ("/arquivos/diario/1003/1.pdf"
 * gives "arquivos_diario_1003_1.pdf"), so files of different editions never share a name.
 * Kept PDFs go to getExternalFilesDir(DIRECTORY_DOWNLOADS)/ed/, temporary files (online reading,
 * thumbnails) to the cache directory.
 */
public class PdfFileExecute {

    public interface DownloadPdfDelegate {
        void Downloaded(String localPath);

        void DownloadError();
    }

    /** The download, to run on a background thread: temporary, or kept for offline reading under ed. */
    public Runnable downloadPdf(final Context context, final String url, final DownloadPdfDelegate delegate, final String ed, final boolean temporary) {
        return () -> {
            String path = temporary ? getPdfPathTemporary(context, url) : getPdfPath(context, url, ed);
            if (save(url, new File(path))) {
                delegate.Downloaded(path);
            } else {
                delegate.DownloadError();
            }
        };
    }

    public static String getPdfPath(Context context, String url, String ed) {
        return new File(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ed), fileName(url)).getAbsolutePath();
    }

    public static String getPdfPathTemporary(Context context, String url) {
        return new File(context.getCacheDir(), fileName(url)).getAbsolutePath();
    }

    /** The last "/" segment of the path. */
    public static String extractFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String fileName(String url) {
        if (url == null) return "null";
        String path = url;
        try {
            path = new URL(url).getPath();
        } catch (Exception ignored) {
        }
        while (path.startsWith("/")) path = path.substring(1);
        return path.replace('/', '_');
    }

    /** Stores the URL's body in file (through a partial file, so file exists only when complete). */
    public static boolean save(String url, File file) {
        File partial = new File(file.getPath() + ".part");
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            return partial.renameTo(file);
        } catch (Exception e) {
            partial.delete();
            return false;
        }
    }
}
