package com.calvabex.androidautodataloader.networkmodel;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Retrofit access to the Android Auto feed. The loader passes the whole feed URL to getData, so
 * the base URL only has to be a valid one ending with '/'.
 */
public class Api {

    public interface ApiInterface {
        @GET
        Call<AudioData> getData(@Url String url);
    }

    public static ApiInterface getInterface(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiInterface.class);
    }
}
