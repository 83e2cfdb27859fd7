/*
 * Builds an in-memory route database from a binary stream and answers lookups over it. load reads,
 * in a fixed order, the meta templates, each route's points, one path per route, the groups, a
 * total count and a service name, and fills the point lists and route map inherited from
 * RouteTable. Paths are bucketed by the leading capital letters of their pathId, with N, F and T
 * folded into one "NFT" bucket; addPaths and the find and get methods read or extend those buckets
 * and the group array. resolveName and resolveUrl turn a point id into text through the meta that
 * the id selects.
 */
package app.route.data;

import app.core.analytics.helper.record.RecordItem;
import app.route.model.Path;
import app.route.model.RouteGroup;
import app.route.model.RoutePoint;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ルートデータベース
 */
public class RouteDatabase extends RouteTable {
	
	/**
	 * Group prefixes whose paths share the single "NFT" bucket in load and getPathsOf.
	 */
	private static final List<String> defaultGroups = Arrays.asList("N", "F", "T");
	/**
	 * Captures the run of capital letters at the start of a pathId, so "N12" gives "N".
	 */
	private static final Pattern pathIdPattern = Pattern.compile("([A-Z]*)");
	
	/**
	 * Paths per group key, in the order keys were first seen while loading; keys added later by
	 * addPaths go at the end.
	 */
	private LinkedHashMap<String, Path[]> pathsByGroup;
	private RouteGroup[] groups;
	
	/**
	 * ストリームからRouteDatabaseを生成する。
	 * @param strm 入力ストリーム
	 * @throws Exception
	 */
	public static RouteDatabase load(InputStream strm) throws Exception {
		
		// Closing dis in the finally block also closes the caller's stream, whether loading
		// succeeds or throws.
		DataInputStream dis = new DataInputStream(strm);
		RouteDatabase db = new RouteDatabase();
		try {
			byte metaCount = dis.readByte();
			Meta[] mta = new Meta[metaCount];
			// Each meta record holds a name template, a url template, one dropped string, then a
			// kind byte.
			for (int i=0; i<mta.length; i++) {
				Meta m = new Meta();
				mta[i] = m;
				m.nameTemplate = dis.readUTF();
				m.urlTemplate = dis.readUTF();
				// 未使用の文字列を読み飛ばす
				dis.readUTF();
				m.kind = dis.readByte();
			}
			db.metas = mta;
			
			short rc = dis.readShort();
			for (int i=0; i<rc; i++) {
				// Each route record holds its id, a point count, then that many point records.
				String routeId = dis.readUTF();
				int pc = dis.readShort();
				RoutePoint[] rps = new RoutePoint[pc];
				for (int j=0; j<pc; j++) {
					RoutePoint rp = new RoutePoint();
					rps[j] = rp;
					rp.type = dis.readByte();
					// A type 13 record holds only its type byte, so its slot keeps a point with no
					// route id, name or coordinates.
					if (rp.type == 13) continue;
					rp.routeId = routeId;
					rp.dir = dis.readByte();
					String nm = dis.readUTF();
					// A stored name of the form "id|name" is split at the last '|', so "a|b|Gate"
					// gives id "a|b" and name "Gate"; with no '|' the id stays null.
					int res = nm.lastIndexOf('|');
					if (res >= 0) {
						rp.id = nm.substring(0, res);
						nm = nm.substring(res+1);
					}
					rp.name = nm;
					rp.mileage = dis.readFloat();
					// Types 11, 16, 17 and 18 are standard points and get one sign of the ±1
					// coordinate adjustment; all other types get the opposite sign and join
					// nfPoints only when the route id starts with N or F.
					if (rp.type == 11 || rp.type == 18 || rp.type == 17 || rp.type == 16) {
						rp.lat = dis.readFloat() + 1;
						rp.lng = dis.readFloat() - 1;
						db.standardPoints.add(rp);
					} else {
						rp.lat = dis.readFloat() - 1;
						rp.lng = dis.readFloat() + 1;
						if (rp.routeId.startsWith("N") || rp.routeId.startsWith("F")) {
							db.nfPoints.add(rp);
						}
					}
				}
				db.putRoutePoints(routeId, rps);
			}
			
			/* パスオブジェクトのロード*/
			LinkedHashMap<String, ArrayList<Path>> pbg = new LinkedHashMap<String, ArrayList<Path>>();
			// Path records follow, one per route, because the loop reuses the route count rc.
			for (int i=0; i<rc; i++) {
				Path path = new Path();
				path.type = dis.readByte();
				path.subType = dis.readByte();
				path.pathId = dis.readUTF();
				path.name = dis.readUTF();
				Matcher matcher = pathIdPattern.matcher(path.pathId);
				if (matcher.find()) {
					String groupId = matcher.group(1);
					// For example "F7" and "T2" both land in "NFT", while "K4" keeps the key "K".
					if (defaultGroups.contains(groupId)) {
						groupId = "NFT";
					}
					ArrayList<Path> paths = pbg.get(groupId);
					if (paths == null) {
						paths = new ArrayList<Path>();
						pbg.put(groupId, paths);
					}
					paths.add(path);
				} else {
					throw new Exception("pathId未定義!! " + path.pathId);
				}
			}
			
			/* パス一覧をPath[]に変換する。*/
			LinkedHashMap<String, Path[]> pbgr = new LinkedHashMap<String, Path[]>();
			for (Map.Entry<String,ArrayList<Path>> entry : pbg.entrySet()) {
				String key = entry.getKey();
				ArrayList<Path> paths = entry.getValue();
				Path[] list = new Path[paths.size()];
				for (int i=0; i<list.length; i++) {
					list[i] = paths.get(i);
				}
				pbgr.put(key, list);
			}
			db.pathsByGroup = pbgr;
			
			/* グループ一覧をGroup[]に変換する。*/
			short groupCount = dis.readShort();
			// Group records hold type, groupId, name and pathId, and are kept in stream order.
			RouteGroup[] groups = new RouteGroup[groupCount];
			for (int i=0; i<groups.length; i++) {
				RouteGroup g = new RouteGroup();
				g.type = dis.readByte();
				g.groupId = dis.readUTF();
				g.name = dis.readUTF();
				g.pathId = dis.readUTF();
				groups[i] = g;
			}
			db.groups = groups;
			// After the groups come the total count and the service name.
			db.totalCount = dis.readShort();
			db.serviceName = dis.readUTF();
			// 未使用の文字列を読み飛ばす
			dis.readUTF();
			dis.readUTF();
			
		} finally {
			dis.close();
		}
		
		return db;
	}
	
