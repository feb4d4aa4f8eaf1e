/*
 * Holds photo processing settings that can be passed through a Parcel: size bounds, whether to
 * stamp, and whether the stamp carries location. writeToParcel and the Parcel constructor must
 * keep the same field order: two ints, then two booleans each stored as one byte.
 */
package app.telvelio;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoOptions implements Parcelable {

	/**
	 * PhotoRequest uses this when it is given null options: zero bounds, no stamp and no location.
	 */
	public static final PhotoOptions DEFAULT = new PhotoOptions(0, 0, false,false);

	public static final Parcelable.Creator<PhotoOptions> CREATOR = new Parcelable.Creator<PhotoOptions>() {
		@Override
		public PhotoOptions createFromParcel(Parcel source) {
			return new PhotoOptions(source);
		}

		@Override
		public PhotoOptions[] newArray(int size) {
			return new PhotoOptions[size];
		}
	};

	public final int maxWidth;

	public final int maxHeight;

	public final boolean stamped;

	public final boolean includeLocation;

	public PhotoOptions(int maxWidth, int maxHeight, boolean stamped, boolean includeLocation) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.stamped = stamped;
		this.includeLocation = includeLocation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.maxWidth);
		dest.writeInt(this.maxHeight);
		// true is stored as 1 and false as 0; reading treats any nonzero byte as true.
		dest.writeByte(this.stamped ? (byte) 1 : (byte) 0);
		dest.writeByte(this.includeLocation ? (byte) 1 : (byte) 0);
	}

	public PhotoOptions(Parcel in) {
		this.maxWidth = in.readInt();
		this.maxHeight = in.readInt();
		this.stamped = in.readByte() != 0;
		this.includeLocation = in.readByte() != 0;
	}

}
