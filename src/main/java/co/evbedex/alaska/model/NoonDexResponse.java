/*
 * Holds the three top-level values of a dex reply: a nested endpoint set, a partition string and a
 * ttl number. Gson fills them from the JSON keys named in the annotations, or they are rebuilt
 * from an Android Parcel. The Parcel constructor, writeToParcel and CREATOR form one path and must
 * keep the same field order. equals and hashCode compare the same three fields, so two replies
 * with equal contents match even when they are distinct objects.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * defines the pojo for the noon dex response.
 *
 */
public class NoonDexResponse implements Parcelable
{
    @Expose
    @SerializedName("endpoints")
    @Valid
    private NoonEndpoints endpoints;
    @Expose
    @SerializedName("partition")
    private String partition;
    @Expose
    @SerializedName("ttl")
    private Long ttl;

    protected NoonDexResponse(Parcel in)
    {
        // Reads must follow the write order in writeToParcel: endpoints, partition, ttl. A
        // mismatch would cast the wrong value. The NoonEndpoints class loader lets the nested
        // Parcelable be found.
        endpoints = (NoonEndpoints) in.readValue(NoonEndpoints.class.getClassLoader());
        partition = (String) in.readValue(String.class.getClassLoader());
        ttl = (Long) in.readValue(Long.class.getClassLoader());
    }

    public NoonDexResponse()
    {

    }

    public NoonDexResponse(NoonEndpoints endpoints, String partition, Long ttl)
    {
        this.endpoints = endpoints;
        this.partition = partition;
        this.ttl = ttl;
    }

    public NoonEndpoints getEndpoints()
    {
        return endpoints;
    }

    public void setEndpoints(NoonEndpoints endpoints)
    {
        this.endpoints = endpoints;
    }

    public String getPartition()
    {
        return partition;
    }

    public void setPartition(String partition)
    {
        this.partition = partition;
    }

    public Long getTtl()
    {
        return ttl;
    }

    public void setTtl(Long ttl)
    {
        this.ttl = ttl;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(endpoints).append(partition).append(ttl).toHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if ((other instanceof NoonDexResponse) == false)
        {
            return false;
        }

        NoonDexResponse rhs = ((NoonDexResponse) other);
        // EqualsBuilder treats two null fields as equal and one null against a value as unequal.
        return new EqualsBuilder().append(endpoints, rhs.endpoints).append(partition, rhs.partition).append(ttl, rhs.ttl).isEquals();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(endpoints);
        dest.writeValue(partition);
        dest.writeValue(ttl);
    }

    public static final Creator<NoonDexResponse> CREATOR = new Creator<NoonDexResponse>()
    {
        @Override
        public NoonDexResponse createFromParcel(Parcel in)
        {
            return new NoonDexResponse(in);
        }

        @Override
        public NoonDexResponse[] newArray(int size)
        {
            return new NoonDexResponse[size];
        }
    };
}
