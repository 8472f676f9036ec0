/*
 * Parcelable creator that rebuilds ParcelImpl objects from a Parcel and makes ParcelImpl arrays of
 * a requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ParcelImpl(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ParcelImpl[i];
    }
}
