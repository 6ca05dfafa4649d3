package fr.evvizo.android.rock.dao;

import java.util.List;

/**
 * One row of the rock table: its ROCK_ID time key, which its history rows point to, and the
 * values of RockSchema.ROCK_COLUMNS as text, in that order.
 */
public class RockDTO {
    private long time;
    private List<String> values;

    public RockDTO(long time, List<String> values) {
        this.time = time;
        this.values = values;
    }

    public long getTime() {
        return this.time;
    }

    public List<String> getValues() {
        return this.values;
    }

    public String toString() {
        return "RockDTO{time=" + this.time + ", values=" + this.values + '}';
    }
}
