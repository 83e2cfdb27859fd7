/*
 * Fetches recent road-traffic events from one of two JSON sources and posts them, grouped by
 * region, to a configured server. resume() starts a daemon MyThread that makes a single pass: it
 * asks the server whether handling is needed, tries parserWeb, falls back to parserOpen only when
 * that returns null, and then calls uploadData. Both parsers reduce raw records to
 * PbsEventData.ItemData lists keyed by Rgion. They skip records whose region is unknown, whose
 * time is older than dataInterval, or whose location or description is empty. needHandler,
 * parserWeb and uploadData share the single httpClient built in the constructor, and date parsing
 * goes through the thread-local SDF.
 */
package com.lantelix.android.lib.agentserver;

import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PbsEventClient {

    private static final String TAG = PbsEventClient.class.getSimpleName();

    // One formatter per thread: a pass still running from an earlier resume() parses at the same time
    private static final ThreadLocal<SimpleDateFormat> SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Source for parserWeb, read from a system property at construction, with a built-in default.
     */
    private final String webUrl = System.getProperty("pbs.web", "https://rtr.pbs.gov.tw/pbsmgt/RoadAllServlet?ajaxAction=roadAllCache");

    /**
     * Source for parserOpen; it is static, so the property is read once when the class loads.
     */
    private static final String openUrl = System.getProperty("pbs.open", "https://od.moi.gov.tw/MOI/v1/pbs");

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms; an event is dropped when the current time minus its
     * parsed time exceeds this.
     */
    private static final long dataInterval = (60 * 60 * 24 * 1000); // 查詢最新資料的維度，24hr

    /**
     * Shared by needHandler, parserWeb and uploadData, so each response entity must be fully read
     * or consumed before the next request can reuse the connection.
     */
    private DefaultHttpClient httpClient;

    /**
     * Holds only the latest thread started by resume(); pause() interrupts that one and clears the
     * reference.
     */
    private MyThread myThread;

    /**
     * One endpoint serves two roles: GET answers whether a pass should run, and POST receives the
     * uploaded events.
     */
    private String serverUrl = System.getProperty("roadcam.server", "https://www.roadcam.example/RoadCamSvr") + "/dotad/pbsEventMobile";

    public PbsEventClient() {
        BasicHttpParams httpParams = new BasicHttpParams();

        // Both limits are 5000 ms and apply only to httpClient; parserOpen builds its own client
        // with default settings.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);

        httpClient = new DefaultHttpClient(httpParams);
        // parserWeb asks for gzip or deflate: answers so encoded are decompressed
        httpClient.addResponseInterceptor(new ResponseContentEncoding());
    }

    /**
     * Region buckets used as the map keys of PbsEventData; each constant carries a display text
     * alongside its name.
     */
    @SuppressWarnings("all")
    public enum Rgion {
        N("北"),
        M("中"),
        S("南"),
        E("東")
        ;
        private String display;

        private Rgion(String display) {
            this.display = display;
        }

        /**
         * Compares the input case-insensitively against each constant's display text and then its
         * name, in declaration order, so "n" and "N" both give N. Callers pass trimmed text; a
         * null input throws NullPointerException.
         */
        public static Rgion of(String display) {
            for (Rgion value : Rgion.values()) {
                if (display.equalsIgnoreCase(value.display)) {
                    return value;
                } else if (display.equalsIgnoreCase(value.name())) {
                    return value;
                }
            }
            // No match returns null, which both parsers treat as "skip this record" after logging
            // a warning.
            return null;
        }
    }

    /**
     * 警廣 - 網站
     */
    public static class PbsEventWebJson {

        /**
         * One raw record from the web source; Gson fills fields by matching JSON keys to these
         * field names, so renaming a field breaks the mapping.
         */
        public static class FormDatuItem {

            private String roadtype;
            private String region;
            private String name;
            private String direction;
            private String comment;
            private String happendate;
            private String happentime;
            private String srcdetail;
            private String fromkm;
            private String tokm;

            public String getComment() {
                return comment;
            }

            public String getDirection() {
                return direction;
            }

            public String getFromkm() {
                return fromkm;
            }

            public String getHappendate() {
                return happendate;
            }

            public String getHappentime() {
                return happentime;
            }

            public String getName() {
                return name;
            }

            public String getRegion() {
                return region;
            }

            public String getRoadtype() {
                return roadtype;
            }

            public String getSrcdetail() {
                return srcdetail;
            }

            public String getTokm() {
                return tokm;
            }

            public void setComment(String comment) {
                this.comment = comment;
            }

            public void setDirection(String direction) {
                this.direction = direction;
            }

            public void setFromkm(String fromkm) {
                this.fromkm = fromkm;
            }

            public void setHappendate(String happendate) {
                this.happendate = happendate;
            }

            public void setHappentime(String happentime) {
                this.happentime = happentime;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setRegion(String region) {
                this.region = region;
            }

            public void setRoadtype(String roadtype) {
                this.roadtype = roadtype;
            }

            public void setSrcdetail(String srcdetail) {
                this.srcdetail = srcdetail;
            }

            public void setTokm(String tokm) {
                this.tokm = tokm;
            }

            @Override
            public String toString() {
                return new StringBuilder()
                .append("FormData").append("{")
                .append("roadtype='").append(roadtype).append('\'')
                .append(", region='").append(region).append('\'')
                .append(", name='").append(name).append('\'')
                .append(", direction='").append(direction).append('\'')
                .append(", comment='").append(comment).append('\'')
                .append(", happendate='").append(happendate).append('\'')
                .append(", happentime='").append(happentime).append('\'')
                .append(", srcdetail='").append(srcdetail).append('\'')
                .append(", fromkm='").append(fromkm).append('\'')
                .append(", tokm='").append(tokm).append('\'')
                .append('}').toString();
            }
        }

        /**
         * Gson runs the no-argument constructor, so a response lacking the formData key keeps this
         * empty list and yields an empty result rather than a null one.
         */
        private List<FormDatuItem> formData = new ArrayList<>();

        public List<FormDatuItem> getFormData() {
            return formData;
        }

        public void setFormData(List<FormDatuItem> formData) {
            this.formData = formData;
        }

        @Override
        public String toString() {
            return "PbsEventWebJson{" +
                    "formData=" + formData +
                    '}';
        }
    }


    /**
     * 警廣 - 政府開放平台
     */
    public static class PbsEventOpenJson {
        /**
         * Fields mirror the open-data JSON keys one-for-one. Unlike the web record, this source
         * gives one areaNm and no kilometre range.
         */
        private String roadtype;
        private String region;
        private String areaNm;
        private String direction;
        private String comment;
        private String happendate;
        private String happentime;
        private String srcdetail;

        public String getAreaNm() {
            return areaNm;
        }

        public String getComment() {
            return comment;
        }

        public String getDirection() {
            return direction;
        }

        public String getHappendate() {
            return happendate;
        }

        public String getHappentime() {
            return happentime;
        }

        public String getRegion() {
            return region;
        }

        public String getRoadtype() {
            return roadtype;
        }

        public String getSrcdetail() {
            return srcdetail;
        }

        public void setAreaNm(String areaNm) {
            this.areaNm = areaNm;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public void setHappendate(String happendate) {
            this.happendate = happendate;
        }

        public void setHappentime(String happentime) {
            this.happentime = happentime;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setRoadtype(String roadtype) {
            this.roadtype = roadtype;
        }

        public void setSrcdetail(String srcdetail) {
            this.srcdetail = srcdetail;
        }

        @Override
        public String toString() {
            return new StringBuilder()
            .append("PbsEventOpenJson").append("{")
            .append("roadtype='").append(roadtype).append('\'')
            .append(", region='").append(region).append('\'')
            .append(", areaNm='").append(areaNm).append('\'')
            .append(", direction='").append(direction).append('\'')
            .append(", comment='").append(comment).append('\'')
            .append(", happendate='").append(happendate).append('\'')
            .append(", happentime='").append(happentime).append('\'')
            .append(", srcdetail='").append(srcdetail).append('\'')
            .append('}').toString();
        }
    }

    /**
     * The common shape both parsers produce and uploadData serializes with Gson: a map from region
     * to the events kept for it.
     */
    public static class PbsEventData {

        /**
         * Normalized event: dateTime holds the padded "yyyy-MM-dd HH:mm:ss" text, and location is
         * built differently per source.
         */
        public static class ItemData {
            private String type;
            private String location;
            private String descript;
            private String dateTime;
            private String source;

            public String getDateTime() {
                return dateTime;
            }

            public String getDescript() {
                return descript;
            }

            public String getLocation() {
                return location;
            }

            public String getSource() {
                return source;
            }

            public String getType() {
                return type;
            }

            public void setDateTime(String dateTime) {
                this.dateTime = dateTime;
            }

            public void setDescript(String descript) {
                this.descript = descript;
            }

            public void setLocation(String location) {
                this.location = location;
            }

            public void setSource(String source) {
                this.source = source;
            }

            public void setType(String type) {
                this.type = type;
            }

            @Override
            public String toString() {
                return new StringBuilder()
                        .append("ItemData").append("{")
                        .append("type='").append(type).append('\'')
                        .append(", location='").append(location).append('\'')
                        .append(", descript='").append(descript).append('\'')
                        .append(", dateTime='").append(dateTime).append('\'')
                        .append(", source='").append(source).append('\'')
                        .append('}').toString();
            }
        }

        /**
         * Pre-initialized so the parsers can call getData().put without a null check; a region
         * with no kept events never gets a key.
         */
        private Map<Rgion, List<ItemData>> data = new HashMap<>();

        public Map<Rgion, List<ItemData>> getData() {
            return data;
        }

        public void setData(Map<Rgion, List<ItemData>> data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return "PbsEventData{" +
                    "data=" + data +
                    '}';
        }
    }

    /**
     * 取得 yyyy-MM-dd HH:mm:ss 格式的日期時間字串, 如果日期格式不符會回傳原始字串
     */
    private String getDateTimeText(String dt) {
        // The first group is a date with -, / or . separators. Any one character follows it, and
        // then a time of one to three two-digit parts. find() accepts a match anywhere in the text
        // and ignores what surrounds it.
        final String patternTxt = "(\\d{4}[-/.]\\d{2}[-/.]\\d{2}).(\\d{2}([:.-]\\d{2}){0,2})";
        final Pattern pattern = Pattern.compile(patternTxt);
        final Matcher matcher = pattern.matcher(dt);
        if (matcher.find()) {
            // Date separators become "-" and time separators ":"; for example, a time part "08.30"
            // becomes "08:30".
            String dtText = matcher.group(1).replace(".", "-").replace("/", "-") + " " +
                    matcher.group(2).replace(".", ":").replace("-", ":");
            // The date part holds no colons, so this counts time parts only: "08:30" splits into 2
            // and gets one ":00", giving "08:30:00"; a bare "08" gets two.
            int len = dtText.split(":").length;
            while (len < 3) {
                dtText += ":00";
                len++;
            }
            dt = dtText;
        } else {
            // On no match the input comes back unchanged; if SDF then cannot parse it, the
            // caller's catch ends its whole pass with null.
            Log.w(TAG, "未知的日期格式. " + dt);
        }
        return dt;
    }

    /**
     * Builds "name direction" with no space before the kilometre part: fromkm alone gives, say,
     * "12Km", and both values join fromkm and tokm with the literal separator before "Km". When
     * fromkm is empty, no kilometre text is added.
     */
    private String getLocationWeb(PbsEventWebJson.FormDatuItem fdi) {
        StringBuilder sb = new StringBuilder();
        // A null name, direction, fromkm or tokm throws NullPointerException here, which
        // parserWeb's catch turns into a null result and so the open-source fallback.
        sb.append(fdi.getName().trim());
        sb.append(" ").append(fdi.getDirection().trim());

        String fromkm = fdi.getFromkm().trim();
        String tokm = fdi.getTokm().trim();
        if (fromkm.length() > 0 && tokm.length() == 0) {
            sb.append(fromkm).append("Km");
        } else if (fromkm.length() > 0 && tokm.length() > 0) {
            sb.append(fromkm).append("至").append(tokm).append("Km");
        }
        return sb.toString();
    }

    /**
     * Returns true only for status 200 with a body equal to "true", ignoring case. Any other
     * status, any other body or any exception means no pass.
     */
    private boolean needHandler() {
        Log.i(TAG, "needHandler url: " + serverUrl);
        try {
            HttpGet httpGet = new HttpGet(serverUrl);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            Log.d(TAG, "needHandler StatusCode: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(entity); // frees the shared client's connection
                return false;
            }
            String entityString = EntityUtils.toString(entity);
            Log.d(TAG, "needHandler: " + entityString);
            // The body is read fully here, which also frees the shared connection for the next
            // request.
            return "true".equalsIgnoreCase(entityString);
        } catch (final Exception e) {
            Log.e(TAG, "needHandler", e);
        }
        return false;
    }

    /**
     * Uses a fresh client rather than httpClient, so the 5000 ms timeouts do not apply, and
     * returns null on any non-200 status or exception.
     */
    private PbsEventData parserOpen() {
        Log.i(TAG, "parserOpen run url: " + openUrl);
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(openUrl);
            HttpResponse response = client.execute(httpGet);
            Log.d(TAG, "parserOpen statusCode: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() != 200)
                return null;
            String entityString = EntityUtils.toString(response.getEntity());
            Log.d(TAG, "parserOpen entityString: " + entityString);

            Gson mapper = new Gson();
            // The open source answers with a top-level JSON array, unlike the web source's object
            // wrapping formData.
            List<PbsEventOpenJson> jsonData = Arrays.asList(mapper.fromJson(entityString, PbsEventOpenJson[].class));
            Log.d(TAG, "parserOpen jsonData: " + jsonData);

            PbsEventData result = new PbsEventData();
            for (PbsEventOpenJson json : jsonData) {
                // Every string field is trimmed without a null check, so one record missing a
                // field aborts the whole pass with null.
                Rgion region = Rgion.of(json.getRegion().trim());
                if (region == null) {
                    Log.w(TAG, "警廣事件_公開資料. Rgion 未實作. Rgion: " + json.getRegion());
                    continue;
                }

                // Date and time are joined with a space, the one character the pattern allows
                // between them, before normalizing.
                String dt = getDateTimeText(json.getHappendate() + " " + json.getHappentime());
                // A parse failure here, like any exception in the loop, discards every record
                // already collected in this pass.
                Date eventDt = SDF.get().parse(dt);
                if (System.currentTimeMillis() - eventDt.getTime() > dataInterval)
                    continue; // 超過最新資料維度則忽略

                PbsEventData.ItemData item = new PbsEventData.ItemData();
                item.setType(json.getRoadtype().trim());
                // Joining with a space means the location is never empty on this path, so only an
                // empty comment drops the item below.
                item.setLocation(json.getAreaNm().trim() + " " + json.getDirection().trim());
                item.setDescript(json.getComment().trim());
                item.setDateTime(dt);
                item.setSource(json.getSrcdetail().trim());

                // Items with no usable location or description are skipped silently, without a log
                // line.
                if (item.getLocation() != null && !item.getLocation().isEmpty() &&
                        item.getDescript() != null && !item.getDescript().isEmpty()) {
                    // Lists are created lazily per region, so a list's order follows the source's
                    // record order.
                    List<PbsEventData.ItemData> items = result.getData().get(region);
                    if (items == null) {
                        items = new ArrayList<>();
                        result.getData().put(region, items);
                    }
                    items.add(item);
                }
            }

            Log.i(TAG, "parserOpen result: " + result);
            return result;

        } catch (Exception e) {
            Log.e(TAG, "parserOpen", e);
        }
        // Reached only after an exception; the non-200 case already returned inside the try.
        return null;
    }

    /**
     * Primary source; any non-200 status, bad JSON or missing field returns null, and the caller
     * then tries parserOpen. A successful but empty result does not trigger that fallback.
     */
    private PbsEventData parserWeb() {
        Log.i(TAG, "parserWeb run url: " + webUrl);
        try {
            HttpGet httpGet = new HttpGet(webUrl);
            // These headers make the request look like a desktop browser's; asking for gzip relies
            // on the interceptor added in the constructor.
            httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:38.0) Gecko/20100101 Firefox/38.0");
            httpGet.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            httpGet.addHeader("Accept-Language", "zh-TW,zh;q=0.8,en-US;q=0.5,en;q=0.3");
            httpGet.addHeader("Accept-Encoding", "gzip, deflate");
            httpGet.addHeader("Connection", "keep-alive");
            HttpResponse response = httpClient.execute(httpGet);
            Log.d(TAG, "parserWeb statusCode: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() !=200 ) {
                EntityUtils.consume(response.getEntity()); // frees the shared client's connection
                return null;
            }
            String entityString = EntityUtils.toString(response.getEntity());
            Log.d(TAG, "parserWeb entityString: " + entityString);

            Gson mapper = new Gson();
            // A JSON body of null makes fromJson return null, and the loop below then throws and
            // is caught, giving null.
            PbsEventWebJson jsonData = mapper.fromJson(entityString, PbsEventWebJson.class);
            Log.d(TAG, "parserWeb jsonData: " + jsonData);

            PbsEventData result = new PbsEventData();
            // Same filtering as parserOpen, except that fields are copied untrimmed here and
            // trimmed only in the emptiness check.
            for (PbsEventWebJson.FormDatuItem fdi : jsonData.getFormData()) {
                Rgion region = Rgion.of(fdi.getRegion().trim());
                if (region == null) {
                    Log.w(TAG, "警廣事件_網站資料. Rgion 未實作. Rgion: " + fdi.getRegion());
                    continue;
                }

                String dt = getDateTimeText(fdi.getHappendate() + " " + fdi.getHappentime());
                Date eventDate = SDF.get().parse(dt);
                if (System.currentTimeMillis() - eventDate.getTime() > dataInterval)
                    continue; // 超過最新資料維度則忽略

                PbsEventData.ItemData item = new PbsEventData.ItemData();
                // Roadtype, comment and srcdetail keep any surrounding whitespace from the source,
                // unlike the open-data path.
                item.setType(fdi.getRoadtype());
                item.setLocation(getLocationWeb(fdi));
                item.setDescript(fdi.getComment());
                item.setDateTime(dt);
                item.setSource(fdi.getSrcdetail());

                // Trimming in the check drops items whose location is just the joining space,
                // meaning empty name, direction and kilometres.
                if (item.getLocation() != null && !item.getLocation().trim().isEmpty() &&
                        item.getDescript() != null && !item.getDescript().trim().isEmpty()) {
                    List<PbsEventData.ItemData> items = result.getData().get(region);
                    if (items == null) {
                        items = new ArrayList<>();
                        result.getData().put(region, items);
                    }
                    items.add(item);
                }
            }

            Log.i(TAG, "parserWeb result: " + result);
            return result;

        } catch (Exception e) {
            Log.e(TAG, "parserWeb", e);
        }
        return null;
    }

    /**
     * Sends PbsEventData as UTF-8 JSON, which Gson writes as a "data" object keyed by the Rgion
     * constant names. The status is only logged, and any failure is logged and dropped with no
     * retry.
     */
    private void uploadData(PbsEventData data) {
        Log.d(TAG, "uploadData url: " + serverUrl);
        try {
            Gson mapper = new Gson();
            String json = mapper.toJson(data);
            Log.d(TAG, "uploadData json: " + json);
            HttpPost httpPost = new HttpPost(serverUrl);
            httpPost.addHeader("content-type", "application/json");
            httpPost.setEntity(new StringEntity(json, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            Log.d(TAG, "uploadData StatusCode: " + response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity()); // frees the shared client's connection
        } catch (Exception e) {
            Log.e(TAG, "uploadData", e);
        }
    }

    /**
     * Interrupts the current thread and always clears the reference in finally, so a later
     * resume() starts from a clean field.
     */
    public void pause() {
        try {
            if (myThread != null)
                myThread.interrupt();
        } catch (Throwable e) {
            Log.e(TAG, "pause", e);
        } finally {
            myThread = null;
        }
    }

    /**
     * Each call starts one new daemon thread making a single pass; it does not stop an earlier
     * thread, and daemon status keeps it from holding the process open.
     */
    public void resume() {
        try {
            myThread = new MyThread();
            myThread.setDaemon(true);
            myThread.start();
        } catch (Throwable e) {
            Log.e(TAG, "resume", e);
        }
    }

    /**
     * run has no loop, so one resume() yields at most one check, one fetch and one upload.
     */
    class MyThread extends Thread {

        @Override
        public void run() {
            try {
                // Checked first so neither source is fetched when the server declines.
                if (!needHandler())
                    return;

                PbsEventData result = parserWeb();
                // The open source is tried only when the web pass returned null, whether from a
                // bad status or an exception.
                if (result == null)
                    result = parserOpen();

                // Both sources failed, so nothing is uploaded in this pass.
                if (result == null)
                    return;

                // Even an empty result, with no regions kept, is still posted.
                uploadData(result);

            } catch (Throwable e) {
                Log.e(TAG, "RefreshThread run", e);
            }
        }
    }
}
