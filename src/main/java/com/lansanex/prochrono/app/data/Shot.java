/*
 * Holds one recorded velocity: its row id, the id of the shot list it belongs to, the speed in
 * feet per second and when it was recorded. It is Serializable so it can be placed in Intent
 * extras.
 */
package com.lansanex.prochrono.app.data;

import java.io.Serializable;
import java.util.Date;

public class Shot implements Serializable {
    public long getShotId() {
        return shotId;
    }

    public void setShotId(long shotId) {
        this.shotId = shotId;
    }

    public long getShotListId() {
        return shotListId;
    }

    public void setShotListId(long shotListId) {
        this.shotListId = shotListId;
    }

    public Integer getFeetPerSec() {
        return feetPerSec;
    }

    public void setFeetPerSec(Integer feetPerSec) {
        this.feetPerSec = feetPerSec;
    }

    public Date getRecordedDate() {
        return recordedDate;
    }

    public void setRecordedDate(Date recordedDate) {
        this.recordedDate = recordedDate;
    }

    long shotId;
    long shotListId;
    Integer feetPerSec;
    Date recordedDate;

    /**
     * Copies only speed and date, so both ids stay 0 and addShotToShotList inserts the copy as a
     * new row; the Date object itself is shared with the source.
     */
    public Shot duplicate() {
        Shot shot = new Shot();
        shot.feetPerSec = feetPerSec;
        shot.recordedDate = recordedDate;

        return shot;
    }
}
