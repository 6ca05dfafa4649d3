package fr.evvizo.android.vvm.work.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.AppLogger;

import fr.evvizo.android.vvm.service.provider.ProviderUtil;

/**
 * Pushes the change of one voicemail row (read, deleted) to the server.
 */
public class ProviderChangeWorker extends Worker {
    private static final AppLogger logger = AppLogger.forClass(ProviderChangeWorker.class);

    /** Input: the _id of the changed row. */
    public static final String ROW_ID = "row_id";

    public ProviderChangeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        long rowId = getInputData().getLong(ROW_ID, ProviderUtil.defaultValue);
        logger.debug("ProviderChangeWorker - doWork rowId=" + rowId);
        ProviderUtil.syncMessage(String.valueOf(rowId));
        return Result.success();
    }
}
