/*
 * Captures the serving cell once, at construction, from TelephonyManager: the network operator
 * code and, when the location is a GsmCellLocation, its LAC/TAC and cell id. The fields never
 * change afterwards. equals and hashCode use all three values, so two snapshots with the same
 * operator in the same cell are equal.
 */
package app.cellinfo;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import app.log.AppLogger;

/**
 * The serving cell as TelephonyManager reports it when the snapshot is taken: operator, LAC/TAC
 * and cell id (-1 when unknown or not allowed).
 */
public class CellSnapshot {
    private static final AppLogger logger = AppLogger.forClass(CellSnapshot.class);

    private final String operator;
    private final int lacTac;
    private final int cellId;

    public CellSnapshot(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both stay -1 when the location is refused, null, or of another CellLocation subclass
        // such as CdmaCellLocation.
        int lac = -1;
        int cid = -1;
        CellLocation location = null;
        // Without the location permission, getCellLocation throws SecurityException. It is only
        // logged, so construction still succeeds with -1 values.
        try {
            location = telephonyManager.getCellLocation();
        } catch (SecurityException e) {
            logger.info("cell location not allowed");
        }
        if (location instanceof GsmCellLocation) {
            lac = ((GsmCellLocation) location).getLac();
            cid = ((GsmCellLocation) location).getCid();
        }
        // The operator is read even when the cell location was refused, so a snapshot can carry an
        // operator with -1 codes.
        this.operator = telephonyManager.getNetworkOperator();
        this.lacTac = lac;
        this.cellId = cid;
    }

    public int getLacTac() {
        return lacTac;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CellSnapshot)) {
            return false;
        }
        CellSnapshot other = (CellSnapshot) o;
        return lacTac == other.lacTac && cellId == other.cellId
                && (operator == null ? other.operator == null : operator.equals(other.operator));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal snapshots hash alike. A null
        // operator adds 0.
        return 31 * (31 * lacTac + cellId) + (operator != null ? operator.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CellSnapshot{operator=" + operator + ", lacTac=" + lacTac + ", cellId=" + cellId + "}";
    }
}
