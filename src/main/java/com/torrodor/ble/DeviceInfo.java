package com.torrodor.ble;

public final class DeviceInfo {

    String name;
    String address;
    String firmwareVersion;
    boolean enabled;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getFirmwareVersion() {
        return firmwareVersion;
    }

    public final void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
