/*
 * Singleton HTTP client for the road-camera app: one OkHttpClient, with pooled connections and
 * platform certificate checks, serves the requests made in this class. The live road data and
 * point speed services each build a request object and serialize it. They pass the bytes through
 * getGisServiceData, which encodes, posts, collects and decodes the reply before the typed
 * response parser reads it. Camera streams, images and JSON reports use the same client directly
 * with plain GET or POST. Live road data is cached in memory per road/camera and direction for 30
 * seconds.
 */
package com.lantelix.android.roadcam;

import android.annotation.SuppressLint;
import android.util.Log;

import com.lantelix.android.lib.media.FrameSource;
import com.lantelix.android.lib.media.MjpegStream;
import com.lantelix.android.lib.media.SnapshotSource;
import com.lantelix.its.gis.model.LabelIndex;
import com.lantelix.its.gis.model.RangeEntry;
import com.lantelix.its.gis.model.RouteData;
import com.lantelix.its.gis.protocol.LiveRoadDataRequest;
import com.lantelix.its.gis.protocol.LiveRoadDataResponse;
import com.lantelix.its.gis.protocol.PacketCodec;
import com.lantelix.its.gis.protocol.PointSpeedRequest;
import com.lantelix.its.gis.protocol.PointSpeedResponse;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressLint("NewApi")
public class NetworkApi {
    private static final String TAG = "NetworkApi";

    /**
     * Age limit in milliseconds for a cached RouteData, measured from the entry's own timestamp
     * rather than from when it was stored.
     */
    private static final int LIVE_ROAD_DATA_CACHE_TIMEOUT = 30000;

    private static final int DEFAULT_CONNECTION_TIME_OUT_MILLISECOND = 10000;
    private static final int DEFAULT_CONNECTION_POOL_MAX_COUNTER = 10;
    /**
     * Also reused as the read timeout in minutes, so a stalled response is given up after five
     * minutes.
     */
    private static final int DEFAULT_CONNECTION_POOL_KEEP_ALIVE_DURATION = 5;	// minute
    private static final int IO_BUFFER_SIZE = 8192;

    /**
     * Created during class initialisation before the URL fields below are assigned, since static
     * fields initialise in textual order; the constructor must not read those URLs.
     */
    private static final NetworkApi sInstance = new NetworkApi();
    
    private OkHttpClient httpClient;

    // Platform default trust manager, so server certificates are verified
    private X509TrustManager x509TrustManager = createDefaultTrustManager();

    /**
     * The base address comes from the roadcam.server system property when set, else the built-in
     * default; each endpoint appends its own path to it.
     */
    private static String LIVE_ROAD_DATA_URL = System.getProperty("roadcam.server", "https://traffic.example/RoadCamSvr") + "/roadCam/getLiveRoadData";
    private static String POINT_SPEED_URL = System.getProperty("roadcam.server", "https://traffic.example/RoadCamSvr") + "/roadCam/getPointSpeed";
    private static String REPORT_ERROR_URL = System.getProperty("roadcam.server", "https://traffic.example/RoadCamSvr") + "/roadCam/reportError";

    /**
     * Keyed by road/camera id followed by direction, e.g. "R5" and 1 give "R51"; entries are
     * replaced on refresh but never removed.
     */
    private HashMap<String, RouteData> liveRoadDataCache = new HashMap<String, RouteData>();

