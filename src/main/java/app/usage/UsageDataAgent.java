/*
 * Collects usage counters and device details on the handler's thread, packs them into a masked
 * binary record, and POSTs it from a background thread. Callers update counters, call init with
 * the report URL, and pair sessionPause with sessionResume. A pause not followed by a resume
 * within one second triggers a report. genUploadData builds the record, then a ReportThread
 * snapshots the counters and sends it. Only after an HTTP 200 is that snapshot subtracted on the
 * handler's thread, so counts made during the upload survive and unsent counts go out again in the
 * next record.
 */
package app.usage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Adler32;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * UDA : Usage Data Agent
 */
public class UsageDataAgent {

	/**
	 * Written as the record's first byte, which masking leaves readable because masking starts at
	 * byte 2.
	 */
	private static final int version = 2;	//usage session data版本
	/**
	 * The counter count is written as a single byte, and the constructor rejects anything above
	 * this.
	 */
	private static final int maxCounterNo = 30;
	private static final String TAG = "UsageDataAgent";
	
	/**
	 * Wall-clock start of the unsent period; reset moves it forward after each accepted report, so
	 * the sent duration covers only unsent time.
	 */
	private long startTime;
	private Context context;
	/**
	 * Optional histogram appended after the counters; null leaves it out of the record.
	 */
	private Histogram dotAdUsageSessionData;
	private int appId;
	private String reportUrl;
	private Handler handler;
	private int counterNo;
	/**
	 * For each counter, the running value for times, period and state counters, or the sample
	 * count for average counters.
	 */
	private int[] counterArray;
	/**
	 * Sum of samples from putInAverageCounter; a nonzero sum makes genUploadData send sum divided
	 * by count instead of the raw counter.
	 */
	private long[] counterAverageArray;
	private float latitude;
	private float longitude;
	private boolean printUsageSessionData;
	private boolean reportUsd;
	/**
	 * Set when a resume has zeroed the location, cleared each time the report task runs, so the
	 * next resume zeroes it again.
	 */
	private boolean hasReset;
	private UsageStatusListener usdStatusListener;
	/**
	 * Volatile because ReportThread clears it while the handler thread reads it to skip
	 * overlapping reports.
	 */
	private volatile boolean isReporting;
	
	public UsageDataAgent(Context context,int appId,int counterNo,UsageStatusListener listener){
		this(context, appId,counterNo);
		this.usdStatusListener = listener;
		listener.onLog("appId="+appId+",counterNo="+counterNo);
	}
	
	public UsageDataAgent(Context context,int appId,int counterNo)
	{
		this.context = context;
		this.appId  = appId;
		if(counterNo>maxCounterNo){
			throw new IllegalArgumentException("The maximum supported number of counters is "+maxCounterNo);
		}
		this.counterNo = counterNo;
		counterArray = new int[counterNo];
		counterAverageArray = new long[counterNo];
		// Binds to the constructing thread's looper, so the agent must be built on a looper
		// thread; the report task and every reset run there.
		handler = new Handler();
		reportUsd = true;
		startTime = System.currentTimeMillis();
		isReporting = false;
	}
	
	public void accPeriodCounter(int counterIdx,int period){
		if(counterIdx >= counterNo)return;
		counterArray[counterIdx] += period;
	}
	
	public void enableDebug(boolean printUsageSessionData){
		this.printUsageSessionData = printUsageSessionData;
	}

	public void enableReportUsd(boolean reportUsd){
		this.reportUsd = reportUsd;
	}
	
