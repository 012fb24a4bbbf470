// Stand-in for NoHttp (com.yanzhenjie.nohttp), written from the app's callers: the response
// headers handed to DownloadListener.onStart (no caller reads them).
package com.yanzhenjie.nohttp;

public class Headers {
}
