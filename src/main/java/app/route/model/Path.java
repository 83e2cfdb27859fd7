package app.route.model;

/**
 * The leading capitals of pathId choose the group key, and N, F and T share the key NFT.
 */
public class Path {

	/** 名前*/
	public String name;
	
	/** 種別*/
	public byte type, subType;
	
	/** 道路ID*/
	public String pathId;
	
}
