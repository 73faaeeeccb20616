/*
 * Holds one face record, made of an index, a name, a description and a start/end time window, with
 * getters and setters; the copy constructor duplicates all five fields into a new instance.
 */
package com.jalviria.fuhoviewer.face;

public class FaceData {
    String idx = "";
    String name = "";
    private String desc = "";
    private long startTime = 0;
    private long endTime = 0;
    public FaceData(){}
    public FaceData(FaceData data){
        this.idx = data.idx;
        this.name = data.name;
        this.desc = data.desc;
        this.startTime = data.startTime;
        this.endTime = data.endTime;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns a fresh two-element array on each call, start at index 0 and end at index 1, so
     * changing it leaves the record untouched.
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
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public void setStartDate(long start) {this.startTime=start;}
    public void setEndDate(long end) {this.endTime=end;}
    public void setControlTime(long start, long end) {
        this.startTime=start;
        this.endTime=end;
    }

}
