/*
 * Plain holder for one saved calibration: a name, a time in milliseconds that the list adapter
 * also uses as the row identifier, an offset and a scale.
 */
package com.elbevia.artrage;

public class CalibrationData {

    private String name = "";
    private long timeMillis = 0;
    private float offset = 0;
    private float scale = 1;

    public CalibrationData() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
    
    public String getName() {
        return this.name;
    }

    public long getTimeMillis() {
        return this.timeMillis;
    }

    public float getOffset() {
        return this.offset;
    }

    public float getScale() {
        return this.scale;
    }
}
