/*
 * OkHttp EventListener that times each phase of an HTTP call with System.nanoTime() and passes the
 * results to Logger. DNS, TLS and connect times are annotated as each phase ends, and
 * StatsInterceptor adds path, status and exchange time through exchangeEnd. callEnd or callFailed
 * then closes the whole call with Logger.logTiming, measured from the stored call start. One
 * instance keeps a single set of start fields, so the calls it listens to must not overlap.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Feeds the timings of each HTTP call into Logger. The calls run synchronously on the API thread,
 * so the phases are annotated onto the record that is open there.
 */
class OkHttpStats extends EventListener {
    private long callStart;
    private long dnsStart;
    private long connectStart;
    private long secureConnectStart;

    @Override
    public void callStart(Call call) {
        callStart = System.nanoTime();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        dnsStart = System.nanoTime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        Logger.annotateDouble("dnsMs", millisSince(dnsStart));
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        connectStart = System.nanoTime();
    }

    @Override
    public void secureConnectStart(Call call) {
        secureConnectStart = System.nanoTime();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        Logger.annotateDouble("tlsMs", millisSince(secureConnectStart));
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        Logger.annotateDouble("connectMs", millisSince(connectStart));
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                              Protocol protocol, IOException ioe) {
        // A failed connect still reports how long the attempt took, and adds a flag so the open
        // record shows the failure.
        Logger.annotateDouble("connectMs", millisSince(connectStart));
        Logger.annotateBoolean("connectFailed", true);
    }

    @Override
    public void callEnd(Call call) {
        // callStart was stamped in callStart(), so this timing spans the whole call from that
        // point to now.
        Logger.logTiming("http call " + describe(call.request()), callStart);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        Logger.logTiming("http call failed " + describe(call.request()), callStart);
    }

    /** Called by StatsInterceptor when the server has answered one request of a call. */
    void exchangeEnd(@NonNull Request request, @NonNull Response response, long start) {
        Logger.annotate("path", request.url().encodedPath());
        Logger.annotateInt("status", response.code());
        Logger.annotateDouble("exchangeMs", millisSince(start));
    }

    private static String describe(Request request) {
        return request.method() + " " + request.url().encodedPath();
    }

    /**
     * Elapsed nanoseconds divided by one million; a start 2,500,000 ns ago gives 2.5 ms.
     */
    private static double millisSince(long start) {
        return (System.nanoTime() - start) / 1000000.0;
    }
}
