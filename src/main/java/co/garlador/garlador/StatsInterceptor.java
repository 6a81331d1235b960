/*
 * Network interceptor that stamps nanoTime before chain.proceed. It then hands the request, its
 * response and that start to OkHttpStats.exchangeEnd, which annotates path, status and exchange
 * time.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Network interceptor that times each request sent to the server into OkHttpStats. */
class StatsInterceptor implements Interceptor {
    @NonNull private final OkHttpStats stats;

    StatsInterceptor(@NonNull OkHttpStats stats) {
        this.stats = stats;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        // If proceed throws, the exception passes straight up and no exchange is annotated.
        Response response = chain.proceed(request);
        stats.exchangeEnd(request, response, start);
        return response;
    }
}
