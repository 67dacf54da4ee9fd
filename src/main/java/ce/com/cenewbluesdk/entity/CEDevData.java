/*
 * Mutable holder for one logical message: command, data type, frame position, payload and item
 * layout. figureCrc16 reads data at the moment it is called, so it only reflects the payload after
 * setData. The CRC it returns is kept apart from the dataCrc16 field, which only a setter writes.
 */
package ce.com.cenewbluesdk.entity;

/**
 * 一条逻辑消息：命令、数据类型、帧下标和（拼好的）数据。
 */
public class CEDevData {

    private int cmd;
    private int dataType;
    private int currentIndex;
    private int totalIndex;
    private byte[] data;
    private int itemNumber;
    private int itemL;
    private int dataCrc16;
    private byte[] otherData;

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getTotalIndex() {
        return totalIndex;
    }

    public void setTotalIndex(int totalIndex) {
        this.totalIndex = totalIndex;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }

    public int getItemL() {
        return itemL;
    }

    public void setItemL(int itemL) {
        this.itemL = itemL;
    }

    public void setDataCrc16(int dataCrc16) {
        this.dataCrc16 = dataCrc16;
    }

    public byte[] getOtherData() {
        return otherData;
    }

    /**
     * CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection) over data; "123456789" gives
     * 0x29B1 and no data gives 0xFFFF.
     */
    public int figureCrc16() {
        int crc = 0xffff;
        if (data != null) {
            for (byte b : data) {
                // Masking with 0xff stops sign extension. Byte -1 becomes 0xFF00 here, not
                // 0xFFFFFF00, so only bits 8 to 15 are touched.
                crc ^= (b & 0xff) << 8;
                for (int i = 0; i < 8; i++) {
                    // Only bit 15 decides the XOR. Bits the shift pushes above bit 15 never move
                    // back down, so they cannot change any later test.
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
        }
        // Drops the bits that piled up above bit 15, leaving a value from 0 to 65535.
        return crc & 0xffff;
    }
}
