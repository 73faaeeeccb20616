/*
 * Callbacks through which PlateUtil reports upload flags, downloaded plate lists and status codes.
 */
package com.jalviria.fuhoviewer.plate;

import java.util.ArrayList;

public interface PlateUtilCallBack {
    void onLogcatCallBack(int returnStatus);

    void onSetPlateDataCallBack(String result);

    void onGetPlateDataCallBack(ArrayList<PlateCar> result);
}
