/*
 * Shows a notice image fetched from a URL, with a close button below it. The fetch starts on a new
 * thread when the dialog is constructed, and the bitmap is set on the UI thread through the
 * activity. Until the bitmap arrives, a light gray area at least 200 px high is shown. Tapping the
 * image calls onYes without dismissing; close dismisses and then calls onNo.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.URL;

/**
 * Description:公告框，显示后台配置的公告图片
 */
public class UpdateDialog extends Dialog {
    public interface ClickCallback {
        void onYes();

        void onNo();
    }

    private String TAG = "UpdateDialog";

    /**
     * The Activity is needed for runOnUiThread, and the fetch starts here, before show is called.
     */
    public UpdateDialog(final Activity activity, final ClickCallback clickCallback, final String imageUrl) {
        super(activity);
        final ImageView imageView = new ImageView(activity);
        imageView.setBackgroundColor(Color.LTGRAY);//图片加载前的占位
        imageView.setMinimumHeight(200);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onYes();
            }
        });
        Button btnClose = new Button(activity);
        btnClose.setText("关闭");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the dialog is gone whatever onNo does next.
                dismiss();
                clickCallback.onNo();
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(imageView);
        layout.addView(btnClose);
        setContentView(layout);
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = new URL(imageUrl).openStream();
                    // decodeStream returns null for data it cannot decode, and the gray area then
                    // stays.
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // The view is touched only on the UI thread, never on the fetch thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A failed fetch is only logged, and the dialog stays usable with the gray
                    // area.
                    Log.e(TAG, "公告图片加载失败：" + e.getMessage());
                }
            }
        }.start();
    }
}
