/*
 * Created once for each row added to the test table, from that row and its starting status.
 */
package fr.evvizo.android.vvm.customui.launchscreens;

import android.widget.TableRow;

public class TestLine {
    public TestLine(TableRow tableRow, TestReport.TestStatus status) {
    }
}
