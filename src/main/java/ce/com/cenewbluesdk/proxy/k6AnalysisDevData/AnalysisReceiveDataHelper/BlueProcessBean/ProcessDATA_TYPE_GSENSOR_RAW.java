/*
 * Decodes raw G-sensor packets for type code 0x39 into a list of X/Y/Z samples; sendMsg then posts
 * a message carrying only the type string and 0.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.k6_GSENSOR_DATA;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;
import ce.com.cenewbluesdk.uitl.ByteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时动作数据（G-sensor 原始数据）
 */

public final class ProcessDATA_TYPE_GSENSOR_RAW extends BaseK6AnalysiDevData{


    public ProcessDATA_TYPE_GSENSOR_RAW(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(0x39);
        setDataTypeStr("RCVD_DATA_TYPE_GSENSOR_RAW");
    }

    @Override
    public boolean processResult(Object data) {
        return false;
    }

    @Override
    public List<k6_GSENSOR_DATA> realProcess(byte[] data) {
        List<k6_GSENSOR_DATA> samples = new ArrayList<>();
        // The sample count comes from byte 2, and a packet of 2 bytes or fewer gives 0; since Java
        // bytes are signed, a count byte of 0x80 or above is negative and also yields an empty
        // list.
        int count = data.length > 2 ? data[2] : 0;
        // Each sample takes 6 bytes from offset 4, and the bound on index i*6+9 drops a cut-off
        // sample: count 3 in a 20-byte packet keeps two, since the third would need index 21.
        for (int i = 0; i < count && i * 6 + 9 < data.length; i++) {
            k6_GSENSOR_DATA sample = new k6_GSENSOR_DATA();
            sample.setX(ByteUtil.byte2ToInt2(new byte[]{data[i * 6 + 4], data[i * 6 + 5]}));
            sample.setY(ByteUtil.byte2ToInt2(new byte[]{data[i * 6 + 6], data[i * 6 + 7]}));
            sample.setZ(ByteUtil.byte2ToInt2(new byte[]{data[i * 6 + 8], data[i * 6 + 9]}));
            samples.add(sample);
        }
        return samples;
    }

    @Override
    protected boolean sendMsg(Object data) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), 0));
        return false;
    }
}
