/*
 * Makes RoutePoint passable between Android components by flattening its type, direction,
 * identifiers, mileage and coordinates into a Parcel and rebuilding it field by field through
 * CREATOR.
 */
package com.lantelix.android.roadcam.map;

import android.os.Parcel;
import android.os.Parcelable;

import app.route.model.RoutePoint;

public class NodeInfoParcel extends RoutePoint implements Parcelable {
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here is the wire format; createFromParcel must read the same fields in exactly
	 * this order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.type);
		dest.writeByte(this.dir); 
	    dest.writeString(this.id); 
	    dest.writeString(this.name); 
	    dest.writeString(this.routeId); 
	    dest.writeFloat(this.mileage); 
	    dest.writeFloat(this.lat); 
	    dest.writeFloat(this.lng); 
	}
	 
	public static final Parcelable.Creator<NodeInfoParcel> CREATOR = new Parcelable.Creator<NodeInfoParcel>() { 
	    public NodeInfoParcel createFromParcel(Parcel source) { 
	    	NodeInfoParcel nodeInfoParcel = new NodeInfoParcel(); 
	    	nodeInfoParcel.type=source.readByte();
	    	nodeInfoParcel.dir=source.readByte();
	    	nodeInfoParcel.id=source.readString();
	    	nodeInfoParcel.name=source.readString();
	    	nodeInfoParcel.routeId=source.readString();
	    	nodeInfoParcel.mileage=source.readFloat();
	    	nodeInfoParcel.lat=source.readFloat();
	    	nodeInfoParcel.lng=source.readFloat();
	        return nodeInfoParcel; 
	    } 
	 
	    public NodeInfoParcel[] newArray(int size) { 
	        throw new UnsupportedOperationException(); 
	    } 
	}; 	
}
