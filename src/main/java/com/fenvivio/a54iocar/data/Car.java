/*
 * Persists one car the user can see as a LitePal row: its identity from the cloud, the user's role
 * in it, its last reported position and device status, and weather where it is. The class only
 * holds data, and LitePalSupport supplies saving and querying. The @Column defaults fill columns
 * for rows written without a value, and the constructor gives a new Java object matching start
 * values before anything is loaded. Other code fills the fields through the setters and persists
 * the object with save().
 */
package com.fenvivio.a54iocar.data;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/*
    汽车对象
 */

public class Car extends LitePalSupport {
    /**
     * Unique column, so each saved row needs its own carId. New objects start at 0, so a second
     * car saved before its id is set collides with any row that already holds 0.
     */
    @Column(defaultValue = "0", unique = true)
    private Integer carId;                  //车辆ID
    /**
     * carDevId, carControllerSerNo, isAdmin, myName and relationship get neither a column default
     * nor a constructor value, so they read as null until a setter runs.
     */
    private String carDevId;                //车载机设备号
    private String carControllerSerNo;      //车载gps打卡器序列号
    @Column(defaultValue = "M4P7")
    private String carType;                 //车型
    private Boolean isAdmin;                        //我是否为此车管理员
    private String myName;                          //我在此车中的名字

    /**
     * The constructor sets the same text, so a car saved without a name and one only just created
     * both show this name in the list.
     */
    @Column(defaultValue = "Wus Car")
    private String displayCarName;                  //车名，显示在列表中的名字。

    private String relationship;                    //注册时的与车辆关系，亲属、朋友或同事

    /**
     * Coordinates are kept as text, not numbers, and start as "0.0". A reader must parse them, and
     * 0.0/0.0 is what a car with no position yet reports.
     */
    @Column(defaultValue = "0.0")
    private String lastLat;                  //车最后一个定位点纬度
    @Column(defaultValue = "0.0")
    private String lastLon;                  //车最后一个定位点经度
    /**
     * The status fields from here to signalStrength have no defaults, so each getter returns null
     * on a fresh object. Unboxing one into a primitive before data has been set throws
     * NullPointerException.
     */
    private Float batteryVoltage;                   //蓄电池电压
    private Boolean antiThiefState;                 //防盗状态
    private Integer emergencyCode;                  //设备线控器告警，0正常，其他危险
    private Integer controllerErrorNo;              //控制器故障码 ,0正常
    private Boolean carPowerState;                  //车控器电源状态，0为主电源断电，1为电源供电
    private Integer signalStrength;                 //信号强度，数字越大信号越强

    /**
     * Both time fields start as the literal text of this annotation, not a formatted date, until a
     * setter stores a real time.
     */
    @Column(defaultValue = "yyyy-mm-dd hh:mm:ss")
    private String lastDataTime;                  //GPS数据最后采集时间
    @Column(defaultValue = "yyyy-mm-dd hh:mm:ss")
    private String lastLocationTime;                //GPS最后定位时间

    //天气
    @Column(defaultValue = "0")
    private Integer weatherTemprature;                  //车辆所在地区当前温度
    /**
     * weatherRefreshTime, weatherSunrise and weatherSunset start at 2, 1 and 3, both in their
     * annotations and in the constructor.
     */
    @Column(defaultValue = "2")
    private Integer weatherRefreshTime;                 //天气刷新时间
    @Column(defaultValue = "0")
    private Integer weatherHumitity;                    //车辆所在地区当前湿度
    @Column(defaultValue = "2020-XX-XX")
    private String weatherDate;                         //车辆所在地区当前日期
    @Column(defaultValue = "12:34:56")
    private String weatherTime;                         //车辆所在地区当前时间
    @Column(defaultValue = "1")
    private Integer weatherSunrise;                     //日出
    @Column(defaultValue = "3")
    private Integer weatherSunset;                      //日落
    @Column(defaultValue = "800")
    private Integer weatherID;                          //天气状况ID
    @Column(defaultValue = "0")
    private Integer weatherTimezone;                    //时区




    /**
     * Gives an object that has not been loaded from the database start values that follow the
     * column defaults. Fields not assigned here stay null.
     */
    public Car()
    {
        this.carId = 0;
        this.lastLat = "0.0";
        this.lastLon = "0.0";


        this.displayCarName = "Wus Car";

        this.lastDataTime = "yyyy-mm-dd hh:mm:ss";
        this.lastLocationTime = "yyyy-mm-dd hh:mm:ss";

        //天气
        this.weatherTemprature = 0;
        this.weatherRefreshTime = 2;
        this.weatherHumitity = 0;
        this.weatherID = 800;
        this.weatherTimezone = 0;
        this.weatherDate = "2019-XX-XX";
        this.weatherTime = "12:34:56";
        this.weatherSunrise = 1;
        this.weatherSunset = 3;
    }
    /**
     * Like every accessor below, this only reads or writes the field with no checks. Any String or
     * boxed value, null included, is stored as given.
     */
    public String getLastDataTime() {
        return lastDataTime;
    }

