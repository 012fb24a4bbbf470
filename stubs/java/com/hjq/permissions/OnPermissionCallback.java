// Stand-in for XXPermissions (com.hjq.permissions), written from the app's callers: the result of
// a permission request, on the main thread.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** {@code all} is true when every requested permission was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** {@code never} is true when a permission was refused with "don't ask again". */
    void onDenied(List<String> permissions, boolean never);
}
