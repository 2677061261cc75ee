/*
 * Holds a request body with a list of strings under the JSON key "order" and one string under
 * "structure", mapped by Gson and passed between Android components as a Parcelable. Gson reads
 * and writes the fields through their annotations. writeToParcel and the Parcel constructor copy
 * the fields by hand in one fixed order: list first, then string. equals and hashCode use the same
 * two fields.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonAlterSpaceOrderRequest implements Parcelable {

    /**
     * Starts as an empty list so the Parcel constructor has a list for readList to fill. The
     * two-argument constructor and the setter store the caller's list itself, not a copy.
     */
    @SerializedName("order")
    @Expose
    @Valid
    private List<String> order = new ArrayList<String>();
    @SerializedName("structure")
    @Expose
    private String structure;

    /**
     * No args constructor for use in serialization
     * 
     */
    public NoonAlterSpaceOrderRequest() {
    }

    public NoonAlterSpaceOrderRequest(List<String> order, String structure) {
        super();
        this.order = order;
        this.structure = structure;
    }

    /**
     * 
     * @return
     *     The order
     */
    public List<String> getOrder() {
        return order;
    }

    /**
     * 
     * @param order
     *     The order
     */
    public void setOrder(List<String> order) {
        this.order = order;
    }

    /**
     * 
     * @return
     *     The structure
     */
    public String getStructure() {
        return structure;
    }

    /**
     * 
     * @param structure
     *     The structure
     */
    public void setStructure(String structure) {
        this.structure = structure;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // With both fields null, each append only multiplies the running total by 37, giving 17 *
        // 37 * 37 = 23273. A list's hash depends on the order of its elements.
        return new HashCodeBuilder().append(order).append(structure).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterSpaceOrderRequest) == false) {
            return false;
        }
        NoonAlterSpaceOrderRequest rhs = ((NoonAlterSpaceOrderRequest) other);
        return new EqualsBuilder().append(order, rhs.order).append(structure, rhs.structure).isEquals();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the Parcel constructor, or the string would
        // be read from the list's bytes.
        dest.writeList(order);
        dest.writeValue(structure);
    }

    protected NoonAlterSpaceOrderRequest(Parcel in) {
        in.readList(order, String.class.getClassLoader());
        this.structure = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Android looks this field up by name to rebuild instances, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<NoonAlterSpaceOrderRequest> CREATOR = new Creator<NoonAlterSpaceOrderRequest>() {
        @Override
        public NoonAlterSpaceOrderRequest createFromParcel(Parcel source) {
            return new NoonAlterSpaceOrderRequest(source);
        }

        @Override
        public NoonAlterSpaceOrderRequest[] newArray(int size) {
            return new NoonAlterSpaceOrderRequest[size];
        }
    };
}
