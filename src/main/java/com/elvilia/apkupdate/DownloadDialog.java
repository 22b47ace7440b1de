/*
 * Builds the new-APK prompt in code: a text line, a horizontal 0 to 100 progress bar, and yes/no
 * buttons stacked vertically. The dialog is not cancelable, so the user has to press a button. Yes
 * hides both buttons and then calls onYes, and the same dialog goes on to show progress through
 * setProgress and status through setProgressText. No only calls onNo.
 */
package com.elvilia.apkupdate;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Description:发现新版本 apk 的提示框，显示下载进度
 */
public class DownloadDialog extends Dialog {
    public interface ClickCallback {
        void onYes();

        void onNo();
    }

    /**
     * Public so callers can read the buttons' visibility and click them.
     */
    public Button btnYes;
    public Button btnNo;
    private ProgressBar progressBar;
    private TextView progressText;

    public DownloadDialog(Context context, final ClickCallback clickCallback) {
        super(context);
        // Back and outside taps do not dismiss it.
        setCancelable(false);
        progressText = new TextView(context);
        progressText.setText("发现新版本，是否更新？");
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        btnYes = new Button(context);
        btnYes.setText("更新");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the buttons before the callback means yes cannot be pressed a second
                // time.
                btnYes.setVisibility(View.GONE);
                btnNo.setVisibility(View.GONE);
                clickCallback.onYes();
            }
        });
        btnNo = new Button(context);
        btnNo.setText("取消");
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the buttons visible and the dialog shown; what happens next is up to the
                // callback.
                clickCallback.onNo();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(progressText);
        layout.addView(progressBar);
        layout.addView(btnYes);
        layout.addView(btnNo);
        setContentView(layout);
    }

    /**
     * Expects 0 to 100 to match setMax(100), and replaces the prompt text, e.g. 42 shows "42%".
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }
}
