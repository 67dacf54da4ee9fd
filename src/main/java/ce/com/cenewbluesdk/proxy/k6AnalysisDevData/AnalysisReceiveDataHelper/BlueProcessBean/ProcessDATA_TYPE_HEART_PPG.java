/*
 * Decodes heart PPG packets for type code 0x38 into a list of 32-bit little-endian integers, then
 * posts a message carrying only the type string and 0.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时心跳 PPG 数据
 */

public final class ProcessDATA_TYPE_HEART_PPG extends BaseK6AnalysiDevData{

    public ProcessDATA_TYPE_HEART_PPG(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(0x38);
        setDataTypeStr("RCVD_DATA_TYPE_HEART_PPG");
    }

    @Override
    public boolean processResult(Object data) {
        return false;
    }

    public static int bytesToIntLittleEndian(byte[] bytes,int startIndex) {
        // Low byte first: bytes 01 02 00 00 give 0x0201 = 513, and a top byte of 0x80 or more
        // gives a negative value; the caller must ensure four bytes exist from startIndex.
        return (bytes[startIndex] & 0xFF)|
                ((bytes[startIndex + 1] & 0xFF) << 8)|
                ((bytes[startIndex + 2] & 0xFF) << 16)|
                ((bytes[startIndex + 3] & 0xFF) << 24);
    }

    @Override
    public Object realProcess(byte[] data) {
        // 每 4 个字节是一个 ppg 数据

        List<Integer> ppgValues = new ArrayList<>();
        int i = 0;
        // Values start at offset 0 with no header skipped; 1 to 3 trailing bytes are ignored, so a
        // 10-byte packet yields two values.
        while (i + 3 < data.length) {
            int ppgValue = bytesToIntLittleEndian(data, i);
            ppgValues.add(ppgValue);
            i += 4;
        }
        return ppgValues;
    }

    @Override
    protected boolean sendMsg(Object data) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), 0));
        return false;
    }
}
