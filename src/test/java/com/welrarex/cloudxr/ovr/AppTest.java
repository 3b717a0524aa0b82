/*
 * Tests the app's activities end to end under Robolectric, with a loopback ServerSocket acting as
 * the render node. The first test also runs CloudPlatform as a separate java process on the port
 * of BuildConfig.baseUrl and follows launch, node delivery, reporting, a web change and shutdown.
 * The second test feeds MainActivity variants of the node JSON and checks the settings line it
 * writes, then checks that a refused connection also finishes the activity. await polls by idling
 * the main looper, and destroy expects NoExit's exception.
 */
package com.welrarex.cloudxr.ovr;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The jobs as the app joins them (screen 320x470); a listener is the render node. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ServerSocket render;
    private Process platform;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and the 10 s accept timeout makes a connection that never
        // comes fail the test instead of hanging it.
        render = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        render.setSoTimeout(10000);
        // Installed for every test so the exit in MainActivity's onDestroy throws instead of
        // ending the test JVM; tearDown removes it.
        System.setSecurityManager(new AppStart.NoExit());
    }

    @After
    public void tearDown() throws Exception {
        System.setSecurityManager(null);
        render.close();
        if (platform != null) {
            platform.destroy();
        }
    }

    @Test
    public void launchStreamsReportsAndFollowsAWebChangeUntilClosed() throws Exception {
        File node = File.createTempFile("node", ".json"), log = File.createTempFile("platform", ".log");
        // The node JSON points ctrl_ip and the proxy at the render listener. CloudPlatform serves
        // this file and uses its modification time as the running id.
        Files.writeString(node.toPath(), node(render.getLocalPort(), ""));
        Callable<String> out = () -> Files.readString(log.toPath());
        platform = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudPlatform.java",
                "" + URI.create(BuildConfig.baseUrl).getPort(), node.getPath()).redirectOutput(log).start();
        MActivity launcher = Robolectric.buildActivity(MActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        // ANDing the window flags isolates FLAG_SECURE, so the check holds whatever other flags
        // are set.
        assertEquals(FLAG_SECURE, launcher.getWindow().getAttributes().flags & FLAG_SECURE);

        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Files.readString(node.toPath()), intent.getStringExtra("NODE_IP"));
        // The running id is the node file's modification time, which CloudPlatform sends as the
        // Running-Id header.
        assertEquals(node.lastModified(), intent.getLongExtra("RUNNING_ID", 0));
        assertTrue(out.call().contains("productType=1&customType=6&processName=com.welrarex.cloudxr.quest:vr"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Blocks until MainActivity connects to the render listener, or throws after the 10 s
        // timeout.
        Socket stream = render.accept();
        // CloudPlatform prints "report <id> {json}", so this waits for the first report under the
        // current id.
        await(() -> out.call().contains("report " + node.lastModified() + " {"));
        // The 320x470 test screen appears in the report as height 470 and width 320.
        assertTrue(out.call().contains("\"height\":470,\"width\":320"));
        assertFalse(main.get().isFinishing());

        // Moving the modification time forward 5 s gives the node a new running id, so reports
        // under the old id now get 410 and /node returns a different Running-Id.
        assertTrue(node.setLastModified(node.lastModified() + 5000));
        await(() -> main.get().isFinishing());
        // A new start intent carrying the new id shows that the app relaunched for the changed
        // node.
        intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(node.lastModified(), intent.getLongExtra("RUNNING_ID", 0));

        destroy(main);
        stream.setSoTimeout(10000);
        // readAllBytes returns only once the app closes its end of the stream socket, so this
        // checks that destroy closes the connection; if it does not, the read fails after 10 s.
        stream.getInputStream().readAllBytes();
        int reports = out.call().split("report").length;
        // 2.5 s covers more than two one-second report ticks, so an unchanged count shows that
        // reporting stopped with destroy.
        Thread.sleep(2500);
        assertEquals(reports, out.call().split("report").length);
    }

    @Test
    public void streamStartSendsTheSettingsAndAFailedOrDroppedConnectionCloses() throws Exception {
        // Each case holds extra JSON for the node, followed by the strings its first settings line
        // must contain. "eye=160x470" is half of the 320-pixel width at the full 470 height. The
        // ctrl_protocol 7 case expects SP_UDP, FFR off without ffrMode, and the FFR geometry still
        // sent.
        String[][] cases = {
                {",\"use_proxy\":1,\"ctrl_protocol\":1", "type=SP_RAYSYNC codec=CODEC_TYPE_H264 "},
                {",\"ctrl_protocol\":1,\"codec_type\":2,\"ffrMode\":1", "type=SP_TCP codec=CODEC_TYPE_H265 minBitrateMbps=10 "
                        + "maxBitrateMbps=60 startBitrateMbps=30 enableAdaptiveBitrate=true enableAlpha=false enableFFR=true "
                        + "strWritableDirectoryPath=/sdcard/xr centerWidth=0.5 centerHeight=0.4 centerHorizontalOffset=0.1 "
                        + "centerVerticalOffset=-0.1 horizontalCompressionRatio=2.0 verticalCompressionRatio=3.0 ",
                        "eye=160x470"},
                {",\"ctrl_protocol\":2,\"iceServersDelimiter\":\";\"", "type=SP_WEBRTC ", "strRtcToken=t strIceServers=turn:h ",
                        "PasswordDelimiter=, "},
                {",\"ctrl_protocol\":2", "type=SP_WEBRTC ", "PasswordDelimiter=: "},
                {",\"ctrl_protocol\":7", "type=SP_UDP ", "enableFFR=false ", "centerWidth=0.5 "},
        };
        for (String[] c : cases) {
            ActivityController<MainActivity> main = open(render.getLocalPort(), c[0]);
            try (Socket stream = render.accept()) {
                // Only the first line is read. Closing the socket when the try ends is the dropped
                // connection that should make the activity finish.
                String line = new Scanner(stream.getInputStream()).nextLine();
                for (int i = 1; i < c.length; i++) {
                    assertTrue(line, line.contains(c[i]));
                }
            }
            await(() -> main.get().isFinishing());
            destroy(main);
        }
        // With the listener closed the connect is refused, which covers the failed-connection
        // case.
        render.close();
        ActivityController<MainActivity> failed = open(render.getLocalPort(), "");
        await(() -> failed.get().isFinishing());
        destroy(failed);
    }

    private static String node(int port, String extra) {
        // The same port is used as ctrl_port and proxy_server_port, so both the direct route and
        // the proxied route reach the listener.
        return "{\"ctrl_ip\":\"127.0.0.1\",\"ctrl_port\":" + port + ",\"proxy_server_ip\":\"127.0.0.1\",\"proxy_server_port\":" + port
                + ",\"min_bitrate_mbps\":10,\"max_bitrate_mbps\":60,\"start_bitrate_mbps\":30,\"adaptiveBitrate\":1,\"storage_dir\":\"/sdcard/xr\""
                + ",\"ffrCenterWidth\":0.5,\"ffrCenterHeight\":0.4,\"ffrCenterHorizontalOffset\":0.1,\"ffrCenterVerticalOffset\":-0.1"
                + ",\"ffrHorizontalCompressionRatio\":2,\"ffrVerticalCompressionRatio\":3,\"rtc_token\":\"t\",\"ice_server\":\"turn:h\"" + extra + "}";
    }

    private static ActivityController<MainActivity> open(int port, String extra) {
        // A fixed running id; no platform process runs in this test.
        Intent intent = new Intent().putExtra("NODE_IP", node(port, extra)).putExtra("RUNNING_ID", 1L);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** onDestroy ends the process: System.exit(0), thrown by NoExit. */
    private static void destroy(ActivityController<MainActivity> main) {
        // assertThrows also fails when destroy returns normally, so the test requires the exit in
        // onDestroy.
        assertEquals("System.exit(0)", assertThrows(SecurityException.class, main::destroy).getMessage());
    }

    /** Idles the main looper until value gives something other than null or false. */
    private static <T> T await(Callable<T> value) throws Exception {
        // 150 tries with 100 ms pauses allow about 15 s before timing out.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            // Null and Boolean.FALSE both count as not ready, so the same helper can wait for an
            // intent or for a condition.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
