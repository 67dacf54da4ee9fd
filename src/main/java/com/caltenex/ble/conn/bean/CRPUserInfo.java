/*
 * Holds the wearer's body data in five final ints, set once by the constructor and returned
 * unchanged by the getters.
 */
package com.caltenex.ble.conn.bean;

/**
 * The wearer: weight (kg), height (cm), gender, age (years) and step length (cm).
 */
public class CRPUserInfo {
    private final int weight;
    private final int height;
    private final int gender;
    private final int age;
    private final int stepLength;

    /**
     * All five arguments are ints, so two arguments passed in the wrong order still compile. No
     * range check is made on any of them.
     */
    public CRPUserInfo(int weight, int height, int gender, int age, int stepLength) {
        this.weight = weight;
        this.height = height;
        this.gender = gender;
        this.age = age;
        this.stepLength = stepLength;
    }

    public int getWeight() {
        return weight;
    }

    public int getHeight() {
        return height;
    }

    public int getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    public int getStepLength() {
        return stepLength;
    }
}
