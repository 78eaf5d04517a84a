/*
 * Mutable holder of an integer error code and error text, with a toString that renders both
 * fields.
 */
package com.prirodex.xingliangou.bean.event;

public class WXPayFinishEvent {

    public int errCode;

    public String errStr;

    @Override
    public String toString() {
        return "WXPayFinishEvent{" +
                "errCode=" + errCode +
                ", errStr='" + errStr + '\'' +
                '}';
    }
}
