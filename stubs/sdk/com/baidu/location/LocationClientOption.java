// Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption): not the real
// SDK; the options a LocationClient is given.
package com.baidu.location;

public class LocationClientOption {

    private boolean needAddress;
    private String prodName;
    private boolean openGps;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    boolean isNeedAddress() {
        return needAddress;
    }

    boolean isOpenGps() {
        return openGps;
    }
}
