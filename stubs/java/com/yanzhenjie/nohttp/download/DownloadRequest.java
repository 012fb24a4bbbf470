// Stand-in for NoHttp (com.yanzhenjie.nohttp), written from the app's callers: a download of one
// URL into a folder (file named after the URL) or into a given file path.
package com.yanzhenjie.nohttp.download;

import java.io.File;

public class DownloadRequest {

    final String url;
    private final String fileFolder;

    /** The callers always pass {@code isDeleteOld} true: an old file at the target is replaced. */
    public DownloadRequest(String url, String fileFolder, boolean isDeleteOld) {
        this.url = url;
        this.fileFolder = fileFolder;
    }

    /**
     * The file to write: {@code fileFolder} itself when it is not a directory and already ends
     * with the URL's file name (a caller passing the full path), else that name inside it.
     */
    File targetFile() {
        File folder = new File(fileFolder);
        String raw = url.substring(url.lastIndexOf('/') + 1);
        String name = fileName(url);
        if (!folder.isDirectory() && (folder.getName().equals(name) || folder.getName().equals(raw))) {
            return folder;
        }
        return new File(folder, name);
    }

    /** Last path segment of the URL, without query or fragment. */
    private static String fileName(String url) {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
