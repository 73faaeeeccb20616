package com.jalviria.fuhoviewer.scan;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
