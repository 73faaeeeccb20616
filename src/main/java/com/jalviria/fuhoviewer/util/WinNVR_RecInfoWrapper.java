/*
 * Bundles record-info items keyed by string, a flat ArrayList of the same item type, the device
 * names and the selected device into one holder with public fields, filled by the constructor.
 */
package com.jalviria.fuhoviewer.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WinNVR_RecInfoWrapper {
    public WinNVR_RecInfoWrapper(Map<String, List<CM_RecInfoItemEx>> map, ArrayList<CM_RecInfoItemEx> list, List<String> deviceNameList, String selectDevice) {
        this.map = map;
        this.list = list;

        this.deviceNameList = deviceNameList;
        this.selectDevice = selectDevice;
    }

    public Map<String, List<CM_RecInfoItemEx>> map;
    public ArrayList<CM_RecInfoItemEx> list;

    public List<String> deviceNameList;
    public String selectDevice;
}
