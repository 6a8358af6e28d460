package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An intent extra that carries an object which cannot be parcelled (an init method, its
 * arguments, a callback) to the screen the intent starts. Only a key travels in the intent; the
 * object stays in this process, so after the process has restarted object() is null.
 */
public class ParcelableIntentExtra implements Parcelable
{
    // The objects of the live extras, by key.
    public static final Map<String, Object> hashMap = Collections.synchronizedMap(new HashMap<String, Object>());
    // The keys of the live extras, oldest first, each with the class of its object.
    public static final List<String> intentStack = Collections.synchronizedList(new ArrayList<String>());

    private final String _key;

    public ParcelableIntentExtra(Object object)
    {
        _key = UUID.randomUUID().toString();
        hashMap.put(_key, object);
        intentStack.add(_key + " " + (object != null ? object.getClass().getSimpleName() : "null"));
    }

    private ParcelableIntentExtra(String key)
    {
        _key = key;
    }

    public Object object()
    {
        return hashMap.get(_key);
    }

    // Drops the object, once the screen it was meant for has finished.
    public void release()
    {
        Object object = hashMap.remove(_key);
        intentStack.remove(_key + " " + (object != null ? object.getClass().getSimpleName() : "null"));
    }

    @Override
    public String toString()
    {
        return "ParcelableIntentExtra " + _key;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_key);
    }

    public static final Parcelable.Creator<ParcelableIntentExtra> CREATOR = new Parcelable.Creator<ParcelableIntentExtra>()
    {
        @Override
        public ParcelableIntentExtra createFromParcel(Parcel source)
        {
            return new ParcelableIntentExtra(source.readString());
        }

        @Override
        public ParcelableIntentExtra[] newArray(int size)
        {
            return new ParcelableIntentExtra[size];
        }
    };
}
