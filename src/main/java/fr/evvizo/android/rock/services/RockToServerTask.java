/*
 * Uploads pending rocks off the main thread. send builds a JSON array with one object per rock,
 * holding its time, its text values and its nested histories, then POSTs it with
 * HttpURLConnection. doInBackground deletes each rock's history and rock rows through
 * RockContentProvider only after an HTTP 200, so any failure keeps them for a later run.
 * onPostExecute runs on the main thread, logs the response, and releases the scheduling flag that
 * RockService checks before arming a new alarm.
 */
package fr.evvizo.android.rock.services;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import fr.evvizo.android.rock.dao.RockContentProvider;
import fr.evvizo.android.rock.dao.RockSchema.RockColumns;
import fr.evvizo.android.vvm.util.FileLogger;
import it.iliad.android.vvm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends the rocks and their history to the Rock server as one JSON POST to the address of the
 * setting prefkey_rock_server_url. Once the server answers 200, the sent rows are deleted. The
 * rock alarm is then over, so "alreadyScheduleData" is cleared.
 */
public class RockToServerTask extends AsyncTask<List<RockToServer>, Void, RockResponse> {

    private static final FileLogger LOG = FileLogger.forClass(RockToServerTask.class);

    private final Context context;

    public RockToServerTask(Context context) {
        // The application context is kept, so the task holds no activity or service beyond its
        // lifetime.
        this.context = context.getApplicationContext();
    }

    @Override
    protected RockResponse doInBackground(List<RockToServer>... lists) {
        try {
            // Only the first list passed to execute is sent.
            RockResponse response = send(lists[0]);
            if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
                for (RockToServer rockToServer : lists[0]) {
                    // ROCK_ID is the rock's millisecond key. History rows go first, then the rock
                    // row, both matched by that bound argument.
                    String[] rockId = {String.valueOf(rockToServer.getRockDTO().getTime())};
                    context.getContentResolver().delete(RockContentProvider.HISTORY_URI, RockColumns.ROCK_ID + " = ?", rockId);
                    context.getContentResolver().delete(RockContentProvider.ROCK_URI, RockColumns.ROCK_ID + " = ?", rockId);
                }
            }
            return response;
        } catch (RockException e) {
            LOG.debug("Rock upload failed: " + e + " cause " + e.getCause());
            // A null result reaches onPostExecute, where it is logged as null. The rows remain, as
            // they do for any code other than 200.
            return null;
        }
    }

    private RockResponse send(List<RockToServer> list) throws RockException {
        // The value stored under prefkey_rock_server_url wins. The rock_server_url resource is
        // used only when no value is stored.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.prefkey_rock_server_url), context.getString(R.string.rock_server_url));
        try {
            JSONArray rocks = new JSONArray();
            for (RockToServer rockToServer : list) {
                JSONArray histories = new JSONArray();
                for (RockHistoric historic : rockToServer.getHistories()) {
                    histories.put(new JSONObject().put("id", historic.getHistoricId())
                            .put("reselection", historic.getHistoricReselection())
                            .put("hoTime", historic.getHoTime()).put("time", historic.getTime())
                            .put("detector", historic.getDetector().name()).put("message", historic.getMessage()));
                }
                // For example, a rock with time 1000 and two histories becomes
                // {"time":1000,"values":[...],"histories":[{...},{...}]}, with each history keyed
                // by id, reselection, hoTime, time, detector name and message.
                rocks.put(new JSONObject().put("time", rockToServer.getRockDTO().getTime())
                        .put("values", new JSONArray(rockToServer.getRockDTO().getValues()))
                        .put("histories", histories));
            }
            byte[] body = rocks.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode returns error statuses such as 500 as a plain code rather than
            // throwing, so they come back as a response and are not deleted.
            RockResponse response = new RockResponse(connection.getResponseCode(), connection.getResponseMessage());
            connection.disconnect();
            return response;
        } catch (IOException | JSONException e) {
            // Network and JSON failures are wrapped together with the target URL, so
            // doInBackground can log both.
            throw new RockException(e, "Rock upload to " + url);
        }
    }

    @Override
    protected void onPostExecute(RockResponse response) {
        LOG.writeToFile(context, "Rock upload: " + response);
        // Cleared after success and failure alike, so the next reconnection may arm a new alarm.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alreadyScheduleData", false).commit();
    }
}
