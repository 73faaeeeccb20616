/*
 * Mutable holder for one recording-info entry: device identifiers, channel details, a login name
 * and password, three port numbers, a record index and an alias. Fields are public and each has a
 * plain getter and setter, so callers may use either route. Nothing is validated or derived.
 */
package com.jalviria.fuhoviewer.util;

public class CM_RecInfoItemEx {
    public String winnvr_deviceid;
    public String deviceid;
    /**
     * Kept as a String like chn_number, so callers must parse it before doing arithmetic.
     */
    public String chn_count;
    public String vehicleid;
    public String drivername;
    public String dev_type;
    public String net_userid;
    public String net_passwd;
    /**
     * The int fields read 0 until set, while unset String fields read null.
     */
    public int soap_port;
    public int web_port;
    public int svr_port;
    public int rec_index;
    public String chn_number;
    public String rec_alias;

    /**
     * Getters return the field as stored, with no formatting.
     */
    public String getWinnvr_deviceid() {
        return winnvr_deviceid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getChn_count() {
        return chn_count;
    }

    public String getVehicleid() {
        return vehicleid;
    }

    public String getDrivername() {
        return drivername;
    }

    public String getDev_type() {
        return dev_type;
    }

    public String getNet_userid() {
        return net_userid;
    }

    public String getNet_passwd() {
        return net_passwd;
    }

    public int getSoap_port() {
        return soap_port;
    }

    public int getWeb_port() {
        return web_port;
    }

    public int getSvr_port() {
        return svr_port;
    }

    public int getRec_index() {
        return rec_index;
    }

    public String getChn_number() {
        return chn_number;
    }

    public String getRec_alias() {
        return rec_alias;
    }

    /**
     * Setters store the value as given, null included, with no checks on ranges such as port
     * numbers.
     */
    public void setWinnvr_deviceid(String winnvr_deviceid) {
        this.winnvr_deviceid = winnvr_deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setChn_count(String chn_count) {
        this.chn_count = chn_count;
    }

    public void setVehicleid(String vehicleid) {
        this.vehicleid = vehicleid;
    }

    public void setDrivername(String drivername) {
        this.drivername = drivername;
    }

    public void setDev_type(String dev_type) {
        this.dev_type = dev_type;
    }

    public void setNet_userid(String net_userid) {
        this.net_userid = net_userid;
    }

    public void setNet_passwd(String net_passwd) {
        this.net_passwd = net_passwd;
    }

    public void setSoap_port(int soap_port) {
        this.soap_port = soap_port;
    }

    public void setWeb_port(int web_port) {
        this.web_port = web_port;
    }

    public void setSvr_port(int svr_port) {
        this.svr_port = svr_port;
    }

    public void setRec_index(int rec_index) {
        this.rec_index = rec_index;
    }

    public void setChn_number(String chn_number) {
        this.chn_number = chn_number;
    }

    public void setRec_alias(String rec_alias) {
        this.rec_alias = rec_alias;
    }
}
