/*
 * Mutable holder for one device entry: a slot id, an address, a display name and an enabled flag.
 * The first three have plain getters and setters, while enabled has only a setter, and every field
 * is package-visible.
 */
package com.torrodor.ble;

public final class DeviceInfo {

    String slotId;
    String address;
    String displayName;
    boolean enabled;

    public final String getSlotId() {
        return slotId;
    }

    public final void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
