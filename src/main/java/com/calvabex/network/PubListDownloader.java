/*
 * Fetches the publication list for a configured group and hands it to a DownloadListener. download
 * checks the listener and connectivity on the caller's thread, then starts a worker thread that
 * calls the static downloadPubList. downloadPubList builds the URL from RemoteConfig values, runs
 * a blocking authenticated OkHttp request and turns the JSON reply into Paper objects.
 */
package com.calvabex.network;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubListDownloader{

    /**
     * Except for the no-connection error, these callbacks fire on a background thread, so any UI
     * work in them must be posted to the main thread.
     */
    public interface DownloadListener{
         void onDownloadComplete(List<Paper> publist);
         void onDownloadError(String errMsg);
    }

    private Context mContext;

    public PubListDownloader(Context context){
        mContext = context;
    }

    public void download() throws Exception{
        // Casts the stored Context to the listener, so the Context given to the constructor must
        // implement DownloadListener or this throws ClassCastException.
        download((DownloadListener)mContext);
    }

    /****************************************************
     * Download Publications from server
     * @param downloadListener - instance of DownloadListener
     * @throws Exception
     */
    public void download(final DownloadListener downloadListener) throws Exception{

        if(downloadListener==null)
            throw new Exception("DownloadListener cannot be null.");

        // Without a connection, the error is reported synchronously on the calling thread and no
        // worker thread is started.
        if(!NetworkHelper.isNetworkConnected(mContext, false)){            // download publist only when connected 
            downloadListener.onDownloadError(mContext.getString(R.string.err_no_connection));
            return;
        }

        // The network call blocks, so it runs on a new thread named after the class.
        new Thread("" + this.getClass().getSimpleName()) {
            @Override
            public void run() {
                try{
                    List<Paper> publist = downloadPubList(mContext);
                    // downloadPubList logs its own failures instead of throwing, so a request that
                    // fails before any paper is parsed arrives here as an empty list and is
                    // reported as the no-publications error.
                    if(publist != null && publist.size() != 0){
                        downloadListener.onDownloadComplete(publist);
                    }else{
                        downloadListener.onDownloadError(mContext.getString(R.string.err_no_publist));
                    }
                }catch(Exception e){
                    downloadListener.onDownloadError(e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /*******************************************************
     * Downloads paper list for this Group, as mentioned in RemoteConfig
     * @param context
     * @return list of Papers
     */
    public static ArrayList<Paper> downloadPubList(Context context) {
        ArrayList<Paper> paperList = new ArrayList<>();
        long groupId = RemoteConfig.getLong("GroupId");
        // With GroupId 42, the request path is the configured BaseUrl followed by "publist/42".
        String serviceURL = RemoteConfig.getString("BaseUrl") + "publist/" + groupId;
        Utils.log(serviceURL);
        InputStream inputStream = null;
        BufferedInputStream buffInStream = null;
        String responseStr = "";
        try {

            Request request = new Request.Builder()
                    .url(serviceURL)
                    .build();

            OkHttpClient client = NetworkHelper.createAuthenticatedClient(RemoteConfig.getString("PubListUser"), RemoteConfig.getString("PubListPassword"));
            Response response = client.newCall(request).execute();

            Utils.log("downloadPubList()::"+response.toString());

            // open the object to read server response
            inputStream = response.body().byteStream();
            if(inputStream != null){
                buffInStream = new BufferedInputStream(inputStream);
            }
            // Lines are joined without separators, which leaves the JSON readable because line
            // breaks between tokens carry no meaning.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        buffInStream, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null)
                sb.append(line);

            responseStr = sb.toString();

            // parse the response and get all paper details
            JSONObject obj = new JSONObject(responseStr);
            // Expects {"response":{"publications":[...]}}; every field below is read with a get
            // method, so a missing or mistyped key throws and ends the loop.
            JSONArray papersArray = obj.getJSONObject("response").getJSONArray("publications");
            for(int i=0; i<papersArray.length(); i++){
                JSONObject paperObj = papersArray.getJSONObject(i);
                int id = paperObj.getInt("id");
                String pubName = paperObj.getString("name");
                String pubCity = paperObj.getString("pub_city");
                String pubState = paperObj.getString("pub_state");
                double latitude = paperObj.getDouble("latitude");
                double longitude = paperObj.getDouble("longitude");
                String splashUrl = paperObj.getString("splash_screen");
                String titleUrl = paperObj.getString("logo");
                String icon_url = paperObj.getString("company_icon");
                paperList.add(new Paper(id, pubName, pubCity, pubState, latitude, longitude,
                        splashUrl, titleUrl, icon_url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing the buffered stream also closes the response body stream that it wraps.
            if(buffInStream != null){
                try {
                    buffInStream.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return paperList;
    }
}
