/*
 * Shows an animated splash screen only on the very first launch and then opens MainActivity.
 * onCreate reads a flag from shared preferences. When the flag is already set, it starts
 * MainActivity and finishes at once. Otherwise it sets the flag before any animation, so leaving
 * early still counts as the first launch. It then starts the logo, title, ring and progress-bar
 * animations and posts the jump to MainActivity on navigationHandler. onDestroy cancels that post,
 * and the ring loops stop once the activity is finishing or destroyed.
 */
package com.brasania.translator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * Counted from onCreate: the logo ends at 800 ms, the title at 1300 ms, and the progress bar
     * would reach full width at 5000 ms.
     */
    private static final long SPLASH_DURATION = 4800;
    private static final String PREFS_NAME = "tr_splash_prefs";
    private static final String KEY_FIRST_LAUNCH = "first_launch_done";
    /**
     * Bound to the main looper so the jump runs on the UI thread, and kept as a field so onDestroy
     * can remove it.
     */
    private final Handler navigationHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查是否已启动过
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key reads as false, so a fresh install or cleared data counts as a first
        // launch.
        boolean done = prefs.getBoolean(KEY_FIRST_LAUNCH, false);

        if (done) {
            // 不是第一次启动，直接跳转工作页面
            startActivity(new Intent(this, MainActivity.class));
            // Finishing before setContentView means no splash layout is ever inflated on later
            // launches.
            finish();
            return;
        }

        // 第一次启动，标记后显示 splash 动画
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, true).apply();

        // 布局不受窗口边界限制
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_splash);

        View logo = findViewById(R.id.logo);
        View title = findViewById(R.id.title);
        View ring1 = findViewById(R.id.ring1);
        View ring2 = findViewById(R.id.ring2);
        View progressFill = findViewById(R.id.progressFill);

        // Logo 弹入动画
        AnimatorSet logoAnim = new AnimatorSet();
        logoAnim.playTogether(
            ObjectAnimator.ofFloat(logo, "scaleX", 0f, 1f),
            ObjectAnimator.ofFloat(logo, "scaleY", 0f, 1f),
            ObjectAnimator.ofFloat(logo, "rotation", -45f, 0f)
        );
        logoAnim.setDuration(600);
        logoAnim.setStartDelay(200);
        // A tension of 2.5 makes the logo scale past 1 before it settles.
        logoAnim.setInterpolator(new OvershootInterpolator(2.5f));
        logoAnim.start();

        // 标题淡入上移
        AnimatorSet titleAnim = new AnimatorSet();
        titleAnim.playTogether(
            ObjectAnimator.ofFloat(title, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(title, "translationY", 60f, 0f)
        );
        titleAnim.setDuration(500);
        // The 800 ms delay starts the title as the logo finishes, since 200 plus 600 is 800.
        titleAnim.setStartDelay(800);
        titleAnim.setInterpolator(new DecelerateInterpolator());
        titleAnim.start();

        // 扩散圈动画
        startRingAnimation(ring1, 2.5f, 2500, 0);
        // The 700 ms offset keeps the two rings from pulsing in step.
        startRingAnimation(ring2, 3.5f, 2500, 700);

        // 进度条动画 (全程加载)
        View parent = (View) progressFill.getParent();
        // Posting waits until the parent has been measured; read in onCreate, getWidth would be 0
        // and the bar would never grow.
        parent.post(() -> {
            ValueAnimator widthAnim = ValueAnimator.ofInt(0, parent.getWidth());
            widthAnim.setDuration(4000);
            widthAnim.setStartDelay(1000);
            widthAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            widthAnim.addUpdateListener(animation -> {
                int val = (int) animation.getAnimatedValue();
                // Width is in pixels; changing the layout params alone has no effect until
                // requestLayout asks for a new layout pass.
                progressFill.getLayoutParams().width = val;
                progressFill.requestLayout();
            });
            widthAnim.start();
        });

        // 跳转主页面
        navigationHandler.postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            // Zero means no enter animation for MainActivity, while the splash fades out.
            overridePendingTransition(0, android.R.anim.fade_out);
            finish();
        }, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        // Back or a recreation drops the pending jump, so MainActivity opens at most once.
        navigationHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startRingAnimation(View ring, float maxScale, long duration, long delay) {
        ring.post(() -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(ring, "scaleX", 0.8f, maxScale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(ring, "scaleY", 0.8f, maxScale);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(ring, "alpha", 0.6f, 0f);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleX, scaleY, alpha);
            set.setDuration(duration);
            // Only the first cycle has this delay; each repeat starts as soon as the previous one
            // ends.
            set.setStartDelay(delay);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ends the loop, so no new animators are started on a finishing or destroyed
                    // activity.
                    if (isFinishing() || isDestroyed()) return;
                    ring.setScaleX(0.8f);
                    ring.setScaleY(0.8f);
                    // The alpha is set to 0 here, but the repeat animator starts again from 0.6.
                    ring.setAlpha(0.0f);
                    AnimatorSet repeat = new AnimatorSet();
                    repeat.playTogether(
                        ObjectAnimator.ofFloat(ring, "scaleX", 0.8f, maxScale),
                        ObjectAnimator.ofFloat(ring, "scaleY", 0.8f, maxScale),
                        ObjectAnimator.ofFloat(ring, "alpha", 0.6f, 0f)
                    );
                    repeat.setDuration(duration);
                    repeat.setInterpolator(new DecelerateInterpolator());
                    // The listener re-registers itself, so the ring loops with a new AnimatorSet
                    // each cycle until the splash finishes or is destroyed.
                    repeat.addListener(this);
                    repeat.start();
                }
            });
            set.start();
        });
    }
}
