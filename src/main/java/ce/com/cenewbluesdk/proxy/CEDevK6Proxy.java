/*
 * Wraps an Android Handler: createMessage builds a message aimed at it, and sendMeg queues that
 * message on the handler's thread.
 */
package ce.com.cenewbluesdk.proxy;

import android.os.Handler;
import android.os.Message;

/**
 * 设备代理：数据处理器把解析结果作为消息交给它，它再发给 App 一侧的 Handler。
 */
public class CEDevK6Proxy {

    private final Handler handler;

    public CEDevK6Proxy(Handler handler) {
        this.handler = handler;
    }

    // obj is the data type name (e.g. "RCVD_DATA_TYPE_HEART_PPG"), arg1 the value.
    public Message createMessage(String dataTypeStr, int arg1) {
        // what and arg2 are always 0, so receivers can tell messages apart only by obj and arg1.
        return handler.obtainMessage(0, arg1, 0, dataTypeStr);
    }

    public boolean sendMeg(Message msg) {
        return handler.sendMessage(msg);
    }
}
