/*
 * Mutable bean filled through setters after the no-argument constructor. Until they are set, the
 * strings are null and type and mcu are 0. Both note fields are kept, so the caller picks the
 * language to show. There is no toString or equals, so two instances with the same version are
 * still different objects.
 */
package com.caltenex.ble.conn.bean;

/**
 * A firmware release offered by the update check: its version, change notes (Chinese and
 * English), type and MCU.
 */
public class CRPFirmwareVersionInfo {
    private String version;
    private String changeNotes;
    private String changeNotesEn;
    private int type;
    private int mcu;

    public CRPFirmwareVersionInfo() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getChangeNotes() {
        return changeNotes;
    }

    public void setChangeNotes(String changeNotes) {
        this.changeNotes = changeNotes;
    }

    public String getChangeNotesEn() {
        return changeNotesEn;
    }

    public void setChangeNotesEn(String changeNotesEn) {
        this.changeNotesEn = changeNotesEn;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMcu() {
        return mcu;
    }

    public void setMcu(int mcu) {
        this.mcu = mcu;
    }
}
