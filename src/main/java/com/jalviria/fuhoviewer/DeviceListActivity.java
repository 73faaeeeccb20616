/*
 * Shows the devices saved in the app's files directory and opens a chosen one in
 * DeviceControlActivity, either by starting it or, in back mode, by returning the choice as the
 * activity result. onCreate reads the launch extras and any push payload through setFCM, then
 * finds the views, builds the empty list and adapter, and wires the buttons. onStart asks for
 * permissions, starts FCMTask, requests a server version check answered through Msg01Handler, and
 * may reopen the last live device straight away. onResume reloads the list from disk into the
 * aList that the adapter shares, and row clicks read that list by position. Several static Util
 * fields (CurrentActivity, CurrentActivityType, IsShowBackForALIST) carry state between this
 * screen and later instances of it.
 */
package com.jalviria.fuhoviewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jalviria.fuhoviewer.util.FCMTask;
import com.jalviria.fuhoviewer.util.FileOperator;
import com.jalviria.fuhoviewer.util.InfoUtil;
import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Works in two modes chosen by isShowBack: normal mode starts DeviceControlActivity, and back mode
 * hands the selected device back to the caller through setResult.
 */
public class DeviceListActivity extends Activity {
	/**
	 * Assigned the new instance in onCreate.
	 */
	public static Activity mainActivity;
	Bundle bundle;
	private String currFileName;
	private ListView lvDeviceList;
	private ImageButton ibAdd = null;
	private ImageButton ibBack = null;

	private ImageButton ibDownload = null;
	/**
	 * Created in initUI over aList, and rebound to the ListView in every onResume.
	 */
	ListAdapter adapter = null;
	/**
	 * The adapter holds this same list object, so clearing and refilling it in initDeviceListData
	 * updates the rows once notifyDataSetChanged runs.
	 */
	List<HashMap<String, String>> aList = null;
	private int selectItem = -1;
	/**
	 * True when the extras carry BACK="Y", or when setFCM inherits it from
	 * Util.IsShowBackForALIST; it decides whether toLive returns a result or starts a new
	 * activity.
	 */
	public boolean isShowBack = false;
	SettingsInfo settingsInfo; // 用於讀取設備名稱和IP
	/**
	 * "Y" only when setFCM accepts a push payload; onCreate and setFCM otherwise leave it "N", and
	 * onStart skips the auto-reopen when it is "Y".
	 */
	String isPush = "";

