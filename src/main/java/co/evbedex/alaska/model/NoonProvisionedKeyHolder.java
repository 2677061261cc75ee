/*
 * Wraps the single provisionedKey object of a JSON reply so Gson can map the reply's top-level
 * field onto NoonProvisionedKey. Equality and hashing pass through to that nested object.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Reply to the provisionedKey query (YodaService.queryKey).
 */
public class NoonProvisionedKeyHolder {

    @SerializedName("provisionedKey")
    @Expose
    @Valid
    private NoonProvisionedKey provisionedKey;

    /**
     * No args constructor for use in serialization
     */
    public NoonProvisionedKeyHolder() {
    }

    public NoonProvisionedKey getProvisionedKey() {
        return provisionedKey;
    }

    public void setProvisionedKey(NoonProvisionedKey provisionedKey) {
        this.provisionedKey = provisionedKey;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // A null provisionedKey gives 17 * 37 + 0 = 629.
        return new HashCodeBuilder().append(provisionedKey).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonProvisionedKeyHolder) == false) {
            return false;
        }
        NoonProvisionedKeyHolder rhs = ((NoonProvisionedKeyHolder) other);
        return new EqualsBuilder().append(provisionedKey, rhs.provisionedKey).isEquals();
    }

}