	/**
	 * Layout is version byte, key byte, 8-byte checksum, then app id, version code, SDK, model,
	 * display metrics, device id, start and elapsed seconds, location, counters and histogram;
	 * every byte from offset 2 is XORed with the key.
	 */
	byte[] genUploadData() throws IOException
	{
		if(usdStatusListener!=null)usdStatusListener.onLog("genUploadData:");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(baos);
		// The key is the low byte of a fresh random int, so each record gets its own mask.
		int magic = new Random().nextInt();
		byte encKey = (byte)(magic&0xff);
		ds.write(version); // usage session data version

		ds.write(encKey); // encryption key

		// Left zero until the body is complete, because the checksum covers offset 10 to the end.
		ds.writeLong(0L);	//checksum placeholder

		ds.writeShort(appId); //appId
		
		try
		{
			ds.writeShort(context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			if(usdStatusListener!=null)usdStatusListener.onError("NameNotFoundException", e);
			ds.writeShort(0);
		}

		// Offset by 1000, e.g. SDK 30 is sent as 1030.
		ds.writeShort(1000 + android.os.Build.VERSION.SDK_INT);
		String model = android.os.Build.MODEL;
		if(model==null)model = "Unknown";
		ds.writeUTF(model);

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);

		// Below API 4 no density is written, so width and height start one short earlier.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT)
		{
			ds.writeShort(dm.densityDpi);
		}
		ds.writeShort(dm.widthPixels);
		ds.writeShort(dm.heightPixels);
		String deviceId = null;
		try
		{
			   TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			   // Without READ_PHONE_STATE a marker is sent; a throw or a null id becomes "unknown"
			   // below.
			   if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED) {
			       deviceId =  phoneMgr.getDeviceId();
			   } else{
				   deviceId = "notGranted";
			   }
		}
		catch(Throwable t)
		{

		}
		if(deviceId==null)deviceId = "unknown";
		ds.writeUTF(deviceId);
		// Start is whole seconds since the epoch, followed by whole seconds elapsed since it.
		ds.writeInt((int) (this.startTime / 1000));
		ds.writeInt((int) ((System.currentTimeMillis() - this.startTime) / 1000));
		ds.writeFloat(this.latitude);
		ds.writeFloat(this.longitude);
		ds.write(counterNo);
		// Average counters send the integer mean: samples 30 and 45 give count 2 and sum 75, so 37
		// is sent. A zero sum sends the raw counter.
		for (int k = 0; k < counterNo; ++k)
		{
			int counterData = 0;
			if(counterAverageArray[k] > 0 ){
				if(counterArray[k] > 0 ){
					counterData = (int) (counterAverageArray[k] / counterArray[k]);
				}else {
					counterData = 0;
				}
			}else{
				counterData = counterArray[k];
			}
			ds.writeInt(counterData);
		}
		if(dotAdUsageSessionData!=null)
		{
			dotAdUsageSessionData.writeTo(ds);
		}
		ds.close();
		byte[] data = baos.toByteArray();
		// Calculate the checksum
		Adler32 adler32 = new Adler32();
		// Adler32 yields a 32-bit value, so bytes 2 to 5 are zero before masking.
		adler32.update(data, 10, data.length - 10);
		long checkSumData = adler32.getValue();
		data[2] = (byte) (checkSumData >> 56);
		data[3] = (byte) (checkSumData >> 48);
		data[4] = (byte) (checkSumData >> 40);
		data[5] = (byte) (checkSumData >> 32);
		data[6] = (byte) (checkSumData >> 24);
		data[7] = (byte) (checkSumData >> 16);
		data[8] = (byte) (checkSumData >> 8);
		data[9] = (byte) (checkSumData >> 0);

