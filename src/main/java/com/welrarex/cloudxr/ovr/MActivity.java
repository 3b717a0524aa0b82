/*
 * Serves as a short-lived launcher. It configures the Router with a product type, a process name
 * and build-time URLs, starts it, then finishes itself at once. The router answers through a
 * RouterCallBack. runningXR opens MainActivity with the node string and running id, and
 * webChangeXR rebuilds and restarts the router.
 */
package com.welrarex.cloudxr.ovr;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.welrarex.cloud.callback.RouterCallBack;
import com.welrarex.cloud.router.Router;

public class MActivity extends AppCompatActivity {

    private static final String TAG = "MActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        startActivity();
        // finish follows start immediately, yet the callback below still uses MActivity.this as
        // the context for later launches.
        finish();
    }

    private void startActivity() {
        Router.Companion.from(MActivity.this)
                .setOculusBuilder(MActivity.this)
                .withProductType(1) //设置产品类型
                .withProcessName("com.welrarex.cloudxr.quest:vr") // 设置进程名字
                .withCustomTypes(BuildConfig.customType) //自定义 type 类型
                .withBaseUrl(BuildConfig.baseUrl)    //自定义 baseUrl
                .withReportUrl(BuildConfig.reportUrl)    //自定义 report
                .withOculusCallBack(new RouterCallBack() {
                                        @Override
                                        public void runningXR(String ip, Long time) {
                                            Intent intent = new Intent(MActivity.this, MainActivity.class);
                                            // The new-task flag lets the launch work from a
                                            // context whose activity already finished itself in
                                            // onCreate.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // MainActivity parses this value as JSON into a
                                            // JsonConfig, so it is more than a bare address.
                                            intent.putExtra("NODE_IP", ip);
                                            intent.putExtra("RUNNING_ID", time);
                                            Logger.d("串流地址为：" + ip);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void directXR(String host, String ip) {

                                        }

                                        @Override
                                        public void webChangeXR() {
                                            // Rebuilds the whole router chain with the same
                                            // settings and starts it again.
                                            startActivity();
                                        }
                                    }
                ).start();
    }


}