	/**
	 * A null path registers only the group, because addPaths returns before it touches
	 * pathsByGroup.
	 */
	public void addPath(RouteGroup group, Path path) {
		addPaths(group, path == null ? null : new Path[] { path });
	}
	
	public void addPaths(RouteGroup group, Path[] paths) {
		final String groupId = group.groupId;
		// 未登録のグループは "N" グループの前に挿入する。
		{
			// Scans in order and stops at the first group with the same groupId (no change) or at
			// the "N" group (the given group is inserted just before it); if neither is met, the
			// array is left as it was.
			ArrayList<RouteGroup> groupList = new ArrayList<RouteGroup>(Arrays.asList(this.groups));
			int i;
			for (i=0; i<groupList.size(); i++) {
				RouteGroup g = groupList.get(i);
				if (g.groupId.equals(group.groupId)) {
					break;
				}
				if (g.groupId.equals("N")) {
					groupList.add(i, group);
					// groups is replaced by a new array, so an array returned earlier by getGroups
					// keeps the old list.
					this.groups = new RouteGroup[groupList.size()];
					groupList.toArray(this.groups);
					break;
				}
			}
		}
		// パスの追加処理
		if (paths == null) return;
		// Paths are keyed by the raw groupId, without the NFT folding used by load and getPathsOf,
		// and are appended after any existing ones in a fresh array.
		Path[] existingPaths = this.pathsByGroup.get(groupId);
		ArrayList<Path> lst;
		int i;
		if (existingPaths == null) {
			lst = new ArrayList<Path>();
		} else {
			lst = new ArrayList<Path>(Arrays.asList(existingPaths));
		}
		for (i=0; i<paths.length; i++) {
			lst.add(paths[i]);
		}
		Path[] paths1 = new Path[lst.size()];
		lst.toArray(paths1);
		pathsByGroup.put(groupId, paths1);
	}
	
