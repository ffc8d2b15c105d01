/*
 * Builds the HTTP stack for the ad service: an OkHttp client whose interceptor adds a JSON content
 * type plus app, company, device, SDK and install identity headers to every request, wrapped in
 * Retrofit with a Gson converter against a base URL. services() exposes the Endpoints calls over
 * it.
 */
package agency.ratin.ratinads.network;

import agency.ratin.ratinads.PrefsUtils;
import agency.ratin.ratinads.RatinAds;

import android.content.Context;
import android.os.Build;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Client {
    /**
     * The ratinads.url system property overrides the default base URL, and Retrofit requires the
     * URL to end in a slash.
     */
    private final String URL = System.getProperty("ratinads.url", "https://api.adservice.example/");
    private OkHttpClient client;
    private Retrofit retrofit;
    private HttpLoggingInterceptor logger;
    private Context context;

    /**
     * Leaves context null, and the UUID header then receives that null.
     */
    private Client() {
        this(null);
    }

    public Client(Context c) {
        logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // As a network interceptor, the logger runs after the header interceptor. BASIC level logs
        // only the request and response lines, never the identity headers or the bodies.
        builder.addNetworkInterceptor(logger);
        // An application interceptor runs once per call, before the network interceptor, so the
        // headers added here are on the request the logger sees.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request().newBuilder();
                requestBuilder.addHeader("Content-Type", "Application/JSON");
                requestBuilder.addHeader("X-BT-APP-IDENTITY", RatinAds.getIDENTITY());
                requestBuilder.addHeader("X-BT-COMPANY-IDENTITY", RatinAds.getCompany());
                requestBuilder.addHeader("X-BT-DEVICE-MODEL", Build.MODEL);
                requestBuilder.addHeader("X-BT-DEVICE-TYPE", "Android");
                requestBuilder.addHeader("X-BT-DEVICE-VERSION", String.valueOf(Build.VERSION.SDK_INT));
                requestBuilder.addHeader("X-BT-SDK-VERSION", "1.0");
                // context is read when a request runs, not at construction, so the assignment at
                // the end of the constructor is in place by then.
                requestBuilder.addHeader("X-BT-UUID", PrefsUtils.generateUUID(context));
                return chain.proceed(requestBuilder.build());
            }
        });

        client = builder.build();

        Retrofit.Builder rBuilder = new Retrofit.Builder();
        rBuilder.baseUrl(URL);

        rBuilder.client(client);
        rBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofit = rBuilder.build();
        context = c;
    }

    /**
     * Retrofit.create builds a new proxy on each call, and BaseRepo calls this once per request.
     */
    public Endpoints services() {
        return retrofit.create(Endpoints.class);
    }
}
