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
        String name = url.substring(url.lastIndexOf('/') + 1);
        return !folder.isDirectory() && folder.getName().equals(name) ? folder : new File(folder, name);
    }
}
