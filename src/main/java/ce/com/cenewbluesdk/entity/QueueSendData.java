/*
 * Mutable pair of one outgoing frame's bytes and an int index; the array is stored and returned as
 * given.
 */
package ce.com.cenewbluesdk.entity;

/**
 * 发送队列的一项：一帧 20 字节的数据。
 */
public class QueueSendData {

    private byte[] sendData;
    private int index;

    public byte[] getSendData() {
        return sendData;
    }

    public void setSendData(byte[] sendData) {
        this.sendData = sendData;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
