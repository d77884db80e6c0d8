/*
 * Holds one warning row as public fields with matching getters and setters: an image id, when it
 * happened and its text. The no-argument constructor leaves every field null.
 */
package com.fenvivio.a54iocar;

public class WarningItem {
    public Integer imageId;
    public String warningConten,happenTime;

    public WarningItem(){

    }

    /**
     * Arguments come in the order image, time, content, which differs from the field declaration
     * order.
     */
    public WarningItem(Integer warnImage, String warnTime , String warnContent){
        this.imageId = warnImage;
        this.happenTime = warnTime;
        this.warningConten = warnContent;
    }

    public Integer getImageId() {
        return imageId;
    }

    public void setImageId(Integer imageId) {
        this.imageId = imageId;
    }

    public String getHappenTime() {
        return happenTime;
    }

    public void setHappenTime(String happenTime) {
        this.happenTime = happenTime;
    }

    public String getWarningConten() {
        return warningConten;
    }

    public void setWarningConten(String warningConten) {
        this.warningConten = warningConten;
    }
}
