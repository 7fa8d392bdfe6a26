package app.parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.G_2
import androidx.fragment.app.K_2
import androidx.fragment.app.N_2
import androidx.versionedparcelable.ParcelImpl
import app.bits.BitSetState
import app.bits.SegmentedReader
import app.bits.SegmentedWriter
import app.task.TaskParcel
import app.widget.LegacyParcelable
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.Month
import com.google.android.material.datepicker.d_2

/**
 * Each type code builds one class; createFromParcel and newArray must map the same code to the
 * same class, and any code other than 0 to 14 falls back to LegacyParcelable.
 */
class ParcelCreator(val type: Int) : Parcelable.Creator<Any> {

    override fun createFromParcel(parcel: Parcel) = when (type) {
        0 -> ParcelState(parcel)
        1 -> TaskParcel(parcel)
        2 -> BitSetState(parcel)
        3 -> SegmentedWriter(parcel)
        4 -> SegmentedReader(parcel)
        5 -> ActivityResult(parcel)
        // Values are read in the order they were written: the sender, which must not be null, then
        // the fill-in Intent, which may be null, then two ints in constructor order.
        6 -> IntentSenderRequest(
            parcel.readParcelable(IntentSender::class.java.classLoader)!!,
            parcel.readParcelable(Intent::class.java.classLoader),
            parcel.readInt(),
            parcel.readInt()
        )
        7 -> androidx.fragment.app.b(parcel)
        8 -> G_2(parcel)
        9 -> K_2(parcel)
        10 -> N_2(parcel)
        11 -> {
            // The read order is start, end, openAt, validator, then an int, while the constructor
            // takes validator before openAt, so the reads cannot simply follow the argument list.
            val start = parcel.readParcelable<Month>(Month::class.java.classLoader)
            val end = parcel.readParcelable<Month>(Month::class.java.classLoader)
            val openAt = parcel.readParcelable<Month>(Month::class.java.classLoader)
            val validator = parcel.readParcelable<d_2>(d_2::class.java.classLoader)
            CalendarConstraints(start, end, validator, openAt, parcel.readInt())
        }
        12 -> d_2(parcel.readLong())
        13 -> Month.create(parcel.readInt(), parcel.readInt())
        14 -> ParcelImpl(parcel)
        else -> LegacyParcelable(parcel)
    }

    /**
     * Array types mirror createFromParcel code for code, including the LegacyParcelable fallback.
     */
    override fun newArray(size: Int) = when (type) {
        0 -> arrayOfNulls<ParcelState>(size)
        1 -> arrayOfNulls<TaskParcel>(size)
        2 -> arrayOfNulls<BitSetState>(size)
        3 -> arrayOfNulls<SegmentedWriter>(size)
        4 -> arrayOfNulls<SegmentedReader>(size)
        5 -> arrayOfNulls<ActivityResult>(size)
        6 -> arrayOfNulls<IntentSenderRequest>(size)
        7 -> arrayOfNulls<androidx.fragment.app.b>(size)
        8 -> arrayOfNulls<G_2>(size)
        9 -> arrayOfNulls<K_2>(size)
        10 -> arrayOfNulls<N_2>(size)
        11 -> arrayOfNulls<CalendarConstraints>(size)
        12 -> arrayOfNulls<d_2>(size)
        13 -> arrayOfNulls<Month>(size)
        14 -> arrayOfNulls<ParcelImpl>(size)
        else -> arrayOfNulls<LegacyParcelable>(size)
    }

}
