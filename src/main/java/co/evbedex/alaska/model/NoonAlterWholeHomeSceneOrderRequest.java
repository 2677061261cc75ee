/*
 * Holds one list, which Gson serializes under the key order. equals and hashCode compare the list
 * itself, so [a, b] and [b, a] give unequal requests, because the order is the payload.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the whole-home scene reorder call (PUT api/structure/{guid}/scene-order). order holds
 * the scene guids in their new order.
 */
public class NoonAlterWholeHomeSceneOrderRequest {

    /**
     * Starts empty, not null, so callers can append to getOrder() at once; setOrder can still put
     * null back.
     */
    @SerializedName("order")
    @Expose
    private List<String> order = new ArrayList<String>();

    /**
     * No args constructor for use in serialization
     */
    public NoonAlterWholeHomeSceneOrderRequest() {
    }

    public List<String> getOrder() {
        return order;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder and EqualsBuilder read the same single field, which keeps equal requests
        // at equal hash codes.
        return new HashCodeBuilder().append(order).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterWholeHomeSceneOrderRequest) == false) {
            return false;
        }
        NoonAlterWholeHomeSceneOrderRequest rhs = ((NoonAlterWholeHomeSceneOrderRequest) other);
        return new EqualsBuilder().append(order, rhs.order).isEquals();
    }

}
