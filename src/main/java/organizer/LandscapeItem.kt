package organizer

import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** One landscape row in the organizer. */
data class LandscapeItem(val id: String, val name: String) {
    companion object {
        /** The app's landscapes. */
        fun all() = LandscapeInfoCollection.getIds().map { LandscapeItem(it, LandscapeInfoCollection.get(it)?.manifest?.name ?: it) }
    }
}

/** A category of landscapes; "More" on it opens its full list. */
class CategoryItem(val id: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the id is written; createFromParcel reads it back in the same order.
        dest.writeString(id)
    }

    companion object CREATOR : Parcelable.Creator<CategoryItem> {
        /** The landscapes that come with the app. */
        val NATIVE = CategoryItem("native")

        /**
         * The !! throws on a null id, which writeToParcel never writes.
         */
        override fun createFromParcel(source: Parcel) = CategoryItem(source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<CategoryItem>(size)
    }
}
