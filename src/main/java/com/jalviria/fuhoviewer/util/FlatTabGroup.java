package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class FlatTabGroup extends RadioGroup {
    public FlatTabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrayList<RadioButton> getadioBtn() {
        return new ArrayList<RadioButton>();
    }
}
