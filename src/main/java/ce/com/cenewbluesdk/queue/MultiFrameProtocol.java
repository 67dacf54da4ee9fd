/*
 * Turns incoming device frames into CEDevData objects and builds the outgoing 20-byte frames.
 * Analysis keeps partial multi-frame messages in the inherited dataHashMap, keyed by data type.
 * Each frame adds 16 payload bytes until the frame whose current index equals the total index
 * arrives; then the entry is removed and returned. getSendData writes a 4-byte header (protocol
 * type, command, data type, packed indices), then either the first-frame item and CRC fields or
 * the data slice for the current index. convertACK maps a status byte to a one-byte negative code,
 * which single-frame command 5 replies carry as their data.
 */
package ce.com.cenewbluesdk.queue;

import android.util.Log;

import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.entity.QueueSendData;

public class MultiFrameProtocol extends CEProtocolBase {

    private int protocolType = 0;

    public MultiFrameProtocol(int protocolType) {
        this.protocolType = protocolType;
    }

    @Override
    public CEDevData Analysis(byte[] data) {
        // Every frame needs the 4-byte header, so anything shorter is dropped without touching the
        // map.
        if (data == null || data.length < 4) {
            return null;
        }
        int tLength = data.length;

        int tHead = data[0];
        int tCmd = data[1];
        byte tDataType = data[2];

        // 高 4 位为总下标，低 4 位为当前下标
        byte tInd16 = data[3];

        int tCurrentIndex = tInd16 & 0x0f;
        // The byte is masked with 0xff before shifting so a negative byte does not sign-extend;
        // for example, 0x31 gives current 1 and total 3.
        int tTotalIndex = (tInd16 & 0xff) >> 4;
        Log.e("CE_blue", "tCurrentIndex: " + tCurrentIndex + " tTotalIndex: " + tTotalIndex);

        // 分帧 HashMap 查找一下
        CEDevData tpData = dataHashMap.get((int)tDataType);
        // The entry is created only once per data type, so its stored indices come from the first
        // frame seen for that type.
        if (tpData == null) {
            // 创建并保存
            tpData = new CEDevData();
            tpData.setCmd(tCmd);
            tpData.setDataType(tDataType);
            tpData.setCurrentIndex(tCurrentIndex);
            tpData.setTotalIndex(tTotalIndex);

            dataHashMap.put((int)tDataType, tpData);
        }

        if (tCurrentIndex == 0x00) {
            if (tLength < 8) {
                return null;
            }
            // Index 0 clears any collected data, so a restarted transfer drops old fragments.
            tpData.setData(new byte[0]);
            byte tItemNum = data[4];
            byte tItemL = data[5];
            tpData.setItemNumber(tItemNum);
            tpData.setItemL(tItemL);

            int tTmp = data[7];
            tTmp = tTmp & 0x00ff;

            // The CRC is little-endian, with byte 6 low and byte 7 high; for example, 0x34 and
            // 0x12 give 0x1234.
            int tpCrc16 = 0x0000ffff & tTmp;
            int tpTmp = data[6];
            tpTmp = tpTmp & 0x00ff;
            tpCrc16 = tpCrc16 << 8;
            tpCrc16 = tpCrc16 | tpTmp;

            tpData.setDataCrc16(tpCrc16);

            // 多帧不能直接返回
            if (tTotalIndex > 0) {
                // The map entry is kept so that the later frames of the message can add to it.
                return null;
            }
        }

        // 当前下标超过总下标，不解帧
        if (tCurrentIndex > tTotalIndex) {
            return null;
        }

        // 扩展多帧数据帧  单帧数据帧 TotalIndex = 0
        if (tTotalIndex == 0) {
            // A single frame with command 5 is an ACK whose status sits at byte 8; a frame that is
            // too short also clears the map entry.
            if (tCmd == 0x05) {
                if (tLength < 9) {
                    removeMapData((int)tDataType);
                    return null;
                }
                // 单包赋值
                tpData.setCmd(-99);
                byte[] tSendBt = convertACK(data[8]);
                tpData.setData(tSendBt);
            } else {
                // -10001 marks any other single frame; getSendData sends it with total index 0 and
                // command 5.
                tpData.setCmd(-10001);
            }
        } else {
            // 最大 多帧的数组数量
            byte[] tTmpData = new byte[240];

            // Every continuation frame must carry a full 16 payload bytes after the header.
            if (tLength < 4 + 16) {
                return null;
            }

            int tFilled = 0;
            // The 240-byte buffer holds 15 frames of 16 bytes; if one more frame would overflow
            // it, the whole message is dropped.
            if (tpData.getData() != null && tpData.getData().length + 16 > tTmpData.length) {
                removeMapData((int)tDataType);
                return null;
            }
            if (tpData.getData() != null && tpData.getData().length > 0) {
                System.arraycopy(tpData.getData(), 0, tTmpData, 0, tpData.getData().length);
                tFilled += tpData.getData().length;
            }
            System.arraycopy(data, 4, tTmpData, tFilled, 16);
            tFilled += 16;

            byte[] tSendData = new byte[tFilled];
            System.arraycopy(tTmpData, 0, tSendData, 0, tFilled);

            // 累积已收到的数据
            tpData.setData(tSendData);

            // Only the frame whose current index equals the total completes the message.
            if (tCurrentIndex != tTotalIndex) {

                // 继续等待多帧数据接收
                return null;
            }

            if (tCmd != 0x05) {
                tpData.setCmd(-10001);
            }
        }

        // 删除
        removeMapData((int)tDataType);

        return tpData;
    }

