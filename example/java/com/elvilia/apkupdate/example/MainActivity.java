package com.elvilia.apkupdate.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elvilia.apkupdate.ApkUpdateListener;
import com.elvilia.apkupdate.ApkUpdateManager;
import com.elvilia.apkupdate.UpdateResListener;

/**
 * The example app's start-up Activity: checks for updates, then, handed the entry page, shows the
 * notice and brings the game named by the intent extra "game" up to date. A real app would open the
 * entry page in a WebView; this one prints what it is handed, and finishes when the game is ready.
 */
public class MainActivity extends Activity implements ApkUpdateListener {
    /**
     * Starts at -1 so that the first report, even 0%, is printed.
     */
    private int lastProgress = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is both the context and the listener that receives the entry page.
        ApkUpdateManager.getInstance(this).checkUpdate(getApplication(), this, true, this);
    }

    @Override
    public void showNextActivity(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {//as opening the next page would, later on the main thread
            System.out.println("entry page: " + url);
            ApkUpdateManager manager = ApkUpdateManager.getInstance(this);
            manager.showNotice(this);
            String game = getIntent().getStringExtra("game");
            System.out.println(game + " needs update: " + manager.needUpdateGame(game));
            manager.updateGame(this, game, new UpdateResListener() {
                @Override
                public void updateProgress(int progress) {
                    // Repeated percentages are skipped and only changes are printed.
                    if (progress != lastProgress) {
                        System.out.println(game + " progress: " + progress + "%");
                    }
                    lastProgress = progress;
                }

                @Override
                public void updateEnd(int state) {
                    System.out.println(game + " updateEnd(" + state + "), version " + manager.getGameVersion(MainActivity.this, game));
                    // Finishing is what ends ExampleRun's wait loop.
                    finish();
                }
            });
        });
    }
}
