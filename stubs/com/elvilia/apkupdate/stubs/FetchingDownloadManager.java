// Stand-in for the device's download service (android.app.DownloadManager) under Robolectric:
// Robolectric's own shadow records requests but downloads nothing. This one really fetches each
// request's URL into its destination, setting total size, bytes so far and the status as it goes.
// Register it with @Config(shadows = FetchingDownloadManager.class).
package com.elvilia.apkupdate.stubs;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        try {
            // Connects and reads the response code on the calling thread, unlike DownloadManager,
            // whose enqueue returns at once.
            HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
            if (connection.getResponseCode() != 200) {
                throw new IOException(download.getUri() + ": HTTP " + connection.getResponseCode());
            }
            download.setTotalSize(connection.getContentLengthLong());
            download.setStatus(DownloadManager.STATUS_RUNNING);
            new Thread(() -> {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(download.getDestination().getPath())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        download.setBytesSoFar(download.getBytesSoFar() + n);
                    }
                    download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (IOException e) {
                    download.setStatus(DownloadManager.STATUS_FAILED);
                }
            }).start();
        } catch (IOException e) {
            download.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }
}
