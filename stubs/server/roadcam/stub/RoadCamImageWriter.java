/*
 * Stands in for the server's route data (the roadCamImage resource): writes it in the format
 * app.route.data.RouteDatabase.load reads. Its main writes the app's bundled copy
 * (src/main/assets/roadCamImage); the stub server serves build(its own base).
 */
package roadcam.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RoadCamImageWriter {

	/** The app's default server base, used for the bundled asset. */
	public static final String DEFAULT_BASE = "https://www.server.example/RoadCamSvr";

	/** path type, path id (= route id), path name */
	private static final String[][] PATHS = {
		{ "1", "N1", "國道1號" },
		{ "2", "F74", "台74線" },
		{ "4", "TPE1", "忠孝東路" },
	};

	/**
	 * Points of each route in PATHS, in ascending mileage: type, dir, id ("M?name" with M the
	 * meta index, empty for stations), name, mileage (km), lat, lng. Freeway points lie on the
	 * lines of src/main/assets/simplegis/1.1.16/freeway.txt.
	 */
	private static final String[][][] POINTS = {
		{
			{ "1", "0", "", "后里", "151.0", "24.29133", "120.6974" },
			{ "11", "3", "0?N1-S-152", "152.0", "152.0", "24.28265", "120.6948" },
			{ "11", "4", "0?N1-N-152", "152.0", "152.0", "24.28265", "120.6948" },
			{ "1", "0", "", "豐原", "155.0", "24.25663", "120.68699" },
			{ "11", "3", "0?N1-S-158", "158.0", "158.0", "24.2306", "120.67918" },
			{ "11", "4", "0?N1-N-158", "158.0", "158.0", "24.2306", "120.67918" },
			{ "4", "0", "", "泰安服務區", "161.0", "24.20458", "120.67137" },
			{ "11", "3", "0?N1-S-164", "164.0", "164.0", "24.17813", "120.66563" },
			{ "11", "4", "0?N1-N-164", "164.0", "164.0", "24.17813", "120.66563" },
			{ "11", "3", "0?N1-S-170", "170.0", "170.0", "24.12505", "120.65501" },
			{ "11", "4", "0?N1-N-170", "170.0", "170.0", "24.12505", "120.65501" },
			{ "2", "0", "", "台中系統", "172.831", "24.1", "120.65" },
			{ "11", "3", "0?N1-S-176", "176.0", "176.0", "24.07408", "120.63704" },
			{ "11", "4", "0?N1-N-176", "176.0", "176.0", "24.07408", "120.63704" },
			{ "5", "0", "", "台中", "179.0", "24.04953", "120.62477" },
			{ "11", "3", "0?N1-S-182", "182.0", "182.0", "24.02499", "120.6125" },
			{ "11", "4", "0?N1-N-182", "182.0", "182.0", "24.02499", "120.6125" },
		},
		{
			{ "5", "0", "", "臺中港", "0.5", "24.11927", "120.45486" },
			{ "11", "5", "1?F74-E-3", "3.0", "3.0", "24.11562", "120.47917" },
			{ "11", "6", "4?F74-W-3", "3.0", "3.0", "24.11562", "120.47917" },
			{ "1", "0", "", "龍井", "6.0", "24.11125", "120.50834" },
			{ "11", "5", "0?F74-E-9", "9.0", "9.0", "24.10687", "120.53751" },
			{ "11", "6", "3?F74-W-9", "9.0", "9.0", "24.10687", "120.53751" },
			{ "11", "5", "0?F74-E-15", "15.0", "15.0", "24.10256", "120.59637" },
			{ "11", "6", "0?F74-W-15", "15.0", "15.0", "24.10256", "120.59637" },
			{ "2", "0", "", "台中系統", "19.944", "24.1", "120.645" },
		},
		{
			{ "16", "5", "0?TPE1-E-01", "忠孝東路$林森南路口", "0.302", "25.04197", "121.523" },
			{ "17", "6", "0?TPE1-W-02", "忠孝東路$新生南路口", "1.209", "25.04187", "121.532" },
			{ "18", "5", "1?TPE1-E-03", "忠孝東路$建國南路口", "1.814", "25.0418", "121.538" },
			{ "16", "6", "0?TPE1-W-04", "忠孝東路$復興南路口", "2.418", "25.04173", "121.544" },
			{ "17", "5", "2?TPE1-E-05", "忠孝東路$敦化南路口", "2.922", "25.04168", "121.549" },
			{ "18", "6", "0?TPE1-W-06", "忠孝東路$光復南路口", "3.728", "25.04159", "121.557" },
		},
	};

	/** group type, group id, name, path id */
	private static final String[][] GROUPS = {
		{ "1", "N", "國道", "N1" },
		{ "2", "F", "快速公路", "F74" },
		{ "4", "TPE", "臺北市", "TPE1" },
	};

	public static byte[] build(String camBase) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// metas: name template, url template, an unused string, kind
		String[][] metas = {
			{ camBase + "/cam/{0}.mjpg", camBase + "/cam/{0}.jpg", "0" },
			{ camBase + "/cam/{0}.jpg", camBase + "/cam/{0}.jpg", "3" },
			{ camBase + "/cam/broken/{0}", camBase + "/cam/{0}.mjpg", "2" },
			{ camBase + "/cam/{0}.html", camBase + "/cam/{0}.html", "4" },
			{ camBase + "/cam/{0}.mp4", camBase + "/cam/{0}.mp4", "5" },
		};
		out.writeByte(metas.length);
		for (String[] m : metas) {
			out.writeUTF(m[0]);
			out.writeUTF(m[1]);
			out.writeUTF("");
			out.writeByte(Integer.parseInt(m[2]));
		}
		int camCount = 0;
		out.writeShort(PATHS.length);
		for (int r = 0; r < PATHS.length; r++) {
			out.writeUTF(PATHS[r][1]);
			out.writeShort(POINTS[r].length);
			for (String[] p : POINTS[r]) {
				int type = Integer.parseInt(p[0]);
				out.writeByte(type);
				// a type 13 entry is its type byte alone
				if (type == 13) continue;
				out.writeByte(Integer.parseInt(p[1]));
				out.writeUTF(p[2].isEmpty() ? p[3] : p[2] + "|" + p[3]);
				out.writeFloat(Float.parseFloat(p[4]));
				// load adds back the shift: cameras +1 lat, -1 lng; other points -1 lat, +1 lng
				boolean cam = type == 11 || type == 16 || type == 17 || type == 18;
				if (cam) camCount++;
				out.writeFloat(Float.parseFloat(p[5]) + (cam ? -1 : 1));
				out.writeFloat(Float.parseFloat(p[6]) + (cam ? 1 : -1));
			}
		}
		// one path per route, in route order
		for (String[] path : PATHS) {
			out.writeByte(Integer.parseInt(path[0]));
			out.writeByte(0);
			out.writeUTF(path[1]);
			out.writeUTF(path[2]);
		}
		out.writeShort(GROUPS.length);
		for (String[] g : GROUPS) {
			out.writeByte(Integer.parseInt(g[0]));
			out.writeUTF(g[1]);
			out.writeUTF(g[2]);
			out.writeUTF(g[3]);
		}
		out.writeShort(camCount);
		out.writeUTF("1.0.0");
		// two unused strings
		out.writeUTF("");
		out.writeUTF("");
		out.flush();
		return bytes.toByteArray();
	}

	/** Writes the bundled asset, to args[0] if given, else src/main/assets/roadCamImage. */
	public static void main(String[] args) throws IOException {
		FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "src/main/assets/roadCamImage");
		try {
			out.write(build(DEFAULT_BASE));
		} finally {
			out.close();
		}
	}

}