	/**
	 * Field initialisers run before this body, so x509TrustManager is already resolved here; when
	 * it is null the client keeps OkHttp's own TLS setup. Any failure is only logged and leaves
	 * httpClient null.
	 */
	private NetworkApi() {
        try {
            ConnectionPool connectionPool = new ConnectionPool(DEFAULT_CONNECTION_POOL_MAX_COUNTER, DEFAULT_CONNECTION_POOL_KEEP_ALIVE_DURATION, TimeUnit.MINUTES);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            if (x509TrustManager != null) {
                clientBuilder.sslSocketFactory(createSSLSocketFactory(), x509TrustManager);
            }

            clientBuilder.connectTimeout(DEFAULT_CONNECTION_TIME_OUT_MILLISECOND, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(DEFAULT_CONNECTION_POOL_KEEP_ALIVE_DURATION, TimeUnit.MINUTES);
            clientBuilder.connectionPool(connectionPool);
            httpClient = clientBuilder.build();

        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
    }

    /**
     * Initialising the factory with a null KeyStore selects the platform's default trusted
     * certificates; the first X509 manager offered is returned, or null if none exists or setup
     * throws.
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, null, e);
        }
        return null;
    }

    @SuppressLint("TrulyRandom")
	private SSLSocketFactory createSSLSocketFactory() throws KeyManagementException,
            NoSuchAlgorithmException {
        // No key managers are given, so no client certificate is presented, and every trust
        // decision goes through the single X509 manager.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { x509TrustManager }, new SecureRandom());
        return ctx.getSocketFactory();
    }

    public static NetworkApi get() {
        return sInstance;
    }

    /**
     * Calls PacketCodec.encode on the request array and posts that same array as an untyped body.
     * It then copies the reply into memory in 1 KB chunks and calls PacketCodec.decode on it
     * before returning it. A non-2xx status closes the response and throws IOException with the
     * code; each IOException is logged and rethrown, and the body stream is closed in finally.
     */
    private byte[] getGisServiceData(String url, byte[] request) throws IOException {        
    	Log.d(TAG,"url:"+url);
    	InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
        	PacketCodec.encode(request);
            RequestBody requestBody = RequestBody.create(null, request);

            Request.Builder builder = new Request.Builder().url(url).post(requestBody);

            Request httpRequest = builder.build();
            Response response = httpClient.newCall(httpRequest).execute();
            Log.d(TAG,"isSuccessful:"+response.isSuccessful());
            if (response.isSuccessful() == true) {
                is = response.body().byteStream();
                int length = 0;
                byte[] buffer = new byte[1024];
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer,0,length);
                }         
            } else {
                response.close();
                throw new IOException("Error," + response.code());
            }
            byte[] ansBin = os.toByteArray();
            
            PacketCodec.decode(ansBin);
            return ansBin;
        } catch (IOException e) {
            Log.e(TAG,"", e);
            throw e;
        } finally {
            if (is != null) 
            	is.close();
        }
    }

    /**
     * On success the body stream is handed to MjpegStream and the response stays open, so the
     * returned stream owns the connection until it is closed.
     */
    private MjpegStream getMjpegInputStream(String camUrl) throws IOException {
    	MjpegStream is = null;
        try {
            Request.Builder builder = new Request.Builder().url(camUrl);
            Request request = builder.build();
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
            	is = new MjpegStream(camUrl, response.body().byteStream());
            } else {
                response.close();
                throw new IOException("HTTP fail, status code:" + response.code());
            }
        } catch (Exception e) {
            throw e;
        }

        return is;
    }

    /**
     * Picks the frame source by decoder id: 0 opens an HTTP MJPEG stream right away, 3 wraps the
     * URL in a SnapshotSource, and any other id fails. IOExceptions still reach the caller
     * unchanged.
     */
    public FrameSource getCamSource(int pageDecodeId, String camUrl) {
   		FrameSource is = null;
   		try {
   			switch (pageDecodeId) {
   				case 0:	    		// MJPEG
	    			is = getMjpegInputStream(camUrl);
	    			break;
	    		
   				case 3:  	// JPEG	    		
   					is = new SnapshotSource(camUrl);
	    			break;
	    		
	    		default:
	    			throw new IOException("Unknown pageDecodeId:" + pageDecodeId);
   			}
   		} catch (IOException e) {
   			// rethrown without a throws clause on this method
   			throw sneakyThrow(e);
   		}
       
        return is;
    }

    /**
     * Returns the cached route when it is under 30000 ms old by its timestamp. Otherwise it asks
     * the server. A result code of 1 stores and returns the new route, while any other code
     * returns whatever was cached, possibly expired, or null when nothing was.
     */
    public RouteData getLiveRoadData(String roadId_camId, int direction) throws IOException {
        String key = "" + roadId_camId + direction;
        RouteData res = liveRoadDataCache.get(key);
        if (res != null && System.currentTimeMillis() - res.getTimestamp() < LIVE_ROAD_DATA_CACHE_TIMEOUT) {
            return res;
        } else {
            // 此2項固定為1
            byte prjType = 1;
            byte dataType = 1;
            
            LiveRoadDataRequest request = new LiveRoadDataRequest();
            request.setVersion(prjType);
            request.setType(dataType);
            request.setRoadCamId(roadId_camId);
            request.setDirection(direction);
            byte[] requestBin = request.toBytes();
            LiveRoadDataResponse callbackRep = LiveRoadDataResponse.parse(getGisServiceData(LIVE_ROAD_DATA_URL, requestBin));
            
            if (callbackRep.getResultCode() == 1) {
                res = callbackRep.getRouteData();
                liveRoadDataCache.put(key, res);
            }
            
            return res;
        }
    }    

    public RangeEntry[] getPointSpeedData(LabelIndex[] labelIndexs) throws IOException {
    	PointSpeedRequest request = new PointSpeedRequest();
        request.setVersion((byte) 1);    // expectRepVer
        request.setType((byte) 8); // getSearchSpeedType
        request.setLabelIndexes(labelIndexs);
        byte[] requestBin = request.toBytes();
        

        PointSpeedResponse rep = PointSpeedResponse.parse(getGisServiceData(POINT_SPEED_URL, requestBin));

        return rep.getRangeEntries();
    }
    
    /**
     * Downloads a URL fully into memory through an 8 KB buffered stream. A non-2xx status yields
     * null rather than an exception; IO failures log the URL and are rethrown, and close errors in
     * finally are swallowed.
     */
    public byte[] loadImageFromUrl(String url) throws IOException {
        InputStream is = null;
        ByteArrayOutputStream out = null;
        try {
            Request.Builder builder = new Request.Builder().url(url);

            Request request = builder.build();
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful() == false) {
                response.close();
                return null;
            } 
            is = new BufferedInputStream(response.body().byteStream(), IO_BUFFER_SIZE);
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            out = new ByteArrayOutputStream();
            int number;
            while ((number = is.read(buffer)) != -1) {
                out.write(buffer, 0, number);
            }
            return out.toByteArray();
        } catch (IOException e) {
        	Log.e(TAG, "loadImageFromUrl Url:"+url);
            throw e;
	    } finally {
	    	if (is != null) try {
	    		is.close();
	    	} catch (Exception te) {}
	    	if (out != null) try {
	    		out.close();
	    	} catch (Exception te) {}
	    }    
    }

    /**
     * Posts the JSON text as UTF-8 to the error-report endpoint and always closes the response; a
     * non-2xx status is only logged, so only transport failures throw.
     */
    public void reportJsonMsg(String json) throws IOException {
    	Log.i(TAG, "reportJsonMsg json:"+json);
    	Log.i(TAG, "reportJsonMsg REPORT_ERROR_URL:"+REPORT_ERROR_URL);
    	RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    	Request.Builder builder = new Request.Builder().url(REPORT_ERROR_URL).post(body);

    	Request request = builder.build();
    	Response response = httpClient.newCall(request).execute();
    	Log.i(TAG, "reportJsonMsg isSuccessful:"+response.isSuccessful());
    	response.close();
    }

    /**
     * Erasure makes the cast to T unchecked, so the original Throwable is thrown while the
     * compiler treats it as unchecked. The method never returns; its RuntimeException return type
     * lets callers write throw sneakyThrow(e) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
