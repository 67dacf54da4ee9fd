/*
 * Mutable G-sensor sample with one int per axis; the setters keep any value as given, with no
 * range check or unit conversion.
 */
package ce.com.cenewbluesdk.entity.k6;

/**
 * G-sensor 一个采样：X、Y、Z 三轴。
 */
public class k6_GSENSOR_DATA {

    private int x;
    private int y;
    private int z;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }
}
