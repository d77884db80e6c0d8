/*
 * Holds a viewer's name and phone id together with carSerId; only the three-argument constructor
 * sets them, and the empty one leaves all three null.
 */
package com.fenvivio.a54iocar;

public class WhoCanViewItem {
    String carSerId,viewerName,viewerPhoneId;

    public WhoCanViewItem(String viewer,String viewPhone ,String carSid) {
        this.viewerName = viewer;
        this.viewerPhoneId = viewPhone;
        this.carSerId = carSid;
    }

    public String getViewerName() {
        return viewerName;
    }

    public String getViewerPhoneId() {
        return viewerPhoneId;
    }

    public String getCarSerId() {
        return carSerId;
    }

    public WhoCanViewItem() {
    }
}
