/*
 * Holds one history event: the detector that produced it, a message, a handover time, a capture
 * time, a reselection code and a cell snapshot. The full constructor stamps the capture time from
 * the system clock and builds the snapshot from the context at that moment. The no-argument
 * constructor and the setters let a caller fill each field one by one. equals and hashCode both
 * cover all seven fields, so equal objects always hash alike.
 */
package fr.evvizo.android.rock.services;

import android.content.Context;

import app.cellinfo.CellSnapshot;

public class RockHistoric {

  private int historicId;
  /**
   * Set by the full constructor to a ReselectionState value (-1, 0 or 1), but the setter accepts
   * any int.
   */
  private int historicReselection;
  private CellSnapshot homemadeCell;
  private long hoTime;
  private long time;
  private DetectorType detector;
  private String message;

  public RockHistoric() {
  }

  public DetectorType getDetector() {
    return this.detector;
  }

  public int getHistoricId() {
    return this.historicId;
  }

  public CellSnapshot getHomemadeCell() {
    return this.homemadeCell;
  }

  public String getMessage() {
    return this.message;
  }

  public int getHistoricReselection() {
    return this.historicReselection;
  }

  /**
   * Compares primitive fields first, then homemadeCell and message in a null-safe way. detector is
   * compared by identity, which is valid because enum constants are singletons.
   */
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(!(o instanceof RockHistoric)) {
      return false;
    } else {
      RockHistoric rockHistoric = (RockHistoric)o;
      if(this.historicId != rockHistoric.historicId) {
        return false;
      } else if(this.historicReselection != rockHistoric.historicReselection) {
        return false;
      } else if(this.hoTime != rockHistoric.hoTime) {
        return false;
      } else if(this.time != rockHistoric.time) {
        return false;
      } else {
        if(this.homemadeCell != null) {
          if(!this.homemadeCell.equals(rockHistoric.homemadeCell)) {
            return false;
          }
        } else if(rockHistoric.homemadeCell != null) {
          return false;
        }

        if(this.detector != rockHistoric.detector) {
          return false;
        } else {
          if(this.message != null) {
            if(!this.message.equals(rockHistoric.message)) {
              return false;
            }
          } else if(rockHistoric.message != null) {
            return false;
          }

          return true;
        }
      }
    }
  }

  public long getHoTime() {
    return this.hoTime;
  }

  public long getTime() {
    return this.time;
  }

  public void setDetector(DetectorType detector) {
    this.detector = detector;
  }

  public void setHistoricId(int historicId) {
    this.historicId = historicId;
  }

  /**
   * Combines the fields with the multiplier 31. Each long is folded by XORing its high and low
   * halves, e.g. hoTime 4294967297 (2^32+1) gives 4294967296, which casts to int 0.
   */
  public int hashCode() {
    int result = this.historicId;
    result = 31 * result + this.historicReselection;
    result = 31 * result + (this.homemadeCell != null?this.homemadeCell.hashCode():0);
    result = 31 * result + (int)(this.hoTime ^ this.hoTime >>> 32);
    result = 31 * result + (int)(this.time ^ this.time >>> 32);
    result = 31 * result + (this.detector != null?this.detector.hashCode():0);
    result = 31 * result + (this.message != null?this.message.hashCode():0);
    return result;
  }

  public void setHoTime(long hoTime) {
    this.hoTime = hoTime;
  }

  public void setHomemadeCell(CellSnapshot homemadeCell) {
    this.homemadeCell = homemadeCell;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setHistoricReselection(int rockHistoricReselection) {
    this.historicReselection = rockHistoricReselection;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("RockHistoric{historicId=");
    builder.append(this.historicId);
    builder.append(", rockHistoricReselection=");
    builder.append(this.historicReselection);
    builder.append(", homemadeCell=");
    builder.append(this.homemadeCell);
    builder.append(", hoTime=");
    builder.append(this.hoTime);
    builder.append(", time=");
    builder.append(this.time);
    builder.append(", detector=");
    builder.append(this.detector);
    builder.append(", message=\'");
    builder.append(this.message);
    builder.append('\'');
    builder.append('}');
    return builder.toString();
  }

  /**
   * time is the current clock, not a value passed in. reselectionState is dereferenced, so it must
   * not be null.
   */
  public RockHistoric(Context context, int id, DetectorType detector, String message, long hoTime, ReselectionState reselectionState) {
    this.time = System.currentTimeMillis();
    this.hoTime = hoTime;
    this.detector = detector;
    this.message = message;
    this.historicId = id;
    this.historicReselection = reselectionState.value;
    this.homemadeCell = new CellSnapshot(context);
  }

  /**
   * value is package-private and is read by the full constructor to store the state as an int.
   */
  public static enum ReselectionState {
    TEMP(-1),
    WAIT_LOCA(0),
    LOCA(1);

    int value;

    private ReselectionState(int t) {
      this.value = t;
    }
  }

  /**
   * Each constant carries an int code in value, with -1 for UNKNOWN.
   */
  public static enum DetectorType {
    UNKNOWN(-1),
    CELL_LOCATION_CHANGED(0),
    SERVICE_STATE_CHANGED(1),
    RECEIVED_NETWORK_INFO(2);

    int value;

    private DetectorType(int id) {
      this.value = id;
    }
  }
}