    public void setLastDataTime(String lastDataTime) {
        this.lastDataTime = lastDataTime;
    }
    public String getLastLocationTime() {
        return lastLocationTime;
    }

    public void setLastLocationTime(String lastLocationTime) {
        this.lastLocationTime = lastLocationTime;
    }
    public String getWeatherTime() {
        return weatherTime;
    }

    public void setWeatherTime(String weatherTime) {
        this.weatherTime = weatherTime;
    }
    public String getWeatherDate() {
        return weatherDate;
    }

    public void setWeatherDate(String weatherDate) {
        this.weatherDate = weatherDate;
    }

    public Integer getWeatherSunrise() {
        return weatherSunrise;
    }

    public void setWeatherSunrise(Integer weatherSunrise) {
        this.weatherSunrise = weatherSunrise;
    }

    public Integer getWeatherSunset() {
        return weatherSunset;
    }

    public void setWeatherSunset(Integer weatherSunset) {
        this.weatherSunset = weatherSunset;
    }
    public Integer getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    public String getCarControllerSerNo() {
        return carControllerSerNo;
    }

    public void setCarControllerSerNo(String carControllerSerNo) {
        this.carControllerSerNo = carControllerSerNo;
    }

    /**
     * Named without the "is" prefix even though the field is isAdmin. It returns the boxed value,
     * which is null until set.
     */
    public Boolean getAdmin() {
        return isAdmin;
    }

    public void setAdmin(Boolean admin) {
        isAdmin = admin;
    }

    public Integer getCarId() {
        return carId;
    }

    public void setCarId(Integer carId) {
        this.carId = carId;
    }

    public String getCarDevId() {
        return carDevId;
    }

    public void setCarDevId(String carDevId) {
        this.carDevId = carDevId;
    }

    /**
     * Returns the stored text unchanged, so a car with no position yet gives "0.0".
     */
    public String getLastLat() {
        return lastLat;
    }

    public void setLastLat(String lastLat) {
        this.lastLat = lastLat;
    }

    public String getLastLon() {
        return lastLon;
    }

    public void setLastLon(String lastLon) {
        this.lastLon = lastLon;
    }

    public Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(Float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public Boolean getAntiThiefState() {
        return antiThiefState;
    }

    public void setAntiThiefState(Boolean antiThiefState) {
        this.antiThiefState = antiThiefState;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public String getDisplayCarName() {
        return displayCarName;
    }

    public void setDisplayCarName(String displayCarName) {
        this.displayCarName = displayCarName;
    }


    public Integer getEmergencyCode() {
        return emergencyCode;
    }

    public void setEmergencyCode(Integer emergencyCode) {
        this.emergencyCode = emergencyCode;
    }
    public Integer getControllerErrorNo() {
        return controllerErrorNo;
    }

    public void setControllerErrorNo(Integer controllerErrorNo) {
        this.controllerErrorNo = controllerErrorNo;
    }

    public Boolean getCarPowerState() {
        return carPowerState;
    }

    public void setCarPowerState(Boolean carPowerState) {
        this.carPowerState = carPowerState;
    }

    public Integer getWeatherTemprature() {
        return weatherTemprature;
    }

    public void setWeatherTemprature(Integer weatherTemprature) {
        this.weatherTemprature = weatherTemprature;
    }

    public Integer getWeatherRefreshTime() {
        return weatherRefreshTime;
    }

    public void setWeatherRefreshTime(Integer weatherRefreshTime) {
        this.weatherRefreshTime = weatherRefreshTime;
    }

    public Integer getWeatherHumitity() {
        return weatherHumitity;
    }

    public void setWeatherHumitity(Integer weatherHumitity) {
        this.weatherHumitity = weatherHumitity;
    }

    public Integer getWeatherID() {
        return weatherID;
    }

    public void setWeatherID(Integer weatherID) {
        this.weatherID = weatherID;
    }

    public Integer getWeatherTimezone() {
        return weatherTimezone;
    }

    public void setWeatherTimezone(Integer weatherTimezone) {
        this.weatherTimezone = weatherTimezone;
    }
    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }
}
