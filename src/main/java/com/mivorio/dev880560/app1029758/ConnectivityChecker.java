package com.mivorio.dev880560.app1029758;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be used.
 */
final class ConnectivityChecker
{
    private ConnectivityChecker()
    {
    }

    /** True when cached files can be read: the storage is mounted, possibly read-only. */
    static boolean isReadable()
    {
        String state = Environment.getExternalStorageState();
        // Shared, unmounted or removed storage counts as not readable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when files can be downloaded or deleted: the storage is mounted writable. */
    static boolean isAvailable()
    {
        // A read-only mount is excluded, unlike in isReadable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
