/*
 * Base for per-data-type processors. A subclass registers its types with addDataType and turns raw
 * bytes into an object in realProcess. It then hands that object on through processResult and
 * sendMsg, which reach the app through the shared ceDevK6Proxy.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * 按数据类型处理收到的数据：realProcess 解析，processResult / sendMsg 把结果交给设备代理。
 */
public abstract class BaseK6AnalysiDevData {

    protected CEDevK6Proxy ceDevK6Proxy;
    // The data types this processor handles.
    private final List<Integer> dataTypes = new ArrayList<>();
    private String dataTypeStr;

    public BaseK6AnalysiDevData(CEDevK6Proxy ceDevK6Proxy) {
        this.ceDevK6Proxy = ceDevK6Proxy;
    }

    /**
     * A List, so adding the same type twice keeps both entries.
     */
    protected void addDataType(int dataType) {
        dataTypes.add(dataType);
    }

    public String getDataTypeStr() {
        return dataTypeStr;
    }

    public void setDataTypeStr(String dataTypeStr) {
        this.dataTypeStr = dataTypeStr;
    }

    public abstract boolean processResult(Object data);

    public abstract Object realProcess(byte[] data);

    protected abstract boolean sendMsg(Object data);
}
