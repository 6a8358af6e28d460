/*
 * Asks for runtime permissions and reports back whether every one of them was granted. When all
 * are already held, the answer comes back at once. Otherwise the completion waits in a static
 * table under a fresh request code. It runs when an activity passes the matching result to
 * permissionResult.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Runtime permissions: requestPermissions asks for them and calls back with whether all were
 * granted; the activities hand their onRequestPermissionsResult to permissionResult.
 */
public class PPPermissionUtils
{
    /**
     * Maps each request code to its waiting completion; an entry is removed when its result
     * arrives.
     */
    private static final SparseArray<RunnableWith<Boolean>> _pendingRequests = new SparseArray<>();
    /**
     * The first request gets 0x5050, the next 0x5051, and so on.
     */
    private static int _nextRequestCode = 0x5050;

    public static void requestPermissions(Activity activity, String[] permissions, RunnableWith<Boolean> completion)
    {
        // An empty permissions array leaves this true, so the completion runs at once with true.
        boolean granted = true;
        for (String permission : permissions)
        {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted)
        {
            completion.run(true);
        }
        else
        {
            // The mask keeps codes within 0 to 0xFFFF; past that they wrap back to 0.
            int requestCode = _nextRequestCode++ & 0xFFFF;
            _pendingRequests.put(requestCode, completion);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void permissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes this class did not issue find no entry and are ignored.
        RunnableWith<Boolean> completion = _pendingRequests.get(requestCode);
        if (completion != null)
        {
            // The entry is removed before the callback runs, so a repeated result with the same
            // code does nothing.
            _pendingRequests.remove(requestCode);
            // An empty result array counts as not granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults)
            {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            completion.run(granted);
        }
    }
}
