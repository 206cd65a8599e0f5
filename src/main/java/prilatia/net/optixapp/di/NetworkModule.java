package prilatia.net.optixapp.di;

import android.content.Context;

import com.apollographql.apollo.ApolloClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import prilatia.net.optixapp.BuildConfig;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.user.model.TimelineItem;
import prilatia.net.optixapp.user.model.TimelineItemDeserializer;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import prilatia.net.optixapp.feed.model.FeedItem;
import prilatia.net.optixapp.feed.model.FeedItemDeserializer;

/**
 * REST (Retrofit) and GraphQL (Apollo) clients. Both reach the server at one setting: the system
 * property optix.server.url, else BuildConfig.SERVER_URL. REST lives under api/ and GraphQL at
 * graphql there. Addresses that the code writes out in full (hosts under .example) are sent to
 * that same server. GraphQL calls carry the signed-in user's token in the access_token header.
 */
@Module
public class NetworkModule {

    public static HttpUrl serverUrl() {
        return HttpUrl.get(System.getProperty("optix.server.url", BuildConfig.SERVER_URL));
    }

    /** The address itself, or for a host under .example, the same path on the app's server. */
    public static HttpUrl reachable(HttpUrl url) {
        HttpUrl server = serverUrl();
        if (url.host().endsWith(".example") && !url.host().equals(server.host())) {
            return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        }
        return url;
    }

    @Provides
    @Singleton
    static OkHttpClient okHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    HttpUrl url = reachable(request.url());
                    return chain.proceed(url == request.url() ? request : request.newBuilder().url(url).build());
                })
                .build();
    }

    @Provides
    @Singleton
    static Gson gson() {
        return new GsonBuilder().registerTypeAdapter(TimelineItem.class, new TimelineItemDeserializer())
                .registerTypeAdapter(FeedItem.class, new FeedItemDeserializer()).create();
    }

    @Provides
    @Singleton
    static Retrofit retrofit(OkHttpClient client, Gson gson) {
        return new Retrofit.Builder()
                .baseUrl(serverUrl().resolve("api/"))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    @Provides
    @Singleton
    static ApolloClient apolloClient(OkHttpClient client, PrilatiaApplication application) {
        OkHttpClient withToken = client.newBuilder().addInterceptor(chain -> {
            String token = application.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE)
                    .getString("auth_accessToken", null);
            Request request = chain.request();
            if (token != null && request.header("access_token") == null) {
                request = request.newBuilder().header("access_token", token).build();
            }
            return chain.proceed(request);
        }).build();
        return ApolloClient.builder()
                .serverUrl(serverUrl().resolve("graphql"))
                .okHttpClient(withToken)
                .build();
    }
}
