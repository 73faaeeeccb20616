/*
 * Describes an inclusive time window between two hour:minute points, tagged with a colour.
 */
package com.jalviria.fuhoviewer.util;

public class TimeRange {
    public int startH, startM, endH, endM, color;
    public TimeRange(int s1, int s2, int e1, int e2, int c) {
        startH=s1; startM=s2; endH=e1; endM=e2; color=c;
    }
    public boolean inRange(int h, int m) {
        // Both ends are converted to minutes of the day and included. A range whose end is earlier
        // than its start, such as 23:00 to 01:00, matches no time.
        int target = h*60+m, begin = startH*60+startM, end = endH*60+endM;
        return target >= begin && target <= end;
    }
}
