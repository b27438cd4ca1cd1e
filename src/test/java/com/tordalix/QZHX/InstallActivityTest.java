/*
 * Robolectric tests of the settings screen and the screens it opens. A local HTTP server serves a
 * temp folder holding a map package, an apk and version.json. Helpers open the screen after the
 * version check ends, tap views and answer dialogs. The await helper pumps the main looper while
 * background downloads post their results. slowServer gives a body too slow to finish, so that the
 * stop paths can be tested.
 */
package com.tordalix.QZHX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;
import com.tordalix.QZHX.utils.DownloadService;
import com.tordalix.QZHX.utils.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Lazy loading defers making the Application, and so starting its version check, until first use,
 * after startServer has put version.json in place.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallActivityTest {

	static final String SERVER = "http://localhost:8765/";
	/**
	 * 100 KiB of zeros, served as both the map package and the apk; 102400 bytes later shows as
	 * 100K.
	 */
	static final byte[] PACKAGE = new byte[100 * 1024];
	File www;
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// OfflineMapManager here downloads from this base URL.
		System.setProperty("amap.offline.url", SERVER);
		www = Files.createTempDirectory("www").toFile();
		// Named by city: the map download asks for the base URL plus the encoded city name, and
		// the server decodes the path.
		Files.write(new File(www, "泉州").toPath(), PACKAGE);
		Files.write(new File(www, "QZHX_2.0.apk").toPath(), PACKAGE);
		// 2.0 differs from the installed 1.0, so by default a new version is on offer.
		offer("2.0", SERVER + "QZHX_2.0.apk");
		server = StubServer.start(8765, www);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void offer(String versionName, String url) throws Exception {
		Files.write(new File(www, "version.json").toPath(),
				("{\"versionName\":\"" + versionName + "\",\"url\":\"" + url + "\"}").getBytes());
	}

	static InstallActivity open() throws Exception {
		// app() creates the Application if needed; joining its check thread settles the
		// new-version fields before the screen reads them.
		app().versionCheck.join();
		return Robolectric.buildActivity(InstallActivity.class).setup().get();
	}

	static SysApplication app() {
		return (SysApplication) RuntimeEnvironment.getApplication();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog is showing, which is how the tests detect a tap that asks no
		// question.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs one queued main-thread task so that the confirmation takes effect before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	static void await(BooleanSupplier done) throws Exception {
		// Runs at most 2000 rounds. While the looper is idle, background threads get 5 ms at a
		// time; otherwise one queued task, such as a progress broadcast, is run.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertTrue(done.getAsBoolean());
	}

	static ShadowNotificationManager notifications() {
		return shadowOf(app().getSystemService(NotificationManager.class));
	}

	static File mapPackage() {
		return new File(Utils.getOfflineMapDir(), "泉州.dat");
	}

	static File apk() {
		return new File(Utils.getDownloadDir(), "QZHX_2.0.apk");
	}

	/** Sends a long body slowly: the download runs until it is stopped. */
	static String slowServer() throws Exception {
		// Port 0 picks any free port; the socket serves one client and then closes.
		ServerSocket socket = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket listening = socket; Socket client = listening.accept()) {
				client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 999999\r\n\r\n".getBytes());
				// 500 chunks of 1000 bytes sent 20 ms apart take about ten seconds and never reach
				// the announced 999999 bytes, so the download is still running when a test stops
				// it.
				for (int i = 0; i < 500; i++, Thread.sleep(20)) {
					client.getOutputStream().write(new byte[1000]);
				}
			} catch (Exception e) {
				// the download was stopped
			}
		}).start();
		return "http://localhost:" + socket.getLocalPort() + "/";
	}

	static InstallActivity downloadApk() throws Exception {
		var screen = open();
		assertEquals("是否下载新版本?", tap(screen, R.id.downLoadApk));
		confirm();
		// Robolectric only records the started service, so the test builds the service from that
		// intent and runs its start command here.
		Robolectric.buildService(DownloadService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		await(() -> text(screen, R.id.textVersion).contains("正在"));
		return screen;
	}

	static void assertInstallerStarted() {
		var install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk().getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void opensSettingsScreen() throws Exception {
		// With no server, the version check fails, so no update is shown.
		server.stop(0);
		var screen = open();
		assertEquals("设置", text(screen, R.id.text_title));
		assertEquals("未下载", text(screen, R.id.text_off_stauts));
		assertEquals("0K", text(screen, R.id.text_size));
		assertEquals("已经是最新版本", text(screen, R.id.textVersion));
	}

	@Test
	public void downloadsOfflineMap() throws Exception {
		// Without the property, the map manager refuses to start, which the screen reports with a
		// toast and a failed notification.
		System.clearProperty("amap.offline.url");
		assertEquals("泉州离线地图包大小为21.3M，是否下载?", tap(open(), R.id.downloadMap));
		confirm();
		assertEquals("开启下载失败，请检查网络是否开启！", ShadowToast.getTextOfLatestToast());
		assertEquals("下载失败", shadowOf(notifications().getNotification(0)).getContentText());

		System.setProperty("amap.offline.url", SERVER);
		var screen = open();
		tap(screen, R.id.downloadMap);
		confirm();
		await(() -> text(screen, R.id.text_off_stauts).matches("已完成\\d+%\\(点击停止\\)"));
		await(() -> text(screen, R.id.text_off_stauts).equals("下载成功"));
		assertEquals("下载完成", shadowOf(notifications().getNotification(0)).getContentText());
		assertEquals(PACKAGE.length, mapPackage().length());
		assertEquals("是否重新下载离线地图", tap(screen, R.id.downloadMap));
	}

	@Test
	public void downloadsOfflineMapAgain() throws Exception {
		// An empty package file is enough for the screen to report the map as downloaded.
		mapPackage().createNewFile();
		var screen = open();
		assertEquals("已下载", text(screen, R.id.text_off_stauts));
		assertEquals("是否重新下载离线地图", tap(screen, R.id.downloadMap));
		confirm();
		await(() -> text(screen, R.id.text_off_stauts).equals("下载成功"));
	}

	@Test
	public void stopsOfflineMapDownload() throws Exception {
		// The slow server ignores the path, so the city name appended to its URL doesn't matter.
		System.setProperty("amap.offline.url", slowServer());
		var screen = open();
		tap(screen, R.id.downloadMap);
		confirm();
		await(() -> text(screen, R.id.text_off_stauts).startsWith("已完成"));
		assertEquals("是否停止下载", tap(screen, R.id.downloadMap));
		confirm();
		await(() -> text(screen, R.id.text_off_stauts).equals("停止下载"));
		assertFalse(mapPackage().exists());
		assertEquals(0, notifications().size());
	}

	@Test
	public void showsAndClearsCache() throws Exception {
		Files.write(mapPackage().toPath(), PACKAGE);
		Files.write(new File(Utils.getDownloadDir(), "old.apk").toPath(), new byte[50 * 1024]);
		// With storage unmounted, clearing must leave the files alone; the test waits for the
		// dialog with id 0 to be gone first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		var unmounted = open();
		tap(unmounted, R.id.deleteRam);
		confirm();
		await(() -> shadowOf(unmounted).getDialogById(0) == null);
		assertTrue(mapPackage().exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		var screen = open();
		// 102400 + 51200 bytes = 153600 bytes, about 0.146 MB, shown as 0.15M.
		assertEquals("0.15M", text(screen, R.id.text_size));
		assertEquals("是否清楚缓存?", tap(screen, R.id.deleteRam));
		confirm();
		assertEquals("正在清理缓存...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		await(() -> text(screen, R.id.text_size).equals("0K"));
		// Clearing deletes the app folder itself; getFileDir makes it again, empty.
		assertEquals(0, new File(Utils.getFileDir()).list().length);
		assertEquals("未下载", text(screen, R.id.text_off_stauts));
	}

	@Test
	public void learnsOfNewVersion() throws Exception {
		assertEquals("有新版本", text(open(), R.id.textVersion));
	}

	@Test
	public void ownVersionIsNoUpdate() throws Exception {
		// Offering the installed version name means there is no update, so tapping the button
		// shows no dialog.
		offer("1.0", SERVER);
		var screen = open();
		assertEquals("已经是最新版本", text(screen, R.id.textVersion));
		assertNull(tap(screen, R.id.downLoadApk));
	}

	@Test
	public void downloadsNewVersion() throws Exception {
		var screen = downloadApk();
		await(() -> text(screen, R.id.textVersion).equals("下载完成,点击安装"));
		assertEquals(PACKAGE.length, apk().length());
		// Only the downloaded apk is in the app folder, so the size shown is its 100K.
		assertEquals("100K", text(screen, R.id.text_size));
	}

	@Test
	public void installsNewVersion() throws Exception {
		var screen = downloadApk();
		await(() -> text(screen, R.id.textVersion).equals("下载完成,点击安装"));
		tap(screen, R.id.downLoadApk);
		assertInstallerStarted();
		// A new screen finds the apk already downloaded; confirming toasts that and starts the
		// installer again without a second download.
		tap(open(), R.id.downLoadApk);
		confirm();
		assertEquals("已经下载过", ShadowToast.getTextOfLatestToast());
		assertInstallerStarted();
	}

	@Test
	public void stopsNewVersionDownload() throws Exception {
		offer("2.0", slowServer() + "QZHX_2.0.apk");
		var screen = downloadApk();
		assertEquals("是否停止下载", tap(screen, R.id.downLoadApk));
		confirm();
		// Leaving the progress text means the stop status has arrived.
		await(() -> !text(screen, R.id.textVersion).contains("正在"));
		assertFalse(apk().exists());
	}

	@Test
	public void sharesApp() throws Exception {
		tap(open(), R.id.callFriend);
		var chooser = shadowOf(app()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND, chooser.getAction() + share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("泉州好行"));
	}

	@Test
	public void invitesBySms() throws Exception {
		open().toCallFriend();
		var sms = shadowOf(app()).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains(SERVER + "QZHX_2.0.apk"));
	}

	@Test
	public void sendsFeedback() throws Exception {
		tap(open(), R.id.feedback);
		var intent = shadowOf(app()).getNextStartedActivity();
		var feedback = new File(www, "feedback");
		// The empty text comes first: it is refused before any request is made, so the feedback
		// file must not exist yet.
		for (String text : new String[] {"", "公交很准", "希望增加线路"}) {
			var screen = Robolectric.buildActivity(InstallCommentActivity.class, intent).setup().get();
			((EditText) screen.findViewById(R.id.edit_comment)).setText(text);
			tap(screen, R.id.btn_submit);
			if (text.isEmpty()) {
				assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
				assertFalse(feedback.exists());
			} else {
				// The screen finishes only after a 200 reply; the server appends each POST body to
				// the feedback file.
				await(screen::isFinishing);
				assertTrue(new String(Files.readAllBytes(feedback.toPath()), "UTF-8").contains(text));
			}
		}
	}

	@Test
	public void showsAbout() throws Exception {
		tap(open(), R.id.about);
		var intent = shadowOf(app()).getNextStartedActivity();
		var about = Robolectric.buildActivity(InstallAboutActivity.class, intent).setup().get();
		assertEquals("关于", text(about, R.id.text_title));
		assertEquals("泉州好行 1.0", text(about, R.id.text_about));
	}

	@Test
	public void backClosesScreens() throws Exception {
		// Built without open(), so the version check may still be running.
		var controller = Robolectric.buildActivity(InstallActivity.class).setup();
		// Posted here so the test can see that back clears notifications.
		app().getSystemService(NotificationManager.class).notify(0, new Notification());
		tap(controller.get(), R.id.btn_back);
		assertTrue(controller.get().isFinishing());
		assertEquals(0, notifications().size());
		controller.destroy();
		assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}
}
