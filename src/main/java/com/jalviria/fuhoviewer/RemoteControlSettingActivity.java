/*
 * Edits eight remote-control entries, each kept as a "label:code" string whose code is one of S,
 * F, U, N, L, R or B. onCreate fills strRMAction from the semicolon-joined string that
 * SettingsInfo stores, or from built-in defaults when that string is null or empty.
 * MyGroupViewAdapter shows one row per slot and opens showMyStyle on a tap. Saving in that dialog
 * rewrites the slot, refreshes the list and persists all slots through Save.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RemoteControlSettingActivity extends Activity {
	//Message List
	String[] strRMAction = new String[8];

	ListView llListView;
	MyGroupViewAdapter group_adapter = null;

	//BUTTON
	ImageButton ibBack;

	SettingsInfo settingsInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_control_setting);
		

		if( Util.IS_IPAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		llListView = (ListView)findViewById(R.id.lvRMList);
		ibBack = (ImageButton)findViewById(R.id.ibBack);
		

		//Settings Information
		settingsInfo = new SettingsInfo("");	
	
		// The stored string is split on ";" into slots, so "Stop:S;Up:U" fills only slots 0 and 1,
		// and the loop bound drops any parts past the eighth.
		String strNetcam = settingsInfo.getRM_Define();
		
		
		if( strNetcam!=null && !strNetcam.equals("") ) {
			String temp[] = strNetcam.split(";");
			for(int i=0; i < temp.length && i < strRMAction.length; i++){
				strRMAction[i] = temp[i];
			}
		}else{
			// The defaults list the seven commands in spinner order, with stop repeated in the
			// last slot.
			strRMAction[0] = getResources().getString(R.string.RM_stop) +":S" ;
			strRMAction[1] = getResources().getString(R.string.RM_far) +":F" ;
			strRMAction[2] = getResources().getString(R.string.RM_up) +":U" ;
			strRMAction[3] = getResources().getString(R.string.RM_near) +":N" ;
			strRMAction[4] = getResources().getString(R.string.RM_left) +":L" ;
			strRMAction[5] = getResources().getString(R.string.RM_right) +":R" ;
			strRMAction[6] = getResources().getString(R.string.RM_bottom) +":B" ;
			strRMAction[7] = getResources().getString(R.string.RM_stop) +":S" ;
		}
		

		this.btnListener();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Records this screen in Util's static fields while it is in the foreground.
		Util.CurrentActivityType = "SETTING";
		Util.CurrentActivity = this;
		
		
		// A fresh adapter on each resume reads strRMAction directly, so slot edits show up without
		// copying.
		group_adapter = new MyGroupViewAdapter();
		llListView.setAdapter(group_adapter);
		group_adapter.notifyDataSetChanged();

	}

	
	/**
	 * position is the slot index and strCmd its code letter; the dialog opens with the slot's
	 * label and the matching spinner entry already filled in.
	 */
	private void showMyStyle(final int position, String strCmd) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View v = View.inflate(this, R.layout.rm_select, null);
		dialog.setView(v);
		final EditText etName  = (EditText) v.findViewById(R.id.edName);
		final Spinner spnCMD = (Spinner) v.findViewById(R.id.spncmd);
		Button btnSave    = (Button) v.findViewById(R.id.btnSave);
		Button btnCancel  = (Button) v.findViewById(R.id.btnCancel);
		
		
		// The label is the text before the first ":".
		etName.setText(strRMAction[position].split(":")[0]);

		
	     //spn ----------------------------------------------------------
				//Load the command list into the spinner.
		        List<String> strLastCMD = new ArrayList<String>();
		        // Util.getRM_POS_Action turns the spinner position into a code letter and
		        // Util.getRM_Action_POS turns it back, so the entries keep the order S, F, U, N,
		        // L, R, B that the defaults use.
		        strLastCMD.add(getResources().getString(R.string.RM_stop));
		        strLastCMD.add(getResources().getString(R.string.RM_far));
		        strLastCMD.add(getResources().getString(R.string.RM_up));
		        strLastCMD.add(getResources().getString(R.string.RM_near));
		        strLastCMD.add(getResources().getString(R.string.RM_left));
		        strLastCMD.add(getResources().getString(R.string.RM_right));
		        strLastCMD.add(getResources().getString(R.string.RM_bottom));
		        ArrayAdapter<String> LastCMDAdapter;
				LastCMDAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_dropdown_item_1line, strLastCMD );


				spnCMD.setAdapter(LastCMDAdapter);
				
		
		int pos = Util.getRM_Action_POS(strCmd);
		
		spnCMD.setSelection(pos);
		
		
		
	
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// ":" and ";" are removed because they separate label from code and slot from
				// slot; "A:B;" becomes "AB".
				String strName = etName.getText().toString().replace(":", "").replace(";", "");
				int iPOS = spnCMD.getSelectedItemPosition();
				
				
				Log.i("TAG", "btnSave.setOnClickListener 001:"+strName+","+iPOS);
				
				// A name that is empty after stripping is refused with a toast, and the dialog
				// stays open.
				if (TextUtils.isEmpty(strName)) {
					Toast.makeText(RemoteControlSettingActivity.this, getResources().getString(R.string.RM_msg1), Toast.LENGTH_LONG).show();
				} else {

					String strAction = Util.getRM_POS_Action(iPOS);
					// The slot is replaced before notifyDataSetChanged and Save, so both the row
					// and the stored string get the new value.
					strRMAction[position] = strName + ":" + strAction;
					
					
					group_adapter.notifyDataSetChanged();
					Save();
					dialog.dismiss();
				}
				
			}
		});
		
		
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
							dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	
	/**
	 * Joins all eight slots with ";" in slot order, for example "Stop:S;Far:F;...", which is the
	 * format onCreate splits.
	 */
	private void Save(){
		String strRMall = "";
		for(int i=0;i<strRMAction.length;i++){
			if(strRMall.equals("")){
				strRMall = strRMAction[i];
			}else{
				strRMall = strRMall+";"+ strRMAction[i];
			}
		}
		
		
		new SettingsInfo("").setRM_Define(strRMall);
		
	}
	
	


	public class MyGroupViewAdapter extends BaseAdapter {

		public boolean isEnabled(int position){
			return true;
		}
		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return strRMAction[position];
		}

		public int getCount() {
			return strRMAction.length;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			try{
				// A new row is inflated on every call; convertView is not reused.
				convertView = LayoutInflater.from(RemoteControlSettingActivity.this).inflate(R.layout.rm_detail_list, null);
				
				TextView tv_Cmd = (TextView) convertView.findViewById(R.id.tvCmd);
				TextView tv_Description = (TextView) convertView.findViewById(R.id.tvDescription);

				Button btnNumber = (Button) convertView.findViewById(R.id.btnNum);
				// Rows are numbered from 1, while slots are indexed from 0.
				btnNumber.setText(String.valueOf(position + 1));

				String[] temp = strRMAction[position].split(":");
				

				tv_Cmd.setText(temp[0]);

				String strDes = getResources().getString(R.string.RM_cmd) + ":";

				// A code letter outside these seven leaves the description as the command prefix
				// alone.
				if (temp[1].equals("S")) {
					strDes = strDes + getResources().getString(R.string.RM_stop);
				} else if (temp[1].equals("F")) {
					strDes = strDes + getResources().getString(R.string.RM_far);
				} else if (temp[1].equals("U")) {
					strDes = strDes + getResources().getString(R.string.RM_up);
				} else if (temp[1].equals("N")) {
					strDes = strDes + getResources().getString(R.string.RM_near);
				} else if (temp[1].equals("L")) {
					strDes = strDes + getResources().getString(R.string.RM_left);
				} else if (temp[1].equals("R")) {
					strDes = strDes + getResources().getString(R.string.RM_right);
				} else if (temp[1].equals("B")) {
					strDes = strDes + getResources().getString(R.string.RM_bottom);
				}
				
				tv_Description.setText(strDes);
				
				// The label, the description and the number button all open the same dialog. The
				// slot is split again at click time, so the dialog sees any edit made since the
				// row was bound.
				tv_Cmd.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
							String[] temp1 = strRMAction[position].split(":");
							
							
							showMyStyle(position, temp1[1]);
						
					}
				});
				
				
				tv_Description.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String[] temp1 = strRMAction[position].split(":");
						showMyStyle(position, temp1[1]);
					}
				});

				
				btnNumber.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
							String[] temp1 = strRMAction[position].split(":");
							
							showMyStyle(position, temp1[1]);
						
					}
				});
				
				
			}catch(Exception e){
				// Any exception while filling the row, such as a slot without ":" or a null slot,
				// is printed, and the partly filled row is still returned.
				e.printStackTrace();
			}

			return convertView;

		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * Wires the back button to close this screen.
	 */
	void btnListener() {
		
		ibBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	
}
