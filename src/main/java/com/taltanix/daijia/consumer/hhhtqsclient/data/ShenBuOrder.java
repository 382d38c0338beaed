/*
 * Order row that Gson fills from the server's id, startAddress and endAddress fields; toString is
 * the text of one list row, e.g. "1 火车站 → 白塔机场".
 */
package com.taltanix.daijia.consumer.hhhtqsclient.data;

public class ShenBuOrder {
    private long id;
    private String startAddress;
    private String endAddress;
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    // 订单列表每行显示的内容
    @Override
    public String toString() {
        return id + " " + startAddress + " → " + endAddress;
    }
}
