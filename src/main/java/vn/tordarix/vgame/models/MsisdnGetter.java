/*
 * Three outcomes of detecting a phone number: undetectable, detected and absent, detected and
 * present.
 */
package vn.tordarix.vgame.models;

public enum MsisdnGetter {
    CANNOT_DETECT, CAN_DETECT_NOT_EXIST_PHONE, CAN_DETECT_EXIST_PHONE
}
