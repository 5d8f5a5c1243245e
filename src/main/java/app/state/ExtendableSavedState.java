/*
 * Parcels a view's saved state together with a map from string keys to Bundles. writeToParcel
 * writes the superclass state, then the entry count, a key array and a Bundle array in matching
 * index order. The private constructor, reached through CREATOR, reads them back in that same
 * order and rebuilds the map by pairing keys[i] with states[i]. Any change to one sequence must be
 * mirrored in the other.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved state that also keeps extra {@link Bundle}s by key.
 */

public class ExtendableSavedState extends AbsSavedState {

    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState( Parcel source, ClassLoader loader ) {
        super( source, loader );
        // The count comes first so both arrays can be allocated before readStringArray and
        // readTypedArray fill them, since those calls need arrays of the written length.
        int size = source.readInt();

        String[] keys = new String[size];
        source.readStringArray( keys );

        Bundle[] states = new Bundle[size];
        source.readTypedArray( states, Bundle.CREATOR );

        // Keys come from a map when written, so they are distinct and no put here overwrites
        // another entry.
        this.states = new SimpleArrayMap<>( size );
        for ( int i = 0; i < size; i++ )
            this.states.put( keys[i], states[i] );
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        out.writeParcelable( getSuperState(), flags );

        int size = states.size();
        out.writeInt( size );

        String[] keys = new String[size];
        Bundle[] values = new Bundle[size];

        // Both arrays are filled at the same index, which is what lets the reader pair them again
        // by position.
        for ( int i = 0; i < size; i++ ) {
            keys[i] = states.keyAt( i );
            values[i] = states.valueAt( i );
        }

        out.writeStringArray( keys );
        out.writeTypedArray( values, 0 );
    }

    @Override
    public String toString() {
        // The identity hash in hex tells instances apart in logs, because the map contents alone
        // may match.
        return "ExtendableSavedState{"
            + Integer.toHexString( System.identityHashCode( this ) )
            + " states=" + states + "}";
    }

    /**
     * A ClassLoaderCreator lets the framework pass a class loader, which the constructor forwards
     * to the superclass when it reads the nested state.
     */
    public static final Parcelable.Creator< ExtendableSavedState > CREATOR
        = new Parcelable.ClassLoaderCreator< ExtendableSavedState >() {

        @Override
        public ExtendableSavedState createFromParcel( Parcel source, ClassLoader loader ) {
            return new ExtendableSavedState( source, loader );
        }

        @Override
        public ExtendableSavedState createFromParcel( Parcel source ) {
            return new ExtendableSavedState( source, null );
        }

        @Override
        public ExtendableSavedState[] newArray( int size ) {
            return new ExtendableSavedState[size];
        }
    };
}
