/*
 * Holds a named item with a display position, and can be written to a Parcel or serialized.
 * Equality and hashing use only Name, while compareTo orders by DisplayIndex. So two values with
 * the same name but different indexes are equal yet do not compare as 0, and sorting places them
 * by index.
 */
package com.midato.GeoJotPlus.Data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

public class Value implements Parcelable, Comparable<Value>, Serializable {
	private static final long serialVersionUID = 7115073301975541650L;
	private String Name = "";
	private Integer DisplayIndex = -1;

	/**
	 * Reads fields in the order writeToParcel writes them: name, then index.
	 */
	private Value(Parcel in) {
		Name = in.readString();
		DisplayIndex = in.readInt();
	}

	public Value(String name, Integer displayIndex) {
		Name = name;
		DisplayIndex = displayIndex;
	}

	@Override
	public String toString() {
		return "Value{" +
				"DisplayIndex=" + DisplayIndex +
				", Name='" + Name + '\'' +
				'}';
	}

	public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>() {
		@Override
		public Value createFromParcel(Parcel source) {
			return new Value(source);
		}

		@Override
		public Value[] newArray(int size) {
			return new Value[size];
		}
	};

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public Integer getDisplayIndex() {
		return DisplayIndex;
	}

	public void setDisplayIndex(Integer displayIndex) {
		this.DisplayIndex = displayIndex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		// Unboxes DisplayIndex, so it must be non-null to be parceled; compareTo needs the same.
		dest.writeInt(DisplayIndex);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Name == null) ? 0 : Name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Value other = (Value) obj;
		if (Name == null) {
			if (other.Name != null) {
				return false;
			}
		} else if (!Name.equals(other.Name)) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(@NonNull Value another) {
		return this.DisplayIndex.compareTo(another.DisplayIndex);
	}
}
