/*
 * Abstract framing contract. Subclasses parse incoming frames with Analysis, build outgoing frames
 * with getSendData and ACK bytes with convertACK. Unfinished multi-frame messages wait in
 * dataHashMap until removeMapData drops them.
 */
package ce.com.cenewbluesdk.queue;

import java.util.HashMap;

import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.entity.QueueSendData;

/**
 * 帧协议基类：按数据类型保存未收完的多帧消息，把收到的帧解成 CEDevData，把 CEDevData 组成发送帧。
 */
public abstract class CEProtocolBase {

    // Partial messages by data type (the signed data type byte as an int).
    protected HashMap<Integer, CEDevData> dataHashMap = new HashMap<>();

    public abstract CEDevData Analysis(byte[] data);

    public abstract byte[] convertACK(byte status);

    public abstract QueueSendData getSendData(CEDevData devData);

    public abstract void removeMapData(Integer key);
}