		// Starting at 2 keeps the version and key bytes readable for decoding.
		for (int i = 2; i < data.length; ++i)
			data[i] ^= encKey;
		return data;
	}

	public String getReportUrl()
	{
		return this.reportUrl;
	}
	
	public UsageStatusListener getUsdStatusListener() {
		return usdStatusListener;
	}
	
	public void incTimesCounter(int counterIdx){
		if(counterIdx >= counterNo)return;
		counterArray[counterIdx] ++;
	}
	
	/**
	 * Cancels any pending report before switching URL; until a non-null URL is set, the report
	 * task sends nothing.
	 */
	public void init(String url)
	{
		if(usdStatusListener!=null)usdStatusListener.onLog("init: reportUrl="+url);
		handler.removeCallbacks(usageReportTask);
		this.reportUrl = url;
	}

	/**
	 * Each sample raises the count by one and adds to the sum; genUploadData divides the two.
	 */
	public void putInAverageCounter(int counterIdx,int data){
		if(counterIdx >= counterNo)return;
		counterArray[counterIdx] ++;
		counterAverageArray[counterIdx] += data;
	}
	
	/**
	 * Skips sending when there is no URL or a report is in flight, but still clears hasReset.
	 */
	private Runnable usageReportTask = new Runnable() {
		public void run() {
			
			if(usdStatusListener!=null)usdStatusListener.onLog("useageReportTask.run: ");
			
			if(reportUrl != null && !isReporting)
			{
				UsageDataAgent.this.reportUsageData();
			}
			hasReset = false;
		}
	};

	/**
	 * Builds on the calling thread and sets isReporting before starting the daemon thread, so a
	 * task firing meanwhile won't send twice. A build failure is logged and leaves isReporting
	 * false. Direct calls bypass the task's URL and in-flight checks.
	 */
	public void reportUsageData()
	{
		if(usdStatusListener!=null)usdStatusListener.onLog("reportUsageData:");
		try
		{
			byte[] data = genUploadData();
			ReportThread t = new ReportThread(data);
			t.setDaemon(true);
			isReporting = true;
			t.start();
		}
		catch (IOException e)
		{
			if(usdStatusListener!=null)usdStatusListener.onError("Report usage data failed", e);
			Log.e(TAG, "Report usage data failed",e);
		}
	}

	/**
	 * Built right after genUploadData on the same thread, so its snapshot fields match the bytes
	 * it sends.
	 */
	class ReportThread extends Thread
	{
		byte[]data ;
		// What data carries; made on the UI thread with it
		int[] sentCounters = counterArray.clone();
		long[] sentAverages = counterAverageArray.clone();
		int[] sentBins = dotAdUsageSessionData != null ? dotAdUsageSessionData.copyBins() : null;
		public ReportThread(byte[] data)
		{
			if(usdStatusListener!=null)usdStatusListener.onLog("ReportUsageDataThread: data="+data);
			this.data = data;
		}

		@Override
		public void run()
		{
			if(usdStatusListener!=null)usdStatusListener.onLog("ReportUsageDataThread.run: printUsageSessageData="+printUsageSessionData+", reportUsd="+reportUsd);
			if(printUsageSessionData)
			{
				try
				{
					int dataLength = data.length;
					// Parse a copy of the data for the debug log
					byte[] ndata = new byte[dataLength];
					for(int i=0;i<dataLength;i++)
						ndata[i] = data[i];
					Log.d(TAG, DeviceRecord.parse(ndata).toString());
				}
				catch (IOException e)
				{
					if(usdStatusListener!=null)usdStatusListener.onError("Print Usage Session Data fialed", e);
					Log.e(TAG, "Print Usage Session Data fialed", e);
				}
			}
			// With reporting off, nothing is sent and no reset happens, so counters keep
			// accumulating.
			if(!reportUsd)
			{
				isReporting = false;
				return;
			}
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// Both connect and read time out after 10 seconds.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			DefaultHttpClient client = new DefaultHttpClient(params);
			try
			{
				HttpPost post = new HttpPost(reportUrl);
				AbstractHttpEntity postData = new InputStreamEntity(
						new ByteArrayInputStream(data), data.length);
				postData.setContentType("binary/octet-stream");
				post.setEntity(postData);
				HttpResponse response = client.execute(post);
				int statusCode = response.getStatusLine().getStatusCode();
				if(usdStatusListener!=null)usdStatusListener.onLog("ReportUsageDataThread.run: statusCode="+statusCode);
				// Any other status leaves the counters alone, so the next record carries them
				// again.
				if (statusCode == HttpStatus.SC_OK)
				{
					// The counters belong to the UI thread, where they may have grown since data was made
					handler.post(new Runnable() {
						public void run() {
							reset(sentCounters, sentAverages, sentBins);
						}
					});
				}else{
					if(usdStatusListener!=null)usdStatusListener.onError(null, new Exception("Report usage data failed, SC:"+statusCode));
					Log.w(TAG, "Report usage data failed, SC:"+statusCode);
				}
			}
			catch (Exception e)
			{
				if(usdStatusListener!=null)usdStatusListener.onError("Report usage data failed", e);
				Log.e(TAG, "Report usage data failed", e);
			}finally{
				// Runs on success and failure alike, so onReportFinished fires and isReporting
				// clears for every attempt that got this far.
				client.getConnectionManager().shutdown();
				if(usdStatusListener!=null)usdStatusListener.onReportFinished();
				isReporting = false;
			}
		}
	}

	/** Takes off the counts a report carried, keeping those made since. */
	public void reset(int[] sentCounters, long[] sentAverages, int[] sentBins) {
		// Example: a counter sent as 5 that has since reached 7 keeps 2.
		this.startTime = System.currentTimeMillis();
		for (int k = 0; k < counterNo; ++k){
			counterArray[k] -= sentCounters[k];
			counterAverageArray[k] -= sentAverages[k];
		}
		if (this.dotAdUsageSessionData != null && sentBins != null)
				dotAdUsageSessionData.subtract(sentBins);
	}

	public void sessionPause() {
		if(usdStatusListener!=null)usdStatusListener.onLog("sessionPause:");
		// Report after a short delay; a resume within it cancels the report
		this.handler.postDelayed(usageReportTask, 1000);
	}

	public void sessionResume() {

		if(usdStatusListener!=null)usdStatusListener.onLog("sessionResume: hasReset="+hasReset);
		// A resume cancels any report still waiting from the last pause.
		handler.removeCallbacks(usageReportTask);
		// Only the first resume since the task last ran zeroes the location; a pause and resume
		// within one second keeps it.
		if(!hasReset)
		{
			hasReset = true;
			this.latitude = 0f;
			this.longitude = 0f;
		}
	}

	public void setDotAdUsageSessionData(Histogram dotAdUsageSessionData) {
		this.dotAdUsageSessionData = dotAdUsageSessionData;
	}

	public void setLocation(float latitude, float longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Overwrites instead of adding; after a successful report the sent value is subtracted, so an
	 * unchanged state reads 0.
	 */
	public void setStateCounter(int counterIdx, int data){
		if(counterIdx >= counterNo)return;
		counterArray[counterIdx] = data;
	}
	
	public void setUsdStatusListener(UsageStatusListener usdStatusListener) {
		this.usdStatusListener = usdStatusListener;
	}
}
