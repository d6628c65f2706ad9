package com.renvevan.ads.data.model;

/**
 * The ad server's answer to a heartbeat: status 1 means new ads for this device.
 */
public class ResponeBase {
    public int status;
}
