/*
 * Declares the ad server endpoints and builds the Retrofit instances that serve them. getApi and
 * getApiDownload create a new ApiService proxy on each call from a cached Retrofit. The base URL
 * is read only when that Retrofit is built, so a changed ads.server property takes effect after
 * the field is reset to null, as HostTestBase does between tests.
 */
package com.renvevan.ads.data.rest;

import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.data.model.DataRespone;
import com.renvevan.ads.data.model.ResponeBase;
import com.renvevan.ads.util.Constant;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The ad server's API. Each Retrofit is built on first use, and built again after a caller sets
 * it to null, as the services do after an error; retrofit_dowload serves the APK check.
 */
public class RestAPI {
    public static Retrofit retrofit;
    public static Retrofit retrofit_dowload;

    public static ApiService getApi() {
        if (retrofit == null) {
            retrofit = build();
        }
        // create makes a new proxy on each call; only the Retrofit is reused.
        return retrofit.create(ApiService.class);
    }

    public static ApiService getApiDownload() {
        if (retrofit_dowload == null) {
            retrofit_dowload = build();
        }
        return retrofit_dowload.create(ApiService.class);
    }

    private static Retrofit build() {
        // Retrofit's builder throws unless the base URL ends in "/", which both Constant.BASE_URL
        // and the test's property do.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("ads.server", Constant.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public interface ApiService {
        @GET(Constant.API_GET_ADS)
        Call<AdvertiseResponeModel> getAds(@Query("device_code") String deviceCode);

        @FormUrlEncoded
        @POST(Constant.API_CHECK_UPDATE)
        Call<ResponeBase> checkUpdate(@Field("device_code") String deviceCode, @Field("dowloaded") int dowloaded,
                                      @Field("water_ml") String waterMl, @Field("token") String token,
                                      @Field("version_code") int versionCode);

        @GET(Constant.API_CHECK_APK)
        Call<DataRespone> checkApk(@Query("device_code") String deviceCode, @Query("version_code") int versionCode);

        /**
         * Returns the raw body, because no model is parsed for a log post.
         */
        @FormUrlEncoded
        @POST(Constant.API_LOG)
        Call<ResponseBody> log(@Field("device_code") String deviceCode, @Field("transaction_id") String transactionId,
                               @Field("step") String step, @Field("type") String type, @Field("content") String content);
    }
}
