/*
 * Settings screen that runs two downloads and a cache clear, each driven through numbered dialogs.
 * Taps arrive in menuClick, which picks a dialog id from the label texts and from downmapStatus;
 * onCreateDialog builds each dialog, and their confirm buttons start or stop the work. The offline
 * map download is started on mOffline, and its progress comes back through onDownload, which
 * updates textOffStatus and notification 0. The new-version download runs in DownloadService; its
 * status broadcasts reach UIDownloadReceiver, whose text in textDownload then decides what the
 * next tap on that row does.
 */
package com.tordalix.QZHX;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.tordalix.QZHX.utils.DownloadService;
import com.tordalix.QZHX.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;

public class InstallActivity extends M1Activity implements
		OfflineMapManager.OfflineMapDownloadListener {
	
	private OfflineMapManager mOffline = null;
	private TextView textOffStatus;
	private TextView textRamSize;
	private TextView textDownload;
	private ClearBackupData clearasy;
	public static final String DOWNLOAD_ACTION="QZHX_DOWNLOAD_APK";
	UIDownloadReceiver receiver;
	
	
	// 系统通知对象
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	
	/**
	 * 0 means no map download is running and 1 means one was started successfully; set by dialogs
	 * 1 and 3, reset by dialog 2 and by the finish and error branches of onDownload.
	 */
	private Integer downmapStatus=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map directory has to be set before the OfflineMapManager below is created so the
		// manager picks it up.
		if (Utils.isHasSdcard()) {
			MapsInitializer.sdcardDir = Utils.getOfflineMapDir();
		}
		setContentView(R.layout.install_main);
		TextView titleText=(TextView)findViewById(R.id.text_title);
		titleText.setText("设置");
		ImageView rightBtn=(ImageView)findViewById(R.id.btn_title_favorite);
		rightBtn.setVisibility(View.GONE);
		// Passing this activity as listener is what routes progress callbacks into onDownload.
		mOffline = new OfflineMapManager(context, this);
		textOffStatus = (TextView) findViewById(R.id.text_off_stauts);
		textRamSize = (TextView) findViewById(R.id.text_size);
		// 系统通知对象
		updateNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// One Notification and one empty Intent are reused for every map progress update, always
		// posted under id 0 so each update replaces the last.
		updateNotification = new Notification();
		updateIntent = new Intent();
		
		textDownload = (TextView) findViewById(R.id.textVersion);

        // An empty version URL means no update is available; the same check gates dialog 4 in
        // menuClick.
        if (!(sysApplication.getVersionUrl()).equals("")) {
			textDownload.setText("有新版本");
        } else {
			textDownload.setText("已经是最新版本");
		}
	}

	@Override
	protected void onResume() {
		if (Utils.hasOfflineCity()) {
			textOffStatus.setText("已下载");
		} else {
			textOffStatus.setText("未下载");
		}
		// Sizes below 0.1 are shown in K by multiplying by 1024 and truncating, treating the value
		// as M as the suffix says, e.g. 0.05 gives 51K, while 12.5 prints as 12.5M with at most
		// two decimals.
		DecimalFormat fmt=new DecimalFormat("#.##");
		if(Utils.getRamSize()<0.1){
			textRamSize.setText(((int)(Utils.getRamSize()*1024))+"K");
			
		}else{
			textRamSize.setText(fmt.format(Utils.getRamSize())+"M");
		}

		// Also runs after a cache clear, because ClearBackupData calls it to refresh both labels.
		super.onResume();
	}

	public void menuClick(View v) {
		switch (v.getId()) {
		case R.id.downloadMap:
			 
			// Idle: offer a re-download if a city is already stored, else the first download;
			// while running (1), offer to stop. Any other value does nothing.
			if(downmapStatus==0){
				if (Utils.hasOfflineCity()) {
					showDialog(1);
				} else {
					showDialog(3);
				}
			}else if(downmapStatus==1){
				showDialog(2);
			}
			
			break;
		case R.id.deleteRam:
			showDialog(5);
			break;
		case R.id.downLoadApk:
			// The label text is compared exactly with the completion status the receiver writes,
			// so the file is opened only after a finished download. The file name must match the
			// one dialog 4 passes to DownloadService.
			if("下载完成,点击安装".equals(textDownload.getText().toString().trim())){
				String filename="QZHX_"+sysApplication.getNewVersionName()+".apk";
				File file=new File(Utils.getDownloadDir()+"/"+filename);
				Intent intent= new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String type=Utils.getMIMEType(file);
				intent.setDataAndType(Uri.fromFile(file), type);
				context.startActivity(intent);
				return ;
			}
			// Any status containing "正在" (in progress) offers the stop dialog; otherwise the
			// download prompt appears only when an update URL exists.
			if(textDownload.getText().toString().trim().indexOf("正在")!=-1){
				  showDialog(6);
			}else{
				  if (!(sysApplication.getVersionUrl()).equals("")) {
					  showDialog(4);
				  }
			}
			
			break;
		case R.id.callFriend:
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "我要分享");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					"我正在使用泉州好行智能交通客户端，看看泉州的各类交通出行信息，出行时还是挺方便的，你也试试哈：http://mm.10086.cn/android/info/230136.html");
			startActivity(Intent.createChooser(intent, "分享"));
			break;
		case R.id.feedback:
			Utils.startActivity(context, InstallCommentActivity.class);
			break;
		case R.id.about:
			Utils.startActivity(context, InstallAboutActivity.class);
			break;
		}
	}
	
	
	public void toCallFriend() {
		TelephonyManager telephonManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing line number becomes an empty string so the message never contains "null".
		String telephoneNumber = telephonManager.getLine1Number();
		if (telephoneNumber == null) {
			telephoneNumber = "";
		}
        String msg="您的好友" + telephoneNumber + "邀请您加入使用泉州好行，请直接打开连接" + sysApplication.getVersionUrl() + "下载";  
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")); 
        //设置内容，内容参数名为"sms_body"
        it.putExtra("sms_body", msg); 
        startActivity(it);
	}
	

	@Override
	public void back(View view){
		// Clears the map progress notification before leaving the screen.
		updateNotificationManager.cancelAll();
		 super.back(view);
	}
	/**
	 * Each branch shows its dialog through builder.show() and returns it; id 0 is removed in
	 * ClearBackupData.onPostExecute, so it is rebuilt on every cache clear.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage("正在清理缓存...");
			progressdialog.setIndeterminate(true);
			progressdialog.setCancelable(false);
			// The back key cancels both the dialog and the cache task; returning true consumes
			// every key, so no other key dismisses it.
			progressdialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface pDialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下返回键
								pDialog.cancel();
								if (clearasy != null) {
									clearasy.cancel(true);
								}
							}
							return true;
						}
					});
		} else if (id == 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog.Builder downloadOffline = builder
					.setTitle("系统提示")
					.setMessage(
							"泉州离线地图包大小为21.3M，是否下载?")
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									// Resetting downLoad lets onDownload accept percentages from 0
									// again, and removing the city first discards any earlier map
									// data before the fresh download.
									downLoad = 0;
									mOffline.remove("泉州");
									textOffStatus.setText("准备下载");
									// The pending intent wraps the empty updateIntent and only
									// serves as the notification's required content intent.
									updatePendingIntent = PendingIntent.getActivity(
											context, 0, updateIntent, 0);
									updateNotification.icon = android.R.drawable.arrow_down_float;
									boolean start = false;
									try {
										// If the call returns false or throws, start stays false
										// and the failure toast and notification follow.
										start = mOffline.downloadByCityName("泉州");
									} catch (AMapException e) {
										e.printStackTrace();
									}
									if (!start) {
										Toast.makeText(context, "开启下载失败，请检查网络是否开启！",
												Toast.LENGTH_SHORT).show();
										updateNotification.setLatestEventInfo(context, "泉州好行-离线地图","下载失败",
												updatePendingIntent);
									} else {
										updateNotification.setLatestEventInfo(context, "泉州好行-离线地图","准备下载",
												updatePendingIntent);
										
									}
									// 发出通告
									updateNotificationManager.notify(0, updateNotification);
									// Only a started download switches menuClick to offering the
									// stop dialog.
									downmapStatus=start?1:0;
									return;
								}
							}).setNegativeButton("取消", null);
			dialog=downloadOffline.show();
		} else if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog.Builder downloadOffline = builder
					.setTitle("系统提示")
					.setMessage("是否重新下载离线地图")
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									// Same steps as dialog 3; only the prompt text differs.
									downLoad = 0;
									mOffline.remove("泉州");
									textOffStatus.setText("准备下载");
									updatePendingIntent = PendingIntent.getActivity(
											context, 0, updateIntent, 0);
									updateNotification.icon = android.R.drawable.arrow_down_float;
									boolean start = false;
									try {
										start = mOffline.downloadByCityName("泉州");
									} catch (AMapException e) {
										e.printStackTrace();
									}
									if (!start) {
										Toast.makeText(context, "开启下载失败，请检查网络是否开启！",
												Toast.LENGTH_SHORT).show();
										updateNotification.setLatestEventInfo(context, "泉州好行-离线地图","下载失败",
												updatePendingIntent);
									} else {
										updateNotification.setLatestEventInfo(context, "泉州好行-离线地图","准备下载",
												updatePendingIntent);
										
									}
									// 发出通告
									updateNotificationManager.notify(0, updateNotification);
									downmapStatus=start?1:0;
									return;
								}
							}).setNegativeButton("取消", null);
			dialog=downloadOffline.show();
		}else if (id == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog.Builder downloadOffline = builder
					.setTitle("系统提示")
					.setMessage("是否停止下载")
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									// Stops and removes the partial download, clears the
									// notification and returns to idle so the next tap offers a
									// new download.
									downLoad = 0;
									mOffline.stop();
									mOffline.remove("泉州");
									updateNotificationManager.cancelAll();
									downmapStatus=0;
									return;
								}
							}).setNegativeButton("取消", null);
			
			dialog=downloadOffline.show();
		}else if (id == 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog.Builder alertDialog = builder.setTitle("系统提示")
					.setMessage("是否下载新版本?")
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
	
							String filename="QZHX_"+sysApplication.getNewVersionName()+".apk";
							File file=new File(Utils.getDownloadDir()+"/"+filename);
							System.out.println(file.getPath());
							System.out.println(file.exists());
							// An existing non-empty file is handed to the installer at once
							// instead of being downloaded again.
							if(file.exists()&&file.length()>0){
								Toast.makeText(context, "已经下载过", Toast.LENGTH_LONG).show();
								Intent intent= new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(android.content.Intent.ACTION_VIEW);
								String type=Utils.getMIMEType(file);
								intent.setDataAndType(Uri.fromFile(file), type);
								context.startActivity(intent);
								
							}else{
								// 启动新版本的下载
								Intent intent = new Intent(context,	DownloadService.class);
								intent.putExtra("url", sysApplication.getVersionUrl());
								intent.putExtra("filename", filename);
								intent.putExtra("dir", Utils.getDownloadDir());
								// The receiver is registered before the service starts so its
								// first status broadcast is not missed.
								registerBroadcastReceiver();
								startService(intent);
								
							}
						}
					}).setNegativeButton("取消", null);
			dialog = alertDialog.show();
		}else if (id == 5) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog.Builder alertDialog = builder.setTitle("系统提示")
					.setMessage("是否清楚缓存?")
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
							// Any earlier cache task is cancelled before a new one runs, so only
							// one clears at a time.
							if (clearasy != null) {
								clearasy.cancel(true);
							}
							clearasy = new ClearBackupData();
							clearasy.execute("");
						}
					}).setNegativeButton("取消", null);
			dialog = alertDialog.show();
		}else if (id == 6) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog.Builder alertDialog = builder.setTitle("系统提示")
					.setMessage("是否停止下载")
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
							// Only sets DownloadService's stop flag; textDownload is not changed
							// here.
							DownloadService.setStop(true);
							return;
						}
					}).setNegativeButton("取消", null);
			dialog = alertDialog.show();
		} else {
				dialog = super.onCreateDialog(id);
		}
		 
		return dialog;
	}

	// 清除缓存
	public class ClearBackupData extends AsyncTask<String, String, String> {
		@Override
		protected void onPostExecute(String result) {
			removeDialog(0);
			onResume();
		};

		// 为执行in background过程的线程创建消息框。
		@Override
		protected void onPreExecute() {
			showDialog(0);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			if(Utils.isHasSdcard()){
				Utils.deleteRam();
				Utils.getFileDir();
			}
			return null;
		}

	}

	/**
	 * Unregistering the previous receiver first keeps repeated update downloads from leaving two
	 * receivers registered.
	 */
	private void  registerBroadcastReceiver(){
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		receiver = new UIDownloadReceiver();
		IntentFilter filter = new IntentFilter(DOWNLOAD_ACTION);
		registerReceiver(receiver, filter);
		
	}
	/**
	 * Copies each status string from DownloadService into textDownload; that text later decides
	 * whether menuClick installs, offers to stop or offers to download.
	 */
	public class UIDownloadReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DOWNLOAD_ACTION.equals(action)) {
				String status=intent.getStringExtra("status");
				textDownload.setText(status);
				// After the update finishes, the size label is recomputed with the same K/M rule
				// as onResume.
				if(status.equals("下载完成,点击安装")){
					DecimalFormat fmt=new DecimalFormat("#.##");
					if(Utils.getRamSize()<0.1){
						textRamSize.setText(((int)(Utils.getRamSize()*1024))+"K");
						
					}else{
						textRamSize.setText(fmt.format(Utils.getRamSize())+"M");
					}
		
				}
			}
		}
	}
	
	

	@Override
	protected void onDestroy() {
		
		// Stopping DownloadService ends any update download when the screen is destroyed, and the
		// receiver is unregistered so it no longer touches this activity's views.
		Intent i=new Intent();
		i.setClass(context, DownloadService.class);
		context.stopService(i);
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Highest map percentage shown so far; updates below it are not shown as progress.
	 */
	int downLoad = 0;

	/**
	 * Maps each status code from the offline map manager to a label text and, for error, progress
	 * and finish, to notification 0.
	 */
	public void onDownload(int status, int completeCode, String downName) {
		switch (status) {
		case -1:
			textOffStatus.setText("下载错误");
			updateNotification.setLatestEventInfo(this, "泉州好行-离线地图","下载出错",	updatePendingIntent);
			updateNotificationManager.notify(0, updateNotification);
			// An error returns the screen to idle, so the next tap offers a new download.
			downmapStatus=0;
			break;
		case 0:
			// A percentage is shown only if it is at least the last one and below 100. With
			// downLoad at 40, a code of 55 shows 55% and stores 55, while 100 or any code below 40
			// falls into the finished branch.
			if (completeCode >= downLoad && completeCode != 100) {
				textOffStatus.setText("已完成"+completeCode + "%(点击停止)");	
				updateNotification.setLatestEventInfo(this, "泉州好行-离线地图",
						completeCode+"%",	updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				downLoad = completeCode;
			}else{
				textOffStatus.setText("已下载");
				updateNotification.setLatestEventInfo(this, "泉州好行-离线地图",
						"下载完成",	updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				// Finishing returns to idle and refreshes the size label, since the map data now
				// counts toward it.
				downmapStatus=0;
				DecimalFormat fmt=new DecimalFormat("#.##");
				if(Utils.getRamSize()<0.1){
					textRamSize.setText(((int)(Utils.getRamSize()*1024))+"K");
					
				}else{
					textRamSize.setText(fmt.format(Utils.getRamSize())+"M");
				}
			}
			break;
		case 1:
			textOffStatus.setText("正在解压");
			break;
		case 2:
			textOffStatus.setText("正在等待");
			break;
		case 3:
			textOffStatus.setText("暂停下载");
			break;
		case 4:
			textOffStatus.setText("下载成功");
			updateNotification.setLatestEventInfo(this, "泉州好行-离线地图",
					"下载完成",	updatePendingIntent);
			updateNotificationManager.notify(0, updateNotification);
			// Treated the same as the finished branch of case 0: notification, idle state and size
			// refresh.
			downmapStatus=0;
			DecimalFormat fmt = new DecimalFormat("#.##");
			if (Utils.getRamSize() < 0.1) {
				textRamSize.setText(((int) (Utils.getRamSize() * 1024)) + "K");

			} else {
				textRamSize.setText(fmt.format(Utils.getRamSize()) + "M");
			}
			break;
		case 5:
			textOffStatus.setText("停止下载");
			// A stop removes the progress notification instead of updating it.
			updateNotificationManager.cancelAll();
			break;
		}
	}
}
