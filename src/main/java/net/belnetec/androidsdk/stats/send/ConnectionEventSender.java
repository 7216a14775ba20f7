/*
 * Posts a JSON array of events to the statistics URL as the form field "data". sendJsonArray wraps
 * that single post in a loop that repeats only on server-side errors.
 */
package net.belnetec.androidsdk.stats.send;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class ConnectionEventSender {

    /**
     * Counts total attempts, not retries. With i counting from 0, the tenth failure gives i+1
     * equal to 10 and rethrows.
     */
    private static final int MaxTryCount = 10;

    public void sendEventArray(JSONArray jarray) throws IOException, ServerSideException {
        Log.d("Sending array: " + jarray.toString());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("data", jarray.toString()));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);

        HttpHelper.postEntity(ClientConfig.getStatisticsUrl(), entity);
    }

    public void sendJsonArray(JSONArray jarray) throws IOException, ServerSideException {
        // Retries follow each other with no delay. Socket and other IO failures end the loop at
        // once and reach the caller unchanged.
        for (int i=0; ; i++) {
            try {
                sendEventArray(jarray);
                return;
            }
            catch (ServerSideException ex) {
                Log.e("Server side exception: " + ex.getMessage() + ". Can't send events", ex);
                // retry until the try limit is reached
                if (i+1 >= MaxTryCount) {
                    throw ex;
                }
            }
            catch (SocketException ex) {
                throw ex;
            }
            catch (IOException ex) {
                throw ex;
            }
        }
    }
}
