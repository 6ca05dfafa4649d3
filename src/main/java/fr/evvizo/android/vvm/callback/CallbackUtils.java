/*
 * Supplies a ResultCallback that ignores both success and failure, for callers that need no
 * result.
 */
package fr.evvizo.android.vvm.callback;

public final class CallbackUtils {
    private static final ResultCallback noOpCallback = new ResultCallback() {
        @Override
        public void onFailure(Exception t) {

        }

        @Override
        public void onSuccess(Object result) {

        }
    };


    /**
     * One shared raw instance serves every T, since neither method reads its argument.
     */
    public static <T> ResultCallback<T> getNoOpCallback() {
        return noOpCallback;
    }
}
