/*
 * Fixed set of four command constants: plain values with no fields or behaviour.
 */
package com.renvevan.ads.service.enums;

public enum CmdEnum {
    GET_WATER,
    ON_NETWORK,
    OFF_NETWORK,
    RESET_DEVICE
}
