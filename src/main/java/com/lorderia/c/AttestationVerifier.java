/*
 * Posts a signed attestation as JSON to a configured endpoint on a background AsyncTask and
 * reports the outcome through a Callback. verify stores the callback and starts the task;
 * doInBackground sends the request, reads the whole response body and extracts
 * data.isValidSignature. onPostExecute then passes either the caught exception's message or the
 * boolean to the stored callback. The listener field is shared between verify and every task it
 * starts.
 */
package com.lorderia.c;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AttestationVerifier {

    private static final String TAG = "a";

    private final String apiKey;
    private final String signedAttestation;
    private final String endpoint;
    private Callback listener;
    /**
     * Any other HTTP status makes the task read the error stream instead, and that body is still
     * parsed as JSON.
     */
    private int expectedCode =  HttpURLConnection.HTTP_OK;
    /**
     * Both timeouts are in milliseconds.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;

    public AttestationVerifier(String apiKey, String signedAttestation, String endpoint) {
        this.apiKey = apiKey;
        this.signedAttestation = signedAttestation;
        this.endpoint = endpoint;
    }

    /**
     * Each call starts a new task and replaces the stored callback, so a task still running from
     * an earlier call reports to the newest listener.
     */
    public void verify(Callback listener) {
        this.listener = listener;
        new VerifyTask().execute();
    }

    public interface Callback {

        void onError(String error);

        void onResult(boolean result);
    }

    private class VerifyTask extends AsyncTask<Void, Void, Boolean> {

        private Exception error;

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                // The API key travels as a query parameter appended to the endpoint.
                String apiEndpoint = endpoint + "?key=" + apiKey;

                // JSONObject.quote escapes quotes and backslashes in the attestation, so the body
                // stays valid JSON.
                String data = "{ \"signedAttestation\": " + JSONObject.quote(signedAttestation) + "}";

                URL url = new URL(apiEndpoint);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setConnectTimeout(connectTimeout);
                httpURLConnection.setReadTimeout(readTimeout);

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());

                outputStreamWriter.write(data);

                outputStreamWriter.flush();

                outputStreamWriter.close();

                InputStreamReader inputStreamReader;

                if (httpURLConnection.getResponseCode() != expectedCode) {

                    inputStreamReader = new InputStreamReader(httpURLConnection.getErrorStream());

                } else {

                    inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());

                }


                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder responseOutput = new StringBuilder();
                String lineString;
                // readLine drops line breaks, which does not affect the JSON parse.
                while ((lineString = bufferedReader.readLine()) != null) {
                    responseOutput.append(lineString);
                }
                bufferedReader.close();

                inputStreamReader.close();


                JSONObject jsonObjectResponse = new JSONObject(responseOutput.toString());
                Log.e("Acme Attestation", jsonObjectResponse.toString());
                // A response without a data object throws JSONException here, which the catch
                // turns into an onError call.
                JSONObject jsonObject = jsonObjectResponse.getJSONObject("data");
                // A data object lacking the flag yields false through onResult, not onError,
                // because no exception is recorded.
                if (!jsonObject.has("isValidSignature")) {

                    return Boolean.FALSE;


                }

                return jsonObject.getBoolean("isValidSignature");

            } catch (Exception ex) {
                // Storing the exception is what makes onPostExecute choose onError; the false
                // returned with it is then ignored.
                error = ex;
                Log.e(TAG, "problem validating JWS Message :" + ex.getMessage(), ex);
                return Boolean.FALSE;
            }


        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (error != null) {

                listener.onError(error.getMessage());

            } else {

                listener.onResult(aBoolean);

            }

        }
    }


}
