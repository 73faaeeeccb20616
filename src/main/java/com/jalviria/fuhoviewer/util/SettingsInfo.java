/*
 * Persists per-device and app-wide settings as small text files in the app's private files
 * directory, one value per file. Instance methods build file names from the device name held in
 * Name, as "Dev_<Name>_<key>.dat", while static methods use fixed names shared by all devices. All
 * reads, writes, renames and deletes go through the private helpers near the end, which reach
 * storage through the application context of DeviceListActivity.mainActivity, so that field must
 * be set before most calls. Values are stored and returned as strings, and a missing file reads
 * back as null. The no-argument constructor also runs a one-time migration from older unprefixed
 * files.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;

import com.jalviria.fuhoviewer.DeviceListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;

/**
 * Each instance is a handle onto one device's settings: it keeps only the device name, and every
 * getter reads the file afresh. Two instances with the same name therefore see each other's writes
 * at once.
 */
public class SettingsInfo implements Serializable {

    /**
     * Every instance getter and setter builds its file name from this value. Changing it without
     * moving the files, as setName does, points the instance at a different, possibly empty, set
     * of files.
     */
    String Name = "";
    String GCM = "PushCheck.dat";
    String MainStream = "MainStreamCheck.dat";

    /**
     * Appended straight after the name, so it carries its own leading underscore: with Name "DVR0"
     * the file is "Dev_DVR0_IsClickDeviceType.dat".
     */
    String IS_CLICK_DEVICE_TYPE = "_IsClickDeviceType.dat";

    /**
     * Static names are app-wide files not tied to any device; Name.dat records which device the
     * no-argument constructor loads.
     */
    static String NAME_FILE_NAME = "Name.dat";
    static String CHANNEL_FILE_NAME = "Channel.dat";
    static String VIEW_FOCUS_FILE_NAME = "ViewFocus.dat";
    static String CHANNEL_AMT_FILE_NAME = "ChannelAmt.dat";
    static String IS_CHANG_DATA_NAME = "ChangData.dat";
    /**
     * Used as a suffix in the same way as IS_CLICK_DEVICE_TYPE, giving
     * "Dev_<Name>_IsClickAudio.dat".
     */
    static String NAME_FILE_AUDIO = "_IsClickAudio.dat";

    /**
     * Names ending in 0 are older single-device files; the matching get...0 methods read each one
     * once and then delete it.
     */
    String RtSP_FILE_NAME0 = "IsRtsp.dat";
    String IP_FILE_NAME0 = "IP.dat";
    String PORT_FILE_NAME0 = "Port.dat";
    String CMD_PORT_FILE_NAME0 = "CmdPort.dat";
    String ACCOUNT_FILE_NAME0 = "Account.dat";
    String PASSWORD_FILE_NAME0 = "Password.dat";
    String CHANNEL_SELECT_FILE_NMAE0 = "ChannelSelect.dat";
    String CHANNEL_SHOW_NAME0 = "ChannelShow.dat";
    static String NVR_UID_SELECT_NAME = "NVRUIDSelect.dat";
    static String NVR_MAC_ADDRESS = "NVRMACAddress.dat";
    static String AUTODETECTDISPLAY_FILE_NAME = "AutoDetectDisplay.dat";
    static String UID_DATA_NAME = "UID.dat";
    static String WINDES_UPDATE_FILE_NAME = "isUpdate.dat";


    /**
     * 0 is the value of Context.MODE_PRIVATE, so openFileOutput creates files private to the app
     * and replaces any earlier content instead of appending to it.
     */
    static int MODE_PRIVATE = 0;

    /**
     * Wraps an existing device name without touching storage. A null argument falls back to
     * "DVR0", so Name is never null after construction.
     */
    public SettingsInfo(String Name) {
        this.Name = Name;
        if (Name == null)
            this.Name = "DVR0";
    }

    /**
     * Loads the device recorded as current in Name.dat. When nothing is stored, Name must be set
     * to "DVR0" before the migration, because the setters it calls build file names from Name;
     * saving the name afterwards means later instances find it and skip the migration.
     */
    public SettingsInfo() {
        Name = getCurrDeviceName();
        if (Name == null) {
            Name = "DVR0";
            transferOutOfDateData();
            setCurrDeviceName(Name);
        }
    }