	/**
	 * Handles message 1 from Util.versionCheckToServer and shows a blocking dialog when its checks
	 * pass; any cast or lookup failure is caught and only logged.
	 */
	private Handler Msg01Handler = new Handler() {
		@SuppressLint("LongLogTag")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String AppV = "";
				try {
					// versionName can be null or the lookup can fail; AppV then stays null or ""
					// and the comparison branches below return without a dialog.
					AppV = DeviceListActivity.this.getPackageManager().getPackageInfo(DeviceListActivity.this.getPackageName(), 0).versionName;
				} catch (Exception err) {
					err.printStackTrace();
				}

				try {
					Object[] tmp = (Object[]) msg.obj;
					// A 7-element array is read as flags: tmp[0] equal to "N" goes straight to the
					// dialog, tmp[2] not equal to "N" suppresses it, and otherwise the stored
					// version comparison decides.
					if (tmp != null && tmp.length == 7) {
						if (((String) tmp[0]).equals("N")) {
						} else if (!((String) tmp[2]).equals("N")) {
							return;
						}

						else {
							if (AppV == null || AppV.equals("")) {
								return;
							} else {
								// Uses the server version already stored in the "ServerVersionNum"
								// file rather than anything carried by the message.
								String VtoServer = Util.ReadStringFromFile("ServerVersionNum", DeviceListActivity.this);

								if ((VtoServer == null || VtoServer.equals(""))) {
									return;
								}

								// The dialog follows only when versionCompare returns "N"; any
								// other return value ends the handler.
								if (Util.versionCompare(AppV, VtoServer).equals("N")) {

								} else {
									return;
								}
							}
						}
					} else {
						String VtoServer = Util.ReadStringFromFile("ServerVersionNum", DeviceListActivity.this);
						if ((VtoServer == null || VtoServer.equals(""))) {
							return;
						}

						if (AppV == null || AppV.equals("")) {
							return;
						} else {
							if (Util.versionCompare(AppV, VtoServer).equals("N")) {

							} else {
								return;
							}
						}

					}

					// Not cancelable, so the only way out is the confirm button, which closes this
					// activity.
					new AlertDialog.Builder(DeviceListActivity.this).setCancelable(false)
							.setTitle(DeviceListActivity.this.getResources().getString(R.string.Alert_Title_Msg))
							.setMessage(DeviceListActivity.this.getResources().getString(R.string.VersionCheckMsg))
							.setPositiveButton(DeviceListActivity.this.getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									})
							.show();
				} catch (Exception err) {
					Log.d("TAG", "V Show err");
				}
				break;

			}
		}
	};

	/**
	 * On message 103, reopens the live device saved by InfoUtil.setLiveInfo; the list in msg.obj
	 * is only cast and logged, so a failed cast does not stop the jump.
	 */
	Handler addHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 103:
				try {
					List<?> list = (List<?>) msg.obj;
					Log.d("TAG", "HANDLER_TYPE_GET_DEVICE_LIST");
				} catch (Exception err) {
				}
				HashMap<String, String> item = InfoUtil.getLiveInfo(DeviceListActivity.this);
				toLive(item.get("LIVE_DEVICE_NAME"), item.get("LIVE_DEVICE_TYPE"), item.get("LIVE_DEVICE_ADDRESS"), item.get("LIVE_DEVICE_PORT"), item.get("LIVE_DEVICE_ACC"), item.get("LIVE_DEVICE_PWD"), item.get("LIVE_DEVICE_CH"), item.get("LIVE_DEVICE_HTTP_PORT"), isShowBack, item.get("LIVE_SPLIT_SCREEN"), item.get("LIVE_SPLIT_PAGE"), item.get("LIVE_CMS_DEVICE_NAME"), item.get("LIVE_CMS_DEVICE_INDEX"));
				// In back mode toLive only sets the result and does not finish, so the activity
				// has to close here to deliver it.
				if (isShowBack) {
					DeviceListActivity.this.finish();
				}
				break;
			}
		}
	};
 /**
  * Set true only when the activity starts with no extras; the first FCMTask started afterwards
  * gets it, and it is then cleared so later starts pass false.
  */
 boolean sendToken = false;
	@SuppressLint("LongLogTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subscribes to the "alarms" topic on every create, whatever the launch extras.
		FirebaseMessaging.getInstance().subscribeToTopic("alarms");

		setContentView(R.layout.device_list);
		java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSSSSS");

		Date currentTime = new Date();
		@SuppressWarnings("unused")
		String time = formatter.format(currentTime);
		Long tsLong = System.currentTimeMillis() * 1000;
		try {

			bundle = this.getIntent().getExtras();// 在Activity中接收Bundle對象
			if (bundle != null) {
				// A missing ISPUSH becomes "N"; a non-String value throws ClassCastException, and
				// the outer catch then skips the BACK parsing below.
				isPush = (String) bundle.getSerializable("ISPUSH");
				if (isPush == null) {
					isPush = "N";
				}

				if (bundle != null) {
					String show_back;
					show_back = bundle.getString("BACK");// 將傳送過來的值，取出
					if (show_back == null) {
						Util.isShowLog = false;
					} else {
						// Only "Y" turns on back mode; a missing or different value turns
						// Util.isShowLog off, and "Y" leaves that flag unchanged.
						if (show_back.equals("Y")) {
							isShowBack = true;
						} else {
							Util.isShowLog = false;
						}
					}
				}
			} else {
				// Without extras: sendToken is raised and Firebase Messaging auto-init is enabled.
				sendToken = true;
				Util.isShowLog = false;

				FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			}

		} catch (Exception err) {

		}

		// The views must be found before setFCM and initUI, because initUI sets their visibility.
		ibAdd = (ImageButton) findViewById(R.id.ibAdd);
		ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibDownload = (ImageButton) findViewById(R.id.ibDownload);
		lvDeviceList = (ListView) findViewById(R.id.lvDeviceList);
		mainActivity = this;

		// setFCM runs before initUI because it can change isShowBack, which initUI reads to show
		// the back button; it may also call finish().
		setFCM(bundle);

		initUI();
		initListener();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// In back mode only the version check runs here, with no permission prompt and no
		// auto-reopen.
		if (!isShowBack) {
			// On API 33 and above only READ_PHONE_STATE is requested (code 105); older releases
			// also need both storage permissions (code 101). Both codes lead into
			// onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT > 32) {
				if (DeviceListActivity.this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 105);
				} else {
					// When getDeviceID_New returns nothing, Util.getDeviceID is called in its
					// place.
					String newDeviceID = Util.getDeviceID_New(DeviceListActivity.this);
					String ip = "";
					if (newDeviceID != null && !newDeviceID.equals("")) {
						ip = Util.getMyIp();
						if (ip.equals("") || ip.equals("127.0.0.1")) {
							ip = "";
						}
					} else {
						Util.getDeviceID(DeviceListActivity.this);
					}
					// The same setup sequence runs in onRequestPermissionsResult once the
					// permissions are granted, so it happens exactly once per onStart path.
					FCMTask fcmTask = new FCMTask(DeviceListActivity.this, sendToken);
					fcmTask.start();
fcmTask = null;
sendToken = false;
					Util.versionCheckToServer(DeviceListActivity.this, Msg01Handler);
					getCurrTokenId();
				}

			} else {
				if (DeviceListActivity.this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
						&& DeviceListActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& DeviceListActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

					// Device ID
					String newDeviceID = Util.getDeviceID_New(DeviceListActivity.this);
					String ip = "";
					if (newDeviceID != null && !newDeviceID.equals("")) {
						ip = Util.getMyIp();
						if (ip.equals("") || ip.equals("127.0.0.1")) {
							ip = "";
						}
					} else {
						Util.getDeviceID(DeviceListActivity.this);
					}
					FCMTask fcmTask = new FCMTask(DeviceListActivity.this, sendToken);
					fcmTask.start();
					fcmTask = null;
					sendToken = false;
					Util.versionCheckToServer(DeviceListActivity.this, Msg01Handler);
					getCurrTokenId();
				} else {

					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 101);
				}
			}
			// Runs on every normal-mode onStart, even while the permission request is still
			// pending.
			Util.sendDeviceDataToServer(DeviceListActivity.this);
			// Runs on every onStart, including the return from DeviceAddActivity, so whenever a
			// live device name is saved the activity hands off to DeviceControlActivity and
			// finishes.
			if (!isPush.equals("Y")) {
				isToLive();
			}

		} else {
			Util.versionCheckToServer(DeviceListActivity.this, Msg01Handler);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Saves this instance's back mode into Util.IsShowBackForALIST, which setFCM in a later
	 * instance reads, and clears the current-activity reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.IsShowBackForALIST = isShowBack;
		Util.CurrentActivity = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Registers this screen as the "LIST" activity that setFCM checks, then reloads the devices
	 * from disk on each resume, so additions and edits made in DeviceAddActivity appear.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Util.CurrentActivityType = "LIST";
		Util.CurrentActivity = this;
		lvDeviceList.setAdapter(adapter);
		initDeviceListData(aList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Code 101 needs all three grants and code 105 only the first; a grant runs the device-ID,
	 * FCM, version and token setup, and a refusal closes the activity.
	 */
	@SuppressLint("LongLogTag")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {

		case 101:
		case 105:
			try {
				// For code 101 the check reads grantResults[1] and [2]; an array shorter than that
				// throws, and the catch below swallows it with no setup and no finish.
				if (grantResults.length > 0 && ((requestCode == 101 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
						|| (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 105))) {

					// This path always uses Util.getDeviceID, not getDeviceID_New.
					Util.getDeviceID(DeviceListActivity.this);
					FCMTask fcmTask = new FCMTask(DeviceListActivity.this, sendToken);
					fcmTask.start();
					fcmTask = null;
					sendToken = false;
					Util.versionCheckToServer(DeviceListActivity.this, Msg01Handler);
					getCurrTokenId();
					// After the phone-state grant on API 33 and above, notification permission is
					// requested under code 104, whose result is only logged.
					if (requestCode == 105) {
						ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 104);
					}
				} else {
					Log.d("TAG", "DeviceList finish");
					finish();
				}
			} catch (Exception err) {

			}

			break;
		case 104:// 允許推播
			Log.d("TAG", "");
			break;

		}
	}

	/**
	 * Must run before onResume, which binds the adapter created here and fills aList.
	 */
	public void initUI() {
		if (isShowBack) {
			ibBack.setVisibility(View.VISIBLE);
		} else {
			ibBack.setVisibility(View.INVISIBLE);
			// IS_IPAD is recomputed only outside back mode; in back mode the value stored earlier
			// in Util decides the orientation.
			Util.IS_IPAD = Util.IsiPad(DeviceListActivity.this);
		}
		if (Util.IS_IPAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ibDownload.setVisibility(View.INVISIBLE);
		lvDeviceList.setDivider(new ColorDrawable(getResources().getColor(R.color.white)));
		lvDeviceList.setDividerHeight(2);
		aList = new ArrayList<HashMap<String, String>>();
		adapter = new ListAdapter(this, aList);
	}

	/**
	 * Add opens DeviceAddActivity with no extras, while a row's edit button opens it with the
	 * device "Name".
	 */
	public void initListener() {
		ibAdd.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceListActivity.this, DeviceAddActivity.class);
				startActivity(intent);
			}
		});

		ibBack.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceListActivity.this.finish();
			}
		});
	}

	/**
	 * Rebuilds mData from files in getFilesDir whose names contain "Dev_" and "_IP", e.g.
	 * "Dev_Gate_IP" gives the device "Gate", loading each device's settings through SettingsInfo.
	 */
	@SuppressWarnings("null")
	private void initDeviceListData(List<HashMap<String, String>> mData) {
		String strName = "";
		String strType = "";
		String strAddress = "";
		String strPort = "";
		String strACC = "";
		String strPWD = "";
		String strCH = "";
		String strHttpPort = "";
		String strFileName = "";
		try {
			// Cleared first so that repeated onResume calls do not duplicate rows.
			mData.clear();
			File path = getApplicationContext().getFilesDir();

			// listFiles can return null; the loop then throws, the catch swallows it, and the list
			// stays empty.
			File[] files = path.listFiles();
			for (File f : files) {
				if (f.isFile()) {// 如果是檔案
					strFileName = f.getName();
					if (strFileName.contains("Dev_") && strFileName.contains("_IP")) {
						// The name runs from index 4, just past the "Dev_" prefix, up to the first
						// "_IP".
						strName = strFileName.substring(4, strFileName.indexOf("_IP"));
						settingsInfo = new SettingsInfo(strName);

						HashMap<String, String> item = new HashMap<String, String>();
						item.put("device_name", strName);
						// The address is the IP when set, otherwise the UID, otherwise "".
						if (settingsInfo.getIP() != null && !settingsInfo.getIP().equals("")) {
							strAddress = settingsInfo.getIP();
						} else if (settingsInfo.getUID() != null && !settingsInfo.getUID().equals("")) {
							strAddress = settingsInfo.getUID();
						} else {
							strAddress = "";
						}
						item.put("device_address", strAddress);

						// "stream_port" is only put when the port is non-null, so a row can lack
						// it and later pass null as the port; type defaults to "13" and the other
						// fields default to "".
						if (settingsInfo.getPort() != null) {
							strPort = settingsInfo.getPort();
							item.put("stream_port", strPort);
						}
						if (settingsInfo.getType() != null) {
							strType = settingsInfo.getType();
							item.put("device_Type", strType);
						} else {
							item.put("device_Type", String.valueOf(13));
						}
						if (settingsInfo.getUserAccount() != null) {
							strACC = settingsInfo.getUserAccount();
							item.put("device_ACC", strACC);
						} else {
							item.put("device_ACC", "");
						}
						if (settingsInfo.getUserPassword() != null) {
							strPWD = settingsInfo.getUserPassword();
							item.put("device_PWD", strPWD);
						} else {
							item.put("device_PWD", "");
						}
						if (settingsInfo.getSelectChannel() != null) {
							strCH = settingsInfo.getSelectChannel();
							item.put("device_CH", strCH);
						} else {
							item.put("device_CH", "");
						}
						if (settingsInfo.getVehicleGKHttpPort() != null) {
							strHttpPort = settingsInfo.getVehicleGKHttpPort();
							item.put("http_port", strHttpPort);
						} else {
							item.put("http_port", "");
						}

						mData.add(item);
					}
				}
			}

			// Keep the current device if it is still listed, otherwise fall back to the first one
			boolean found = false;
			// The match uses contains, so a current name "Gate" also matches a listed "Gate2";
			// with no match the first listed device becomes current, and an empty list leaves it
			// unchanged.
			for (HashMap<String, String> item : mData) {
				if (SettingsInfo.getCurrDeviceName() != null && item.get("device_name").contains(SettingsInfo.getCurrDeviceName())) {
					found = true;
					break;
				}
			}
			if (!found) {
				int cnt = mData.size();

				if (cnt > 0) {
					SettingsInfo.setCurrDeviceName(mData.get(0).get("device_name"));
				}
			}
			Log.d("TAG", "");

		} catch (Exception err) {
		}
	}

	/**
	 * Holds one row's views; it is stored as the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public Button btn_edit;
		public TextView sFileName;
		public HorizontalScrollView hScrollView;
	}

	/**
	 * Adapts the list of device maps to rows; getItem returns the position, not the map.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		List<HashMap<String, String>> mItemList;// make data array
		int vWidth;
		int vHeight;

		/**
		 * Captures the screen size once, and each name label is later widened to the full screen
		 * width.
		 */
		public ListAdapter(Context context, List<HashMap<String, String>> data) {

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemList = data;

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			vWidth = width;
			vHeight = height;
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			final int m_position = position;
			ViewHolder holder = null;
			// A new row is inflated only when the ListView offers no view to reuse; otherwise the
			// holder comes from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.device_list_file_child, null);

				holder.hScrollView = (HorizontalScrollView) convertView.findViewById(R.id.hScrollView);
				holder.sFileName = (TextView) convertView.findViewById(R.id.tv_filename);
				holder.btn_edit = (Button) convertView.findViewById(R.id.btn_edit);
				convertView.setTag(holder);
				holder.sFileName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				holder.sFileName.setWidth(vWidth);
				holder.sFileName.setFocusable(false);
				holder.sFileName.setFocusableInTouchMode(false);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row may have been scrolled sideways, so every bind scrolls it back to the
			// left edge.
			holder.hScrollView.fullScroll(View.FOCUS_LEFT);

			String strFileName = mItemList.get(m_position).get("device_name");
			holder.sFileName.setText(strFileName);
			// The listener is rebuilt on each bind so that it captures this row's position.
			holder.sFileName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The row's view is found by position minus the first visible position, since
					// getChildAt only indexes on-screen rows; it is then highlighted.
					int curPos = lvDeviceList.getFirstVisiblePosition();
					View localView = lvDeviceList.getChildAt(m_position - curPos);

					ViewHolder v2 = (ViewHolder) localView.getTag();

					v2.hScrollView.setBackgroundResource(R.color.list_click_color);

					// Reads aList, which is the same list as mItemList, so positions line up with
					// the rows shown.
					String strName = aList.get(m_position).get("device_name");
					String strType = aList.get(m_position).get("device_Type");
					String strAddress = aList.get(m_position).get("device_address");
					String strPort = aList.get(m_position).get("stream_port");
					String strACC = aList.get(m_position).get("device_ACC");
					String strPWD = aList.get(m_position).get("device_PWD");
					String strCH = aList.get(m_position).get("device_CH");
					String strHttpPort = aList.get(m_position).get("http_port");
					// Back mode with a push updates an existing DeviceControlActivity in place;
					// back mode without a push returns the device as the result. Either way this
					// activity then closes.
					if (isShowBack) {
						if (isPush.equals("Y")) {
							if (Util.CheckActivityExist(DeviceListActivity.this, "com.jalviria.fuhoviewer", "DeviceControlActivity")) {

								try {
									((DeviceControlActivity) DeviceControlActivity.controlActivity).setDeviceData(strName, strType, strAddress, strPort, strACC, strPWD);
								} catch (Exception e) {
								}
							}
						} else {

							HashMap<String, String> item = new HashMap<String, String>();
							item.put("LIVE_DEVICE_NAME", strName);
							item.put("LIVE_DEVICE_TYPE", strType);
							item.put("LIVE_DEVICE_ADDRESS", strAddress);
							item.put("LIVE_DEVICE_PORT", strPort);
							item.put("LIVE_DEVICE_ACC", strACC);
							item.put("LIVE_DEVICE_PWD", strPWD);
							item.put("LIVE_DEVICE_CH", strCH);
							item.put("LIVE_DEVICE_HTTP_PORT", strHttpPort);

							item.put("LIVE_SPLIT_SCREEN", "401");
							item.put("LIVE_SPLIT_PAGE", "0");
							item.put("LIVE_CMS_DEVICE_NAME", "");
							item.put("LIVE_CMS_DEVICE_INDEX", "-1");
							// The live info is saved before opening, so isToLive and addHandler
							// can reopen the same device later.
							InfoUtil.setLiveInfo(DeviceListActivity.this, item);
							toLive(strName, strType, strAddress, strPort, strACC, strPWD, strCH, strHttpPort, isShowBack, "401", "0", "", "0");
						}
						DeviceListActivity.this.finish();
					} else {

						// Normal mode: toLive starts DeviceControlActivity and finishes this
						// activity.
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("LIVE_DEVICE_NAME", strName);
						item.put("LIVE_DEVICE_TYPE", strType);
						item.put("LIVE_DEVICE_ADDRESS", strAddress);
						item.put("LIVE_DEVICE_PORT", strPort);
						item.put("LIVE_DEVICE_ACC", strACC);
						item.put("LIVE_DEVICE_PWD", strPWD);
						item.put("LIVE_DEVICE_CH", strCH);
						item.put("LIVE_DEVICE_HTTP_PORT", strHttpPort);

						item.put("LIVE_SPLIT_SCREEN", "401");
						item.put("LIVE_SPLIT_PAGE", "0");
						item.put("LIVE_CMS_DEVICE_NAME", "");
						item.put("LIVE_CMS_DEVICE_INDEX", "-1");
						InfoUtil.setLiveInfo(DeviceListActivity.this, item);
						toLive(strName, strType, strAddress, strPort, strACC, strPWD, strCH, strHttpPort, isShowBack, "401", "0", "", "0");
					}
				}

			});
			// Opens DeviceAddActivity with the row's name under "Name", unlike the add button,
			// which sends no extras.
			holder.btn_edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String strName = aList.get(m_position).get("device_name");
					Intent intent;

					intent = new Intent(DeviceListActivity.this, DeviceAddActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("Name", strName);

					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	/**
	 * Reads a push payload from the launch extras and either raises a notification from here or
	 * closes this instance in favour of the activity already showing; isPush ends "Y" only when
	 * the payload is accepted.
	 */
	private void setFCM(Bundle bundle) {
		String STRCOLLAPSEKEY = "collapse_key";
		String STREVENT = "EVENT";
		String STRREASON = "REASON";
		String STRCHANNEL = "CHANNEL";
		String STRTIME = "TIME";
		String STRADDRESS = "ADDRESS";
		String STRDEVICETYPE = "DEVICE_TYPE";
		String STRSTREAMPORT = "STREAMPORT";
		String STRACCOUNT = "ACCOUNT";
		String STRPASSWORD = "PASSWORD";
		String STRDEVICEID = "DEVICE_ID";
		String STRALARMACCOUNT = "ALARM_ACCOUNT";
		String STRLOCATION = "LOCATION";

		try {

			String strCollapseKey = "";
			String strEvent = "";
			String strReason = "";
			String strChannel = "";
			String strTime = "";
			String strAddress = "";
			String strDeviceType = "";
			String strStreamport = "";
			String strAccount = "";
			String strPassword = "";
			String strDeviceID = "";
			String strLocation = "";
			String strAlarmAccount = "";

			// With no extras, bundle is null and this throws; the catch sets isPush to "N", just
			// as a missing collapse_key does.
			strCollapseKey = (String) (bundle.getSerializable(STRCOLLAPSEKEY) == null ? "" : bundle.getSerializable(STRCOLLAPSEKEY));
			if (strCollapseKey == null || strCollapseKey.equals("")) {
				isPush = "N";
				return;
			}

			strEvent = (String) (bundle.getSerializable(STREVENT) == null ? "" : bundle.getSerializable(STREVENT));
			strReason = (String) (bundle.getSerializable(STRREASON) == null ? "" : bundle.getSerializable(STRREASON));
			strChannel = (String) (bundle.getSerializable(STRCHANNEL) == null ? "" : bundle.getSerializable(STRCHANNEL));
			strTime = (String) (bundle.getSerializable(STRTIME) == null ? "" : bundle.getSerializable(STRTIME));
			strAddress = (String) (bundle.getSerializable(STRADDRESS) == null ? "" : bundle.getSerializable(STRADDRESS));
			strDeviceType = (String) (bundle.getSerializable(STRDEVICETYPE) == null ? "" : bundle.getSerializable(STRDEVICETYPE));
			strStreamport = (String) (bundle.getSerializable(STRSTREAMPORT) == null ? "" : bundle.getSerializable(STRSTREAMPORT));
			strAccount = (String) (bundle.getSerializable(STRACCOUNT) == null ? "" : bundle.getSerializable(STRACCOUNT));
			strPassword = (String) (bundle.getSerializable(STRPASSWORD) == null ? "" : bundle.getSerializable(STRPASSWORD));
			strDeviceID = (String) (bundle.getSerializable(STRDEVICEID) == null ? "" : bundle.getSerializable(STRDEVICEID));
			strAlarmAccount = (String) (bundle.getSerializable(STRALARMACCOUNT) == null ? "" : bundle.getSerializable(STRALARMACCOUNT));
			strLocation = (String) (bundle.getSerializable(STRLOCATION) == null ? "" : bundle.getSerializable(STRLOCATION));

			// DEVICE_TYPE must parse as an integer, or the catch sets isPush to "N". For type 13
			// the channel is raised by one, e.g. "0" becomes "1".
			if (Integer.valueOf(strDeviceType) == 13) {
				strChannel = String.valueOf(Integer.valueOf(strChannel) + 1);
			}

			// The payload counts as a push only when EVENT, TIME and ADDRESS are all non-empty.
			if (!strEvent.equals("") && !strTime.equals("")) {
				if (!strAddress.equals("")) {
					isPush = "Y";

					Log.i("FCM", "VacronViewerActivity Message data payload: " + "DEVICE_TYPE:" + strDeviceType + ",EVENT:" + strEvent + ",REASON:" + strReason + ",CHANNEL:" + strChannel + ",TIME:" + strTime + ",ADDRESS:" + strAddress + ",STREAMPORT:" + strStreamport + ",ACCOUNT:" + strAccount + ",Device_ID:" + strDeviceID);

					if (Util.CurrentActivity != null) {

						boolean isClose = false;
						// Only a normal-mode list screen that is already registered keeps this new
						// instance open; any other current activity makes this one finish and
						// raise the notification on that activity.
						if (Util.CurrentActivityType.equals("LIST") && !((DeviceListActivity) Util.CurrentActivity).isShowBack) {

						} else {
							isClose = true;
						}

						if (isClose) {

							finish();
							Util.generateNotification(Util.CurrentActivity, strEvent, strReason, strChannel, strTime, strAddress, strDeviceType, strStreamport, strAccount, strPassword, strDeviceID, strAlarmAccount, strLocation);

						} else {
							// An instance that stays inherits the back mode the previous list
							// screen saved in onDestroy.
							if (Util.IsShowBackForALIST) {
								isShowBack = true;
							}
							Util.generateNotification(DeviceListActivity.this, strEvent, strReason, strChannel, strTime, strAddress, strDeviceType, strStreamport, strAccount, strPassword, strDeviceID, strAlarmAccount, strLocation);
						}
					} else {
						if (Util.IsShowBackForALIST) {
							isShowBack = true;
						}
						Util.generateNotification(DeviceListActivity.this, strEvent, strReason, strChannel, strTime, strAddress, strDeviceType, strStreamport, strAccount, strPassword, strDeviceID, strAlarmAccount, strLocation);
					}

					isPush = "Y";
				}
			}
		} catch (Exception err) {
			isPush = "N";
		}

	}

	/**
	 * Fetches the token asynchronously. When nothing is cached, or the cached token differs, the
	 * new token is stored and its send flag is reset to "N"; an equal token changes nothing.
	 */
	private void getCurrTokenId() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Log.w("FCM", "getInstanceId failed", task.getException());
					return;
				}
				// Get new Instance ID token
				String tokenid = task.getResult().getToken();
				if (tokenid != null && !tokenid.equals("")) {
					SettingsInfo settingsInfo = new SettingsInfo("");
					String cachedTokenId = settingsInfo.getFCMTokenID();
					if (cachedTokenId == null || cachedTokenId.equals("") || !cachedTokenId.equals(tokenid)) {
						settingsInfo.setFCMTokenID(tokenid);
						settingsInfo.setFCMTokenIDSendFlag("N");
						Log.d("FCM", "FirebaseInstanceId tokenid not same01");

						Log.d("FCM", "FirebaseInstanceId tokenid not same02");

					} else if (cachedTokenId.equals(tokenid)) {
						Log.d("FCM", "FirebaseInstanceId tokenid same~~");
					}
				}
			}
		});
	}

	/**
	 * Only on API levels above 29, and only when the DCIM destination folder is missing, moves the
	 * app's folder from the external storage root into DCIM on a background thread.
	 */
	private void moveFileForAndroid11UP() {

		String comePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronDVR";
		String goPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/VacronDVR";

		if (!new File(goPath).exists()) {
			if (Build.VERSION.SDK_INT > 29)// android 11.0 版以上
			{
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("TAGV1.32.1", "moveFileForAndroid11UP");
						FileOperator.moveFile(comePath, goPath);
					}

				}).start();

			}

		}

	}

	/**
	 * Back mode puts the device into an empty result Intent and leaves finishing to the caller;
	 * normal mode starts DeviceControlActivity and finishes this screen.
	 */
	void toLive(String strName, String strType, String strAddress, String strPort, String strACC, String strPWD, String strCH, String strHttpPort, boolean isShowBack, String splitScreen, String splitPage, String cmsName, String cmsIndex) {
		Intent intent;

		if (isShowBack) {
			intent = new Intent();
		} else {
			intent = new Intent(DeviceListActivity.this, DeviceControlActivity.class);
		}

		intent.putExtra("Name", strName);
		intent.putExtra("Type", strType);
		intent.putExtra("IP", strAddress);
		intent.putExtra("Port", strPort);
		intent.putExtra("ACC", strACC);
		intent.putExtra("PWD", strPWD);
		intent.putExtra("allCH", strCH);
		intent.putExtra("http_port", strHttpPort);
		intent.putExtra("splitScreen", splitScreen);
		intent.putExtra("splitPage", splitPage);
		intent.putExtra("cms_name", cmsName);
		// A non-numeric or null index makes parseInt throw, so cms_index falls back to -1; the row
		// click's "0" sends 0.
		int i = -1;
		try{
			i = Integer.parseInt(cmsIndex);
		}catch (NumberFormatException e){
		}
		intent.putExtra("cms_index", i);

		if (isShowBack) {
			// 将Intent封装进结果，并将其返回
			setResult(RESULT_OK, intent);
		} else {
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Opens the saved live device only when a live name is stored, always in normal mode, so
	 * DeviceControlActivity starts and this screen finishes.
	 */
	void isToLive() {
		String liveName = InfoUtil.getLiveInfoName(this);
		if (liveName != null && !liveName.equals("")) {
			HashMap<String, String> item = InfoUtil.getLiveInfo(this);

			toLive(item.get("LIVE_DEVICE_NAME"), item.get("LIVE_DEVICE_TYPE"), item.get("LIVE_DEVICE_ADDRESS"), item.get("LIVE_DEVICE_PORT"), item.get("LIVE_DEVICE_ACC"), item.get("LIVE_DEVICE_PWD"), item.get("LIVE_DEVICE_CH"), item.get("LIVE_DEVICE_HTTP_PORT"), false, item.get("LIVE_SPLIT_SCREEN"), item.get("LIVE_SPLIT_PAGE"), item.get("LIVE_CMS_DEVICE_NAME"), item.get("LIVE_CMS_DEVICE_INDEX"));
		}
	}
}
