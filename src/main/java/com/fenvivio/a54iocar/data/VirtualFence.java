package com.fenvivio.a54iocar.data;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/*
    电子围栏对象。
 */

public class VirtualFence extends LitePalSupport {
    @Column(defaultValue = "0")
    private String carSerId = "0";              //车辆序列号 （关联汽车对象 ）
    /**
     * ruleName defaults to a single space and is unique per car only (checked by the add screen),
     * as cars may each have a fence of the same name. Set the name before saving.
     */
    @Column(defaultValue = " ")
    private String ruleName = " ";              //电子围栏名称
    /**
     * Center coordinates are strings with "0.0" as the unset value, as in Car. Parse them before
     * computing distances.
     */
    @Column(defaultValue = "0.0")
    private String centerLat = "0.0";           //圆心纬度
    @Column(defaultValue = "0.0")
    private String centerLon = "0.0";           //圆心经度
    /**
     * A new object starts with radius 1.0, while a row inserted without a value gets 0.
     */
    @Column(defaultValue = "0")
    private Float circleRadius = 1.0F;          //圆的半径
    @Column(defaultValue = " ")
    private String address = " ";               //地理位置中文方便显示
    /**
     * "0" until the server assigns an ID to the fence.
     */
    @Column(defaultValue = "0")
    private String ruleCloudId = "0";       //云端生成的电子围栏ID

    public String getRuleCloudId() {
        return ruleCloudId;
    }

    public void setRuleCloudId(String ruleCloudId) {
        this.ruleCloudId = ruleCloudId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCarSerId() {
        return carSerId;
    }

    public void setCarSerId(String carSerId) {
        this.carSerId = carSerId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(String centerLat) {
        this.centerLat = centerLat;
    }

    public String getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(String centerLon) {
        this.centerLon = centerLon;
    }

    public Float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(Float circleRadius) {
        this.circleRadius = circleRadius;
    }

}