	/**
	 * ポイントnameを解決する。
	 * @param p
	 * @return { 種別, 名称 }
	 */
	public Object[] resolveName(RoutePoint p) {
		// Attraction cameras carry their own protocol and url.
		if (p instanceof RecordItem) return new Object[] { ((RecordItem) p).decodeId, ((RecordItem) p).label };
		try {
			// A point id looks like "<meta index>?<param>": for "2?abc|x&y" the code selects
			// metas[2] and the param "abc", which replaces "{0}" in the name template.
			String id = p.id;
			int res = id.indexOf('?');
			int ti = Integer.parseInt(id.substring(0,res));
			Meta m = metas[ti];
			String pname = id.substring(res+1);
			int res2 = pname.indexOf('|');
			if (res2 >= 0) pname = pname.substring(0, res2);
			res2 = pname.indexOf('&');
			if (res2 >= 0) pname = pname.substring(0, res2);
			return new Object[] { m.kind, m.nameTemplate.replace("{0}", pname) };
		} catch (Exception ex) {
			// A null id, a missing '?', or a non-numeric or out-of-range index all end here and
			// yield kind 0 with the raw id.
			System.err.println(ex);
			return new Object[] { 0, p.id };
		}
	}
	
	/**
	 * 道路IDからRouteGroupを返す。
	 * @param pathId
	 */
	public RouteGroup findGroup(String pathId) {
		// Compares the raw leading capitals with groupId, so "N12" looks for a group "N", not
		// "NFT"; returns null when no group matches.
		Matcher matcher = pathIdPattern.matcher(pathId);
		if (matcher.find()) {
			String gid = matcher.group(1);
			for (int i=0; i<groups.length; i++) {
				RouteGroup g = groups[i];
				if (g.groupId.equals(gid)) {
					return g;
				}
			}
		}
		return null;
	}
	
	/**
	 * ポイントのURLを解決する。
	 * @param p
	 * @return { 0, URL }
	 */
	public Object[] resolveUrl(RoutePoint p) {
		try {
			String id = p.id;
			int res = id.indexOf('?');
			int ti = Integer.parseInt(id.substring(0,res));
			Meta m = metas[ti];
			String pname = id.substring(res+1);
			int res2 = pname.indexOf('|');
			if (res2 >= 0) pname = pname.substring(0, res2);
			res2 = pname.indexOf('&');
			// Unlike resolveName, the part after the first '&' is kept: "2?abc&xyz" fills the url
			// template with "xyz", and with no '&' the whole param is used.
			if (res2 >= 0) pname = pname.substring(res2+1);
			return new Object[] { 0, m.urlTemplate.replace("{0}", pname) };
		} catch (Exception ex) {
			System.err.println(ex);
			return new Object[] { 0, p.id };
		}
	}
	
	/**
	 * 指定した道路IDが定義されたPathを取得する。
	 * @param pathId
	 */
	public Path findPath(String pathId) {
		// Scans every bucket in key order; the first path whose pathId equals the argument is
		// returned, otherwise null.
		Iterator<Map.Entry<String, Path[]>> iter = pathsByGroup.entrySet().iterator();
		while (iter.hasNext()) {
			Path[] paths = iter.next().getValue();
			for (int i=0; i<paths.length; i++) {
				Path path = paths[i];
				if (path.pathId.equals(pathId)) return path;
			}
		}
		return null;
	}
	
	/** 全ポイントを取得する。*/
	public RoutePoint[] getAllPoints() {
		// nfPoints come first, then the standard points; the array is new on each call but holds
		// the shared point objects.
		ArrayList<RoutePoint> list = new ArrayList<RoutePoint>();
		list.addAll(this.nfPoints);
		list.addAll(this.standardPoints);
		RoutePoint[] ps = new RoutePoint[list.size()];
		for (int i=0; i<list.size(); i++) {
			ps[i] = list.get(i);
		}
		return ps;
	}
	
	/** 標準ポイントを取得する。*/
	public RoutePoint[] getStandardPoints() {
		RoutePoint[] ps = new RoutePoint[standardPoints.size()];
		for (int i=0; i<ps.length; i++) {
			ps[i] = standardPoints.get(i);
		}
		return ps;
	}
	
	/**
	 * 道路IDのパス一覧を取得する。
	 * @param pathId
	 */
	public Path[] getPathsOf(String pathId) {
		try {
			// Returns the stored array itself, so writes into it change the database; an unknown
			// group gives null, and a null pathId makes matcher throw, which also ends in null.
			Matcher matcher = pathIdPattern.matcher(pathId);
			if (matcher.find()) {
				String groupId = matcher.group(1);
				if (defaultGroups.contains(groupId)) groupId = "NFT";
				return pathsByGroup.get(groupId);
			}
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * パスグループの一覧を返す。
	 */
	public RouteGroup[] getGroups() {
		// Returns the live array, not a copy.
		return groups;
	}
	
}
