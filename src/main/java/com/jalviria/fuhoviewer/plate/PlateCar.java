/*
 * Holds one plate entry, made of a plate number, a name, a type and a start/end time window,
 * exposed through getters and setters.
 */
package com.jalviria.fuhoviewer.plate;

public class PlateCar {

    private long startTime = 0;
    private long endTime = 0;

    /**
     * Returns a new array on each call, start at index 0 and end at index 1; both times stay 0
     * until set.
     */
    public long[] getControlTime() {
        return new long[]{startTime,endTime};
    }
    public long getStartDate(){
        return startTime;
    }
    public long getEndDate(){
        return endTime;
    }

    public String getPlateNumber() {
        return plateNumber;
    }
    public String getName() {
        return name;
    }
    public void setControlTime(long start, long end) {
        this.startTime=start;
        this.endTime=end;
    }

    public String getType() {
        return type;
    }
    /**
     * These strings stay null until their setters run.
     */
    private String plateNumber;
    private String name;
    private String type;
    public void setPlateNumber(String mPlateNumber) {
        this.plateNumber = mPlateNumber;
    }
    public void setStartDate(long start) {this.startTime=start;}
    public void setEndDate(long end) {this.endTime=end;}
    public void setName(String mName) {
        this.name = mName;
    }
    public void setType(String mType) {
        this.type = mType;
    }



}
