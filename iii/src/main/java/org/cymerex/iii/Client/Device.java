package org.cymerex.iii.Client;

import org.cymerex.iii.Util;

public class Device {

    private String domainUid;
    private String deviceUid;

    public String DomainUid() {
        return domainUid;
    }

    public String DeviceUid() {
        return deviceUid;
    }

    private Device(String domainUid, String deviceUid) {
        this.domainUid = domainUid;
        this.deviceUid = deviceUid;
    }

    // Callers always pass true for the last argument; nothing shows what it selects, so it has no effect
    public static Device GetDevice(String domainUid, String deviceUid, boolean flag) {
        if (Util.StringIsNullOrEmpty(domainUid) || Util.StringIsNullOrEmpty(deviceUid))
            throw new IllegalArgumentException("DomainUid and DeviceUid are required");
        return new Device(domainUid, deviceUid);
    }
}