    @Override
    public byte[] convertACK(byte status) {
        // -100 is the fallback for any status not listed, including 1.
        byte tSend = -100;
        switch (status) {
            case 0:
                tSend = -101;
                break;
            case 2:
                tSend = -102;
                break;
            case 3:
                tSend = -103;
                break;
            case 4:
                tSend = -104;
                break;
            default:
                break;
        }

        return new byte[]{tSend};
    }

    @Override
    public QueueSendData getSendData(CEDevData devData) {

        // Frames are always 20 bytes; bytes left unset stay zero.
        byte[] sendData = new byte[20];

        // 0 表示 协议类型
        sendData[0] = (byte) this.protocolType;

        // 1 表示 命令
        sendData[1] = (byte) devData.getCmd();

        // 2 表示 DataType
        sendData[2] = (byte) devData.getDataType();
        // 3 表示 Index 和 Total下标 总长度/16 = 总下标
        int tLength = 0;
        if (devData.getData() != null) {
            tLength = devData.getData().length;
        }
        // The total index is the data length divided by 16, rounded up; 40 bytes give 2 remainder
        // 8, so total 3.
        int tTInd = tLength / 16;
        if (tLength % 16 != 0) {
            tTInd += 1;
        }
        if (devData.getCmd() == -10001) {
            devData.setTotalIndex(0);
            tTInd = 0;
        } else {
            devData.setTotalIndex(tTInd);
        }
        // The total index goes in the high nibble and the current index in the low nibble.
        int tInd16 = (tTInd << 4) | (devData.getCurrentIndex() & 0x0f);
        sendData[3] = (byte) tInd16;

        QueueSendData dataTemp = new QueueSendData();

        // 其他
        if (devData.getCmd() == 0x04) {
            // 不做处理
        } else if (devData.getCmd() == 0x02) {
            // 写命令
            if (devData.getCurrentIndex() == 0x00) {
                // 第 一 次
                // 4-5 表示 ItemNum ItemL, 6-7 表示 Crc16 校验， 8 -20 表示 Data 数据
                sendData[4] = (byte) devData.getItemNumber();
                sendData[5] = (byte) devData.getItemL();

                int tCrc16 = devData.figureCrc16();
                sendData[6] = (byte) (tCrc16 & 0xff);
                // The CRC is written low byte first, matching the order Analysis reads.
                sendData[7] = (byte) (tCrc16 >> 8);

                if (devData.getOtherData() != null) {
                    // After the 4-byte header and the item and CRC bytes, 12 bytes remain for
                    // extra data.
                    int tOtherLen = 16 - 4;
                    if (devData.getOtherData().length <= tOtherLen) {
                        tOtherLen = devData.getOtherData().length;
                    }
                    // 拷贝附加数据，最多 12 字节
                    System.arraycopy(devData.getOtherData(), 0, sendData, 8, tOtherLen);
                }
            } else {
                // 第 N 次 /16 再拷贝
                int tCopyLen = devData.getCurrentIndex() * 16 > devData.getData().length ? devData.getData().length - (devData.getCurrentIndex() - 1) * 16 : 16;
                // Frame n carries the data from offset (n-1)*16; with 40 bytes at index 3, 48 >
                // 40, so the last 8 bytes are copied.
                System.arraycopy(devData.getData(), (devData.getCurrentIndex() - 1) * 16, sendData, 4, tCopyLen);
            }
        } else {

            if (devData.getCmd() == -10001) {
                // 异常处理 拼回 5
                sendData[1] = (byte) 0x05;
                // The queue index is set to 5 as well, matching the rewritten command byte.
                dataTemp.setIndex(0x05);
            }
        }

        dataTemp.setSendData(sendData);
        return dataTemp;
    }

    @Override
    public void removeMapData(Integer key) {
        dataHashMap.remove(key);
    }
}
