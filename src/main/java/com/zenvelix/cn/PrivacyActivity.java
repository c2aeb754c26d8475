/*
 * Shows a consent dialog before UnityPlayerActivity starts. onCreate checks the flag in
 * PrivacyStore. If the flag is set, it launches the game activity at once. If not, it builds a
 * dialog in code with a title, a welcome line and HTML text that links to two agreement pages.
 * Agreeing stores the flag and then launches the game, while refusing closes the task's activities
 * and ends the process. The dialog can't be cancelled and Back does nothing, so the user must pick
 * one of the two buttons.
 */
package com.zenvelix.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrivacyActivity extends Activity {
    /**
     * Both constants become anchor targets in the dialog's HTML text.
     */
    private static final String URL_USER = "https://www.app-site.example/yonghuxieyi";
    private static final String URL_PRIVACY = "https://www.app-site.example/yinsixieyi";

    /**
     * Kept so exitApp can dismiss the dialog. It stays null when the early return in onCreate
     * skips showPrivacyDialog.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (PrivacyStore.isAgreed(this)) {
            startUnity();
            return;
        }

        showPrivacyDialog();
    }

    private void showPrivacyDialog() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Paddings are given in dp and turned into pixels. At density 2.0, dp(20) gives 40 px.
        int horizontalPadding = dp(20);
        int topPadding = dp(2);
        int bottomPadding = dp(4);
        root.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        // The negative translation moves the drawn content up by 5 dp without changing how the
        // layout is measured.
        root.setTranslationY(-dp(5));

        TextView title = new TextView(this);
        title.setText("个人信息保护指引");
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF222222);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        root.addView(title, titleParams);

        TextView welcome = new TextView(this);
        welcome.setText("欢迎来到律动达人！");
        welcome.setGravity(Gravity.CENTER_HORIZONTAL);
        welcome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        welcome.setTypeface(Typeface.DEFAULT_BOLD);
        welcome.setTextColor(0xFF222222);
        LinearLayout.LayoutParams welcomeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        welcomeParams.topMargin = dp(12);
        root.addView(welcome, welcomeParams);

        TextView contentView = new TextView(this);
        String html = "我们将通过<a href=\"" + URL_USER + "\">《用户协议》</a>"
                + "和<a href=\"" + URL_PRIVACY + "\">《隐私政策》</a>"
                + "向您说明个人信息处理规则。为保障应用正常运行及提供相关服务，我们会在必要范围内使用第三方SDK。"
                + "如通过设备标识(AndroidID)、设备型号，用于账号登录安全校验；如您在使用蓝牙连接电子鼓设备时相关功能的时候，我们会申请定位权限和蓝牙权限；"
                + "<br/><br/>"
                + "您可以通过阅读前述协议了解详细规则。如您同意，请点击“同意”开始接受我们的服务。";
        contentView.setText(Html.fromHtml(html));
        // Without a movement method, the URL spans that fromHtml builds still show but do nothing
        // when tapped.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setTextColor(0xFF333333);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentView.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentParams.topMargin = dp(10);
        root.addView(contentView, contentParams);

        // setCancelable(false), setCanceledOnTouchOutside(false) and the empty onBackPressed
        // together leave the two buttons as the only way out.
        dialog = new AlertDialog.Builder(this)
            .setView(root)
            .setCancelable(false)
            .setPositiveButton("同意", (d, w) -> {
                // The flag is stored before the launch, so the next onCreate goes straight to
                // startUnity.
                PrivacyStore.setAgreed(this);
                startUnity();
            })
            .setNegativeButton("不同意", (d, w) -> exitApp())
            .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * CLEAR_TOP drops any activities above an existing UnityPlayerActivity. finish removes this
     * activity, so Back from the game can't return to it.
     */
    private void startUnity() {
        Intent intent = new Intent(this, UnityPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * finishAffinity closes the activities in this task that share its affinity, and
     * System.exit(0) then ends the process.
     */
    private void exitApp() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        finishAffinity();
        System.exit(0);
    }

    /**
     * The result is cut toward zero. At density 1.5, dp(5) is 7.5, which becomes 7.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the privacy dialog awaits a choice.
    }
}
