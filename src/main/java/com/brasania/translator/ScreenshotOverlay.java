/*
 * Saves a picture of the window on one run and shows it over the window on the next, so the screen
 * is covered until the real content is ready. capture draws the decor view into a bitmap and
 * writes it as a JPEG under the app's files directory. showOverlay reads that file and adds a
 * full-screen clickable ImageView on top of the decor view, or a plain skeleton layout when the
 * file is missing or cannot be decoded. The overlay field holds the view that was added,
 * addOverlay schedules dismiss after 5000 ms, and dismiss fades that view out and detaches it.
 */
package com.brasania.translator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 截取窗口最后一帧截图，下次启动时作为全屏覆盖层显示。
 * - 调用 dismiss() 消除截图，5 秒后自动消除
 * - 平滑过渡到 WebView 内容
 */
public class ScreenshotOverlay {
    private static final String TAG = "ScreenshotOverlay";
    /**
     * capture, applyAsWindowBackground and showOverlay all resolve this name under getFilesDir, so
     * a picture written in one session is read in the next.
     */
    private static final String SCREENSHOT_FILE = "last_screen.jpg";

    /**
     * Null means nothing is showing; addOverlay keeps only the most recently added view here.
     */
    private View overlay;  // 覆盖层 View 引用，供 dismiss 移除

    /**
     * 截取窗口当前显示内容，保存为 JPEG 到 files/last_screen.jpg。
     */
    public void capture(Activity activity) {
        try {
            View rootView = activity.getWindow().getDecorView().getRootView();
            // Before layout the size is zero, and createBitmap throws on a zero width or height,
            // so the method returns without writing.
            if (rootView.getWidth() <= 0 || rootView.getHeight() <= 0) return;

            // RGB_565 stores 2 bytes per pixel with no alpha, so a 1080x2400 window needs about
            // 5.2 MB instead of about 10.4 MB in ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(
                rootView.getWidth(), rootView.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            rootView.draw(canvas);

            File file = new File(activity.getFilesDir(), SCREENSHOT_FILE);
            FileOutputStream out = new FileOutputStream(file);
            // Quality is on a 0 to 100 scale, and opening the stream truncates any earlier file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            // Recycling frees the pixel memory once the JPEG is written; the bitmap must not be
            // used after this.
            bitmap.recycle();

            Log.d(TAG, "Screenshot saved: " + file.length() + " bytes");
        } catch (Exception e) {
            Log.w(TAG, "Screenshot capture failed", e);
        }
    }

    /**
     * 给窗口设截图背景（截图存在时）。
     */
    public void applyAsWindowBackground(Activity activity) {
        File file = new File(activity.getFilesDir(), SCREENSHOT_FILE);
        if (!file.exists()) return;

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // A corrupt file decodes to null, and the window background is left as it was.
            if (bitmap == null) return;

            // A BitmapDrawable used as the window background is stretched to fill the whole
            // window.
            activity.getWindow().setBackgroundDrawable(
                new BitmapDrawable(activity.getResources(), bitmap));

            Log.d(TAG, "Screenshot set as windowBackground");
        } catch (Exception e) {
            Log.w(TAG, "applyAsWindowBackground failed", e);
        }
    }

    /**
     * last_screen.jpg 存在 → 显示截图覆盖层；不存在 → 首次启动，显示骨架屏。
     */
    public void showOverlay(Activity activity) {
        File file = new File(activity.getFilesDir(), SCREENSHOT_FILE);

        if (file.exists()) {
            showScreenshotOverlay(activity, file);
        } else {
            showSkeletonOverlay(activity);
        }
    }

    /** 有旧截图：全屏 ImageView 覆盖 */
    private void showScreenshotOverlay(Activity activity, File file) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // Falls back to the skeleton, so the screen is still covered when the file cannot be
            // decoded.
            if (bitmap == null) {
                showSkeletonOverlay(activity);
                return;
            }

            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(bitmap);
            // FIT_XY ignores aspect ratio; the file was drawn at window size, so in the same
            // orientation it maps pixel for pixel.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setClickable(true);  // 拦截点击，防止穿透到 WebView

            addOverlay(activity, iv);
            Log.d(TAG, "Screenshot overlay shown");
        } catch (Exception e) {
            Log.w(TAG, "showScreenshotOverlay failed", e);
            showSkeletonOverlay(activity);
        }
    }

    /** 首次启动：简洁骨架屏（绿色 header + 浅灰背景），由 dismiss() 消除 */
    private void showSkeletonOverlay(Activity activity) {
        try {
            // Density converts dp to pixels; at a density of 3.0 the header is 68 × 3 = 204 px
            // tall.
            float dp = activity.getResources().getDisplayMetrics().density;

            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setClickable(true);

            // 绿色 header 占位
            View header = new View(activity);
            header.setBackgroundColor(Color.parseColor("#128C7E"));
            LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(68 * dp));
            container.addView(header, headerLp);

            // 浅灰内容区
            View body = new View(activity);
            body.setBackgroundColor(Color.parseColor("#F6F7F9"));
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            container.addView(body, bodyLp);

            addOverlay(activity, container);
            Log.d(TAG, "Skeleton overlay shown (first launch)");
        } catch (Exception e) {
            Log.w(TAG, "showSkeletonOverlay failed", e);
        }
    }

    private void addOverlay(Activity activity, View view) {
        overlay = view;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added last to the decor view, so it is drawn above the activity's content.
        decor.addView(overlay, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // 超时 5 秒后清理残留覆盖层（防异常情况）
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, 5000);
    }

    /**
     * 渐变消除覆盖层。
     */
    public void dismiss() {
        // Makes repeated calls, such as the 5-second timer after an earlier dismiss, return at
        // once.
        if (overlay == null) return;
        try {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                // The view stays attached during the 100 ms fade; the end action then removes it
                // on the UI thread and clears the field.
                overlay.animate().alpha(0).setDuration(100)
                    .withEndAction(() -> {
                        parent.removeView(overlay);
                        overlay = null;
                    }).start();
            } else {
                // The view is no longer attached, so only the reference is dropped.
                overlay = null;
            }
        } catch (Exception e) {
            // On any error the reference is dropped, so later calls return early.
            overlay = null;
        }
    }
}
