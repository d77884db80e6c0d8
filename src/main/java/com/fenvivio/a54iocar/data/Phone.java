/*
 * Holds this handset's identity and app settings as one LitePal row: the Bluetooth MAC that
 * identifies the device, the push token, the selected car, and map, time, sound, unit, language
 * and developer options. Every field but pushUID starts with a Java initializer, so a new Phone
 * can be used before it is saved. MyFirebaseMessagingService reads the row with id 1 as this
 * phone's config, creates a Phone when there is none, stores the push token in it and saves it.
 */
package com.fenvivio.a54iocar.data;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/*
    本手机对象，包含软件的配置信息。
 */

public class Phone extends LitePalSupport {
    /**
     * Unique column, so a second Phone saved with the same MAC conflicts with the first. That
     * includes two objects both left at the initial value.
     */
    @Column(defaultValue = "00:00:00:00:00:00", unique = true)
    private String macAddress="00:00:00:00:00:00";      //蓝牙的macaddress，可以唯一标示安卓设备
    /**
     * Has no initializer or default, so it is null until a token is stored through setPushUID.
     */
    private String pushUID;                             //firebase的push uid
    /**
     * Boxed Integer in a NOT NULL column. Passing null to the setter leaves a value the column
     * will not accept when saved.
     */
    @Column(defaultValue = "0", nullable = false)
    private Integer currentSelectedCarId=0;             //当前选中的车辆，云端服务器的车辆ID

    //软件配置信息
    @Column(defaultValue = "1", nullable = false)
    private boolean mapFollow=true;                     //软件设置，地图上是否跟随启动
    @Column(defaultValue = "true", nullable = false)
    private boolean timeMode=true;                      //软件设置，真24小时制false,AMPM制true
    @Column(defaultValue = "true", nullable = false)
    private boolean voiceAlarm=true;                    //软件设置，声音提醒true,静音false
    /**
     * unit and language are plain ints with no range check, so values outside the codes in their
     * comments are stored as given.
     */
    @Column(defaultValue = "1", nullable = false)
    private int unit=1;                                 //软件基本单位，米1，码0
    @Column(defaultValue = "0", nullable = false)
    private int language=0;                             //软件设置语言   0跟随设备，1中文，2繁體中文，3英文
    private int systemLanguage=0;                       //是否跟随系统语言，1是，0否
    @Column(defaultValue = "https://carcloud.example/Car/", nullable = false)
    private String urlPrefix="https://carcloud.example/Car/";  //url
    @Column(defaultValue = "0", nullable = false)
    private int devUser=0;                              //是否是开发模式，0否，1是
    @Column(defaultValue = "1", nullable = false)
    private int receiveTheftAlarm=1;                    //是否接收防盗告警，0否，1是

    public int getReceiveTheftAlarm() {
        return receiveTheftAlarm;
    }

    public void setReceiveTheftAlarm(int receiveTheftAlarm) {
        this.receiveTheftAlarm = receiveTheftAlarm;
    }

    public int getDevUser() {
        return devUser;
    }

    public void setDevUser(int devUser) {
        this.devUser = devUser;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }



    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getPushUID() {
        return pushUID;
    }

    public void setPushUID(String pushUID) {
        this.pushUID = pushUID;
    }

    public Integer getCurrentSelectedCarId() {
        return currentSelectedCarId;
    }

    public void setCurrentSelectedCarId(Integer currentSelectedCarId) {
        this.currentSelectedCarId = currentSelectedCarId;
    }

    /**
     * Boolean getters use the get prefix, not is. They return primitives, so they never give null.
     */
    public boolean getMapFollow() {
        return mapFollow;
    }

    public void setMapFollow(boolean mapFollow) {
        this.mapFollow = mapFollow;
    }

    public boolean getTimeMode() {
        return timeMode;
    }
    public boolean getVoiceAlarm() {
        return voiceAlarm;
    }
    public void setTimeMode(boolean timeMode) {
        this.timeMode = timeMode;
    }

    public void setVoiceAlarm(boolean voiceAlarm) {
        this.voiceAlarm = voiceAlarm;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
    public int getSystemLanguage() {
        return systemLanguage;
    }

    public void setSystemLanguage(int systemLanguage) {
        this.systemLanguage = systemLanguage;
    }
}
