/*
 * Builds a horizontal segmented tab bar from layout attributes. The constructor reads the border,
 * radius, text and item attributes, then adds one equal-width RadioButton per item. Each button
 * gets a two-state background: filled with the border colour when checked, transparent otherwise.
 * As a RadioGroup, it keeps at most one tab checked, and callers reach the buttons through
 * getadioBtn.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalviria.fuhoviewer.R;

import java.util.ArrayList;

/**
 * A row of flat tabs: one RadioButton for each entry of tab_items, drawn as a bordered segment
 * that is filled with the border colour while it is checked.
 */
public class FlatTabGroup extends RadioGroup {
    /**
     * The attrs of R.styleable.FlatTabGroup, in its order. They are found by name: aapt gives attrs
     * the first resource type, so their ids differ from the ones R.java was written with.
     */
    private static final String[] TAB_ATTRS = { "tab_border_color", "tab_border_width", "tab_items", "tab_radius",
            "tab_textColor", "tab_textSize" };
    private final ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();

    public FlatTabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The lookup array must list the attrs in the order the R.styleable.FlatTabGroup_* indices
        // assume, since the values below are read by those indices.
        int[] styleable = new int[TAB_ATTRS.length];
        for (int i = 0; i < TAB_ATTRS.length; i++) {
            // getIdentifier resolves each name at runtime in the app's own package.
            styleable[i] = context.getResources().getIdentifier(TAB_ATTRS[i], "attr", context.getPackageName());
        }
        TypedArray a = context.obtainStyledAttributes(attrs, styleable);
        int borderColor = a.getColor(R.styleable.FlatTabGroup_tab_border_color, Color.WHITE);
        // Defaults are a white border 1 px wide and square corners; text colour and size stay the
        // platform's when unset.
        int borderWidth = a.getDimensionPixelSize(R.styleable.FlatTabGroup_tab_border_width, 1);
        float radius = a.getDimension(R.styleable.FlatTabGroup_tab_radius, 0);
        ColorStateList textColor = a.getColorStateList(R.styleable.FlatTabGroup_tab_textColor);
        float textSize = a.getDimension(R.styleable.FlatTabGroup_tab_textSize, 0);
        CharSequence[] items = a.getTextArray(R.styleable.FlatTabGroup_tab_items);
        a.recycle();

        // Without tab_items the group stays empty and getadioBtn returns an empty list.
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            RadioButton tab = new RadioButton(context);
            // A unique id lets RadioGroup track which tab is checked.
            tab.setId(View.generateViewId());
            // Removes the radio circle so only the text and the background show.
            tab.setButtonDrawable(null);
            tab.setGravity(Gravity.CENTER);
            tab.setText(items[i]);
            if (textColor != null) {
                tab.setTextColor(textColor);
            }
            if (textSize > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // Only the outer corners of the first and last tabs are rounded.
            float left = i == 0 ? radius : 0;
            float right = i == items.length - 1 ? radius : 0;
            // GradientDrawable takes x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left. With three items and radius 8 px, the first tab gets {8,8,0,0,0,0,8,8},
            // the middle one all zeros and the last {0,0,8,8,8,8,0,0}. A single item gets both
            // sides rounded.
            float[] radii = { left, left, right, right, right, right, left, left };
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] { android.R.attr.state_checked }, segment(radii, borderColor, borderWidth, borderColor));
            // The empty state set matches every state, so it must come after the checked one,
            // which StateListDrawable tries first.
            background.addState(new int[0], segment(radii, Color.TRANSPARENT, borderWidth, borderColor));
            tab.setBackground(background);
            // Width 0 with weight 1 splits the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            radioButtons.add(tab);
        }
    }

    private static Drawable segment(float[] radii, int fill, int borderWidth, int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(radii);
        shape.setColor(fill);
        shape.setStroke(borderWidth, borderColor);
        return shape;
    }

    public ArrayList<RadioButton> getadioBtn() {
        return radioButtons;
    }
}
