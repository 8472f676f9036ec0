// Stands in for androidx.versionedparcelable's ParcelImpl: a parcelled wrapper of one value.
package androidx.versionedparcelable;

import android.os.Parcel;

/**
 * Unlike androidx's, not Parcelable.
 */
public final class ParcelImpl {
    public final Object value;

    public ParcelImpl(Parcel parcel) {
        this.value = parcel.readValue(ParcelImpl.class.getClassLoader());
    }
}
