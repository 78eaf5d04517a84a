/*
 * Plain mutable holder of four public string fields: order id, message, status and member id.
 */
package com.prirodex.xingliangou.bean.event;

public class PaymentFinishEvent {

    public String orderId;

    public String message;

    public String status;

    public String memberId;

}