    // Moves settings from the old single-device files into the per-device files.
    private void transferOutOfDateData() {
        // A legacy IP also marks the device as TYPE_DVR48, stored as the string "1". Each other
        // legacy value is copied only when its file existed. Every get...0 call deletes its legacy
        // file, so these values are not found a second time.
        String buf = getIP0();
        if (buf != null) {
            setType(Integer.toString(DeviceType.TYPE_DVR48));
            setIP(buf);
        }
        buf = getPort0();
        if (buf != null)
            setPort(buf);
        buf = getCmdPort0();
        if (buf != null)
            setCmdPort(buf);
        buf = getUserAccount0();
        if (buf != null)
            setUserAccount(buf);
        buf = getUserPassword0();
        if (buf != null)
            setUserPassword(buf);
    }

    /**
     * Moves each listed per-device file from the old "Dev_<Name>_" prefix to the new one, then
     * adopts the new name. For example, renaming "DVR0" to "Car1" moves "Dev_DVR0_IP.dat" to
     * "Dev_Car1_IP.dat". Only the suffixes listed here follow a rename, so a new per-device key
     * must be added to this list to move with it. renameFile skips absent files and catches its
     * own errors.
     */
    public boolean setName(String Name) {
        try {
            renameFile("Dev_" + this.Name + "_Type.dat", "Dev_" + Name + "_Type.dat");
            renameFile("Dev_" + this.Name + "_IP.dat", "Dev_" + Name + "_IP.dat");
            renameFile("Dev_" + this.Name + "_Port.dat", "Dev_" + Name + "_Port.dat");
            renameFile("Dev_" + this.Name + "_CmdPort.dat", "Dev_" + Name + "_CmdPort.dat");
            renameFile("Dev_" + this.Name + "_Acc.dat", "Dev_" + Name + "_Acc.dat");
            renameFile("Dev_" + this.Name + "_Pwd.dat", "Dev_" + Name + "_Pwd.dat");
            renameFile("Dev_" + this.Name + "_VehicleID.dat", "Dev_" + Name + "_VehicleID.dat");
            renameFile("Dev_" + this.Name + "_ChannelSelect.dat", "Dev_" + Name + "_ChannelSelect.dat");
            renameFile("Dev_" + this.Name + "_ChannelShow.dat", "Dev_" + Name + "_ChannelShow.dat");
            renameFile("Dev_" + this.Name + "_IsClickVehicleID.dat", "Dev_" + Name + "_IsClickVehicleID.dat");
            renameFile("Dev_" + this.Name + "_DeviceID.dat", "Dev_" + Name + "_DeviceID.dat");

            renameFile("Dev_" + this.Name + "_PushCheck.dat", "Dev_" + Name + "_PushCheck.dat");
            renameFile("Dev_" + this.Name + NAME_FILE_AUDIO, "Dev_" + Name + NAME_FILE_AUDIO);
            renameFile("Dev_" + this.Name + "_ChannelShowWinNVR.dat", "Dev_" + Name + "_ChannelShowWinNVR.dat");
            renameFile("Dev_" + this.Name + "_SelectDeviceChCountWinNVR.dat", "Dev_" + Name + "_SelectDeviceChCountWinNVR.dat");
            renameFile("Dev_" + this.Name + "_UID.dat", "Dev_" + Name + "_UID.dat");
            renameFile("Dev_" + this.Name + "_NVRUIDSelect.dat", "Dev_" + Name + "_NVRUIDSelect.dat");
            renameFile("Dev_" + this.Name + "_IsT06.dat", "Dev_" + Name + "_IsT06.dat");
            renameFile("Dev_" + this.Name + "_IsT06IO.dat", "Dev_" + Name + "_IsT06IO.dat");
            renameFile("Dev_" + this.Name + "_DoorSecurity.dat", "Dev_" + Name + "_DoorSecurity.dat");
            renameFile("Dev_" + this.Name + "_Smooth.dat", "Dev_" + Name + "_Smooth.dat");
            renameFile("Dev_" + this.Name + "_CloudRecode.dat", "Dev_" + Name + "_CloudRecode.dat");
            renameFile("Dev_" + this.Name + "_CloudPassword.dat", "Dev_" + Name + "_CloudPassword.dat");
            renameFile("Dev_" + this.Name + "_VehicleGKHttpPort.dat", "Dev_" + Name + "_VehicleGKHttpPort.dat");
            renameFile("Dev_" + this.Name + "_WinNVRType.dat", "Dev_" + Name + "_WinNVRType.dat");

            // Name changes only after every rename call, so an exception escaping the calls above
            // leaves the instance on its old name and returns false.
            this.Name = Name;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Setters share one pattern: write the value to the device's file and return true. They return
     * false only if an exception escapes WriteStringToFile, which catches and prints its own
     * exceptions.
     */
    public boolean setSelectChannel(String Channel) {
        try {
            WriteStringToFile("Dev_" + Name + "_ChannelSelect.dat", Channel);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setShowChannel(String ChannelShow) {
        try {
            WriteStringToFile("Dev_" + Name + "_ChannelShow.dat", ChannelShow);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public boolean setShowChannelWinNVR(String ChannelShow) {
        try {
            WriteStringToFile("Dev_" + Name + "_ChannelShowWinNVR.dat", ChannelShow);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public boolean setSelectDeviceChCountWinNVR(String SelectDeviceChCount) {
        try {
            WriteStringToFile("Dev_" + Name + "_SelectDeviceChCountWinNVR.dat", SelectDeviceChCount);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The type is stored as the decimal string of a DeviceType constant, for example "1" for
     * TYPE_DVR48, and getType returns that string unparsed.
     */
    public boolean setType(String Type) {
        try {
            WriteStringToFile("Dev_" + Name + "_Type.dat", Type);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public boolean setIP(String IP) {
        try {
            WriteStringToFile("Dev_" + Name + "_IP.dat", IP);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setPort(String Port) {
        try {
            WriteStringToFile("Dev_" + Name + "_Port.dat", Port);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public boolean setCmdPort(String CmdPort) {
        try {
            WriteStringToFile("Dev_" + Name + "_CmdPort.dat", CmdPort);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setUserAccount(String UserAccount) {
        try {
            WriteStringToFile("Dev_" + Name + "_Acc.dat", UserAccount);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public boolean setUserPassword(String UserPassword) {
        try {
            WriteStringToFile("Dev_" + Name + "_Pwd.dat", UserPassword);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setVehicleID(String VehicleID) {
        try {
            WriteStringToFile("Dev_" + Name + "_VehicleID.dat", VehicleID);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setDeviceID(String DeviceID) {
        try {
            WriteStringToFile("Dev_" + Name + "_DeviceID.dat", DeviceID);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Like the other per-device getters, returns null when the file has never been written, so
     * callers must handle null as well as the stored text.
     */
    public String getUseBaiduMap() {
        return ReadStringFromFile("Dev_" + Name + "_IsBaiduMap.dat");
    }

    public boolean setUseBaiduMap(String UseBaiduMap) {
        try {
            WriteStringToFile("Dev_" + Name + "_IsBaiduMap.dat", UseBaiduMap);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setIsClickAudio(String IsClickAudio) {
        try {
            WriteStringToFile("Dev_" + Name + NAME_FILE_AUDIO, IsClickAudio);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public boolean setIsClickVehicleID(String IsClickVehicleID) {
        try {
            WriteStringToFile("Dev_" + Name + "_IsClickVehicleID.dat", IsClickVehicleID);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setGcm(String Gcm) {
        try {
            WriteStringToFile("Dev_" + Name + "_PushCheck.dat", Gcm);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses its own file, separate from setGcm's "_PushCheck.dat", so the two flags are
     * independent.
     */
    public boolean setDXGcm(String Gcm) {
        try {
            WriteStringToFile("Dev_" + Name + "_DXPushCheck.dat", Gcm);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setMainStream(String MainStream) {
        try {
            WriteStringToFile("Dev_" + Name + "_MainStreamCheck.dat", MainStream);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static and device-independent: this decides which device a later no-argument constructor
     * loads.
     */
    public static boolean setCurrDeviceName(String Name) {
        try {
            WriteStringToFile(NAME_FILE_NAME, Name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setChannel(String Channel) {
        try {
            WriteStringToFile(CHANNEL_FILE_NAME, Channel);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Despite its name this writes the flag to ChangData.dat; getIsInitChangData reads it back.
     */
    public static boolean IsInitData(String isFirstTime) {
        try {
            WriteStringToFile(IS_CHANG_DATA_NAME, isFirstTime);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setViewFocus(String ViewFocus) {
        try {
            WriteStringToFile(VIEW_FOCUS_FILE_NAME, ViewFocus);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setChannelAmt(String ChannelAmt) {
        try {
            WriteStringToFile(CHANNEL_AMT_FILE_NAME, ChannelAmt);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The boolean is stored as "1" or "0", which getIsAutoDetectDisplay interprets.
     */
    public static boolean setIsAutoDetectDisplay(boolean isAutoDetectDisplay) {
        String isCheck = "0";
        if (isAutoDetectDisplay)
            isCheck = "1";
        try {
            WriteStringToFile(AUTODETECTDISPLAY_FILE_NAME, isCheck);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The only getter that does not touch storage; it returns the name cached in this instance.
     */
    public String getName() {
        return Name;
    }

    /**
     * Reads the per-device file, unlike getChannelSelect further down, which reads and deletes the
     * legacy global file.
     */
    public String getSelectChannel() {
        return ReadStringFromFile("Dev_" + Name + "_ChannelSelect.dat");
    }

    public String getShowChannel() {
        return ReadStringFromFile("Dev_" + Name + "_ChannelShow.dat");
    }

    
    public String getShowChannelWinNVR() {
        return ReadStringFromFile("Dev_" + Name + "_ChannelShowWinNVR.dat");
    }
    
    public String getSelectDeviceChCountWinNVR() {
        return ReadStringFromFile("Dev_" + Name + "_SelectDeviceChCountWinNVR.dat");
    }

    public String getType() {
        return ReadStringFromFile("Dev_" + Name + "_Type.dat");
    }

    public String getIP() {
        return ReadStringFromFile("Dev_" + Name + "_IP.dat");
    }

    public String getPort() {
        return ReadStringFromFile("Dev_" + Name + "_Port.dat");
    }

    public String getCmdPort() {
        return ReadStringFromFile("Dev_" + Name + "_CmdPort.dat");
    }

    public String getUserAccount() {
        return ReadStringFromFile("Dev_" + Name + "_Acc.dat");
    }

    public String getUserPassword() {
        return ReadStringFromFile("Dev_" + Name + "_Pwd.dat");
    }

    public String getIsClickAudio() {
        return ReadStringFromFile("Dev_" + Name + NAME_FILE_AUDIO);
    }

    public String getGcm() {
        return ReadStringFromFile("Dev_" + Name + "_PushCheck.dat");
    }

    public String getDXGcm() {
        return ReadStringFromFile("Dev_" + Name + "_DXPushCheck.dat");
    }

    public String getMainStream() {
        return ReadStringFromFile("Dev_" + Name + "_MainStreamCheck.dat");
    }

    public String getIsClickVehicleID() {
        return ReadStringFromFile("Dev_" + Name + "_IsClickVehicleID.dat");
    }

    public String getVehicleID() {
        return ReadStringFromFile("Dev_" + Name + "_VehicleID.dat");
    }

    public String getDeviceID() {
        return ReadStringFromFile("Dev_" + Name + "_DeviceID.dat");
    }


    /**
     * Returns null until setCurrDeviceName or the no-argument constructor has written Name.dat.
     */
    public static String getCurrDeviceName() {
        return ReadStringFromFile(NAME_FILE_NAME);
    }

    public static String getUserChannel() {
        return ReadStringFromFile(CHANNEL_FILE_NAME);
    }

    public static String getViewFocus() {
        return ReadStringFromFile(VIEW_FOCUS_FILE_NAME);
    }

    public static String getIsInitChangData() {
        return ReadStringFromFile(IS_CHANG_DATA_NAME);
    }

    public static String getUserChannelAmt() {
        return ReadStringFromFile(CHANNEL_AMT_FILE_NAME);
    }

    /**
     * Only an exact "0" means off. A missing file or a read failure yields null, and
     * "0".equals(null) is false, so the default is true; "1" or any other text also gives true.
     */
    public static boolean getIsAutoDetectDisplay() {
        return !("0".equals(ReadStringFromFile(AUTODETECTDISPLAY_FILE_NAME)));
    }

    /**
     * Resolves storage through mainActivity's application context. The finally block closes the
     * writer and the stream even when write throws, and any exception, such as null content or an
     * unset activity, is printed and swallowed, so callers never see a failure.
     */
    private static void WriteStringToFile(String FILENAME, String content) {
        try {
            FileOutputStream fos = DeviceListActivity.mainActivity.getApplicationContext().openFileOutput(FILENAME, MODE_PRIVATE);
            // No charset is given, so the platform default encoding is used; the readers below
            // build their InputStreamReader the same way, so text round-trips.
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            try {
                osw.write(content);
                osw.flush();
            } finally {
                osw.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same write as the private helper, but with a Context supplied by the caller, so it does not
     * depend on DeviceListActivity.mainActivity being set.
     */
    public static void WriteStringToFile(String FILENAME, String content, Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(FILENAME, MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(content);
            osw.flush();
            osw.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public counterpart of the private reader for callers with their own Context. It uses a fixed
     * 50-char buffer and the same non-zero-char length rule.
     */
    public static String ReadStringFromFile(String FILENAME, Context context) {
        String result = null;
        try {
            char text[] = new char[50];
            File f = new File(context.getFilesDir(), FILENAME);
            // The existence check lets an absent file return null directly instead of throwing
            // from openFileInput and printing a stack trace.
            if (f.exists() == false)
                return null;
            FileInputStream fis = context.openFileInput(FILENAME);
            InputStreamReader isr = new InputStreamReader(fis);
            isr.read(text);
            int count = 0;
            for (int i = 0; i < 50; i++) {
                if (text[i] != 0)
                    count++;
            }
            result = String.copyValueOf(text, 0, count);
            isr.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The default buffer is 50 chars; the token and RMDefine getters pass 256 because their values
     * may be longer.
     */
    private static String ReadStringFromFile(String FILENAME) {
        return ReadStringFromFile(FILENAME, 50);
    }

    /**
     * A single read call puts at most size chars into a zero-filled buffer. Example: a file
     * holding "8080" leaves '8','0','8','0' followed by zeros, so count is 4 and the result is
     * "8080". Text longer than size is cut to size chars. result is assigned only after the copy,
     * so an exception anywhere returns null.
     */
    private static String ReadStringFromFile(String FILENAME, int size) {
        String result = null;
        try {
            // If mainActivity is null, the NullPointerException is caught below and the method
            // returns null, just as it does for a missing file.
            Context context = DeviceListActivity.mainActivity.getApplicationContext();

            char text[] = new char[size];
            File f = new File(context.getFilesDir(), FILENAME);
            if (f.exists() == false)
                return null;
            FileInputStream fis = context.openFileInput(FILENAME);
            InputStreamReader isr = new InputStreamReader(fis);
            isr.read(text);

            // Length of the stored text: the buffer's non-zero chars
            int count = 0;
            for (int i = 0; i < size; i++) {
                if (text[i] != 0)
                    count++;
            }

            result = String.copyValueOf(text, 0, count);
            isr.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Deletes only when the file exists. The result of delete is ignored, and errors are printed,
     * not thrown.
     */
    private void deleteFile(String FILENAME) {
        try {
            Context context = DeviceListActivity.mainActivity.getApplicationContext();
            File file = new File(context.getFilesDir(), FILENAME);
            if (file.exists())
                file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renames only when the source exists, so keys never written for a device are skipped quietly.
     * The boolean from renameTo is not checked, so the caller learns nothing about a failed move.
     */
    private void renameFile(String FILENAME1, String FILENAME2) {
        try {
            Context context = DeviceListActivity.mainActivity.getApplicationContext();
            File file1 = new File(context.getFilesDir(), FILENAME1);
            File file2 = new File(context.getFilesDir(), FILENAME2);
            if (file1.exists())
                file1.renameTo(file2);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Read-once: the legacy file is deleted after reading, so a second call returns null.
     * transferOutOfDateData relies on this to migrate only once.
     */
    public String getIP0() {
        String IP = ReadStringFromFile(IP_FILE_NAME0);
        deleteFile(IP_FILE_NAME0);
        return IP;
    }

    public String getPort0() {
        String Port = ReadStringFromFile(PORT_FILE_NAME0);
        deleteFile(PORT_FILE_NAME0);
        return Port;
    }

    public String getCmdPort0() {
        String CmdPort = ReadStringFromFile(CMD_PORT_FILE_NAME0);
        deleteFile(CMD_PORT_FILE_NAME0);
        return CmdPort;
    }

    public String getUserAccount0() {
        String Account = ReadStringFromFile(ACCOUNT_FILE_NAME0);
        deleteFile(ACCOUNT_FILE_NAME0);
        return Account;
    }

    public String getUserPassword0() {
        String Password = ReadStringFromFile(PASSWORD_FILE_NAME0);
        deleteFile(PASSWORD_FILE_NAME0);
        return Password;
    }

    /**
     * Reads and deletes the global legacy ChannelSelect.dat, not the per-device
     * "_ChannelSelect.dat" that getSelectChannel reads.
     */
    public String getChannelSelect() {
        String channelSelect = ReadStringFromFile(CHANNEL_SELECT_FILE_NMAE0);
        deleteFile(CHANNEL_SELECT_FILE_NMAE0);
        return channelSelect;
    }

    /**
     * Read-once like getChannelSelect: the global legacy ChannelShow.dat is deleted after reading.
     */
    public String getChannelShow() {
        String channelShow = ReadStringFromFile(CHANNEL_SHOW_NAME0);
        deleteFile(CHANNEL_SHOW_NAME0);
        return channelShow;
    }

    /**
     * Per-device value; setName moves it to the new name together with the other listed keys.
     */
    public String getUID() {
        return ReadStringFromFile("Dev_" + Name + "_UID.dat");
    }

    public boolean setUID(String uuid) {
        try {
            WriteStringToFile("Dev_" + Name + "_UID.dat", uuid);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getNVRUIDSelect() {
        return ReadStringFromFile("Dev_" + Name + "_NVRUIDSelect.dat");
    }

    public boolean setNVRUIDSelect(String uuidnvr) {
        try {
            WriteStringToFile("Dev_" + Name + "_NVRUIDSelect.dat", uuidnvr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The file name is built inline, so the static NVR_MAC_ADDRESS constant is not part of this
     * path.
     */
    public String getNVRMACAddress() {
        return ReadStringFromFile("Dev_" + Name + "_NVRMACAddress.dat");
    }

    public boolean setNVRMACAddress(String macNvrAddress) {
        try {
            WriteStringToFile("Dev_" + Name + "_NVRMACAddress.dat", macNvrAddress);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Read-once legacy flag; getIsRtsp below reads the per-device "_IsRtsp.dat" instead.
     */
    public String getIsRtsp0() {
        String IsRtsp = ReadStringFromFile(RtSP_FILE_NAME0);
        deleteFile(RtSP_FILE_NAME0);
        return IsRtsp;
    }

    public String getIsRtsp() {
        return ReadStringFromFile("Dev_" + Name + "_IsRtsp.dat");
    }

    public String getIsClickDeviceType() {
        return ReadStringFromFile("Dev_" + Name + IS_CLICK_DEVICE_TYPE);
    }

    public boolean setIsClickDeviceType(String IsClickType) {
        try {
            WriteStringToFile("Dev_" + Name + IS_CLICK_DEVICE_TYPE, IsClickType);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setIsRtsp(String isRtsp) {
        try {
            WriteStringToFile("Dev_" + Name + "_IsRtsp.dat", isRtsp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getVehicleGKSelect() {
        return ReadStringFromFile("Dev_" + Name + "_VehicleGKSelect.dat");
    }

    public boolean setVehicleGKSelect(String vehicleGKSelect) {
        try {
            WriteStringToFile("Dev_" + Name + "_VehicleGKSelect.dat", vehicleGKSelect);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getVehicleGKHttpPort() {
        return ReadStringFromFile("Dev_" + Name + "_VehicleGKHttpPort.dat");
    }

    public boolean setVehicleGKHttpPort(String gkHttpPort) {
        try {
            WriteStringToFile("Dev_" + Name + "_VehicleGKHttpPort.dat", gkHttpPort);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getVehicleGKPBPort() {
        return ReadStringFromFile("Dev_" + Name + "_VehicleGKPBPort.dat");
    }

    public boolean setVehicleGKPBPort(String gkPBPort) {
        try {
            WriteStringToFile("Dev_" + Name + "_VehicleGKPBPort.dat", gkPBPort);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * App-wide flag in isUpdate.dat, shared by all devices, so it can be called without an
     * instance.
     */
    public static String getIsUpdate() {
        return ReadStringFromFile(WINDES_UPDATE_FILE_NAME);
    }

    public static boolean setIsUpdate(String isUpdate) {
        try {
            WriteStringToFile(WINDES_UPDATE_FILE_NAME, isUpdate);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getIsT06() {
        return ReadStringFromFile("Dev_" + Name + "_IsT06.dat");
    }

    public boolean setIsT06(String isT06) {
        try {
            WriteStringToFile("Dev_" + Name + "_IsT06.dat", isT06);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Instance method but an app-wide file: every device reads the same FCMTokenID.dat. The
     * 256-char buffer allows a value longer than the default 50.
     */
    public String getFCMTokenID() {
        return ReadStringFromFile("FCMTokenID.dat", 256);
    }

    public boolean setFCMTokenID(String fcmTokenID) {
        try {
            WriteStringToFile("FCMTokenID.dat", fcmTokenID);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * App-wide flag stored beside the token, not keyed by device name.
     */
    public String getFCMTokenIDSendFlag() {
        return ReadStringFromFile("FCMTokenIDSendFlag.dat");
    }

    public boolean setFCMTokenIDSendFlag(String fcmTokenIDSendFlag) {
        try {
            WriteStringToFile("FCMTokenIDSendFlag.dat", fcmTokenIDSendFlag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The time is kept as whatever string the caller wrote; no parsing or validation happens here.
     */
    public String getFCMConnServerTime() {
        return ReadStringFromFile("FCMConnServerTime.dat");
    }

    public boolean setFCMConnServerTime(String fcmConnServerTime) {
        try {
            WriteStringToFile("FCMConnServerTime.dat", fcmConnServerTime);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setIsDR_DVR(String isDR_DVR) {
        try {
            WriteStringToFile("Dev_" + Name + "_IsDR_DVR.dat", isDR_DVR);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getIsDR_DVR() {
        return ReadStringFromFile("Dev_" + Name + "_IsDR_DVR.dat");
    }

    /**
     * Same as the token: one app-wide file read with a 256-char buffer.
     */
    public String getRM_Define() {
        return ReadStringFromFile("RMDefine.dat", 256);
    }

    public boolean setRM_Define(String rm_define) {
        try {
            WriteStringToFile("RMDefine.dat", rm_define);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getIsT06IO() {
        return ReadStringFromFile("Dev_" + Name + "_IsT06IO.dat");
    }

    public boolean setIsT06IO(String isT06IO) {
        try {
            WriteStringToFile("Dev_" + Name + "_IsT06IO.dat", isT06IO);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The four names are kept in separate files numbered 1 to 4, each read with the default
     * 50-char buffer.
     */
    public String getName_IO1() {
        return ReadStringFromFile("Dev_" + Name + "_T06NameIO1.dat");
    }

    public String getName_IO2() {
        return ReadStringFromFile("Dev_" + Name + "_T06NameIO2.dat");
    }

    public String getName_IO3() {
        return ReadStringFromFile("Dev_" + Name + "_T06NameIO3.dat");
    }

    public String getName_IO4() {
        return ReadStringFromFile("Dev_" + Name + "_T06NameIO4.dat");
    }

    public boolean setName_IO1(String name_IO1) {
        try {
            WriteStringToFile("Dev_" + Name + "_T06NameIO1.dat", name_IO1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setName_IO2(String name_IO2) {
        try {
            WriteStringToFile("Dev_" + Name + "_T06NameIO2.dat", name_IO2);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setName_IO3(String name_IO3) {
        try {
            WriteStringToFile("Dev_" + Name + "_T06NameIO3.dat", name_IO3);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setName_IO4(String name_IO4) {
        try {
            WriteStringToFile("Dev_" + Name + "_T06NameIO4.dat", name_IO4);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setDoorSecurity(String doorSecurity) {
        try {
            WriteStringToFile("Dev_" + Name + "_DoorSecurity.dat", doorSecurity);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Per-device value, moved by setName with the other listed keys.
     */
    public String getDoorSecurity()
    {
        return ReadStringFromFile("Dev_"+Name+"_DoorSecurity.dat");
    }

    public boolean setVideoSmooth(String videoSmooth)
    {
        try{
            WriteStringToFile("Dev_"+Name+"_Smooth.dat", videoSmooth);
            return true;
        }catch (Exception e)
        {
            return false;
        }
    }

    public String getVideoSmooth()
    {
        return ReadStringFromFile("Dev_"+Name+"_Smooth.dat");
    }

    public boolean setIsCloudRecode(String isCloudRecode)
    {
        try{
            WriteStringToFile("Dev_"+Name+"_CloudRecode.dat", isCloudRecode);
            return true;
        }catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Separate from getIsOpenCloudRecode, which uses its own "_OpenCloudRecode.dat" file.
     */
    public String getIsCloudRecode()
    {
        return ReadStringFromFile("Dev_"+Name+"_CloudRecode.dat");
    }

    public boolean setIsOpenCloudRecode(String isOpenCloudRecode)
    {
        try{
            WriteStringToFile("Dev_"+Name+"_OpenCloudRecode.dat", isOpenCloudRecode);
            return true;
        }catch (Exception e)
        {
            return false;
        }
    }

    public String getIsOpenCloudRecode()
    {
        return ReadStringFromFile("Dev_"+Name+"_OpenCloudRecode.dat");
    }

    public boolean setCloudPassword(String cloudPassword)
    {
        try{
            WriteStringToFile("Dev_"+Name+"_CloudPassword.dat", cloudPassword);
            return true;
        }catch (Exception e)
        {
            return false;
        }
    }

    public String getCloudPassword()
    {
        return ReadStringFromFile("Dev_"+Name+"_CloudPassword.dat");
    }

    /**
     * Per-device value, moved by setName along with the other listed keys.
     */
    public String getWinNVRType()
    {
        return ReadStringFromFile("Dev_"+Name+"_WinNVRType.dat");
    }

    public boolean setWinNVRType(String winNVRType)
    {
        try{
            WriteStringToFile("Dev_"+Name+"_WinNVRType.dat", winNVRType);
            return true;
        }catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Numeric device kinds that are stored through setType as decimal strings. The values run from
     * 1 to 14 with no repeats, so a stored string maps back to exactly one constant once parsed.
     */
    public static final class DeviceType {
        public static final int TYPE_DVR48 = 1;
        public static final int TYPE_DVR_VEHICLE = 2;
        public static final int TYPE_IPCAM_TI = 3;
        public static final int TYPE_NVR_TI = 4;
        public static final int TYPE_DX_DVR = 5;
        public static final int TYPE_PC200_TI = 6;
        public static final int TYPE_CLOUD = 7;
        public static final int TYPE_LEXCARD = 8;
        public static final int TYPE_NK100 = 9;
        public static final int TYPE_CCHDTV = 10;
        public static final int TYPE_WINNVR = 11;
        public static final int TYPE_1648 = 12;
        public static final int TYPE_DK_DVR = 13;
        public static final int TYPE_VACRON_4G = 14;
    }

}
